package com.drararix.commons.util;

import java.time.LocalDateTime;
import java.time.format.DateTimeFormatter;

public final class DateUtils {

    /**
     * The current time formatted with the given pattern, e.g. "MMddHHmmss".
     */
    public static String timeByFormat(String pattern) {
        return LocalDateTime.now().format(DateTimeFormatter.ofPattern(pattern));
    }
}
