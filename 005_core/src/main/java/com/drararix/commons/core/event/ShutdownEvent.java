/*
 * Plain Spring ApplicationEvent that carries only its source object to listeners when published.
 */
package com.drararix.commons.core.event;

import org.springframework.context.ApplicationEvent;

/**
 * @description app shutdown event
 */
public class ShutdownEvent extends ApplicationEvent {

    public ShutdownEvent(Object source) {
        super(source);
    }
}
