/*
 * Contract for a receiver that reports a category and consumes data maps.
 */
package com.drararix.commons.message.listener;

import java.util.Map;

public interface DataListener {

    public String getCategory();

    public void consume(Map<String, Object> dataMap);
}
