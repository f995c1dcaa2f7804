/*
 * Static logger map keyed by string; it stays null until some caller assigns it.
 */
package com.drararix.commons.core.cache;

import java.util.Map;

import org.slf4j.Logger;

public class DataCache {

    public static Map<String, Logger> loggerMap;
}
