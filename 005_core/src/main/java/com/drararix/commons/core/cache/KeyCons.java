package com.drararix.commons.core.cache;

/**
 * @description key constants
 */
public interface KeyCons {
}
