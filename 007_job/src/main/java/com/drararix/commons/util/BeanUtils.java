package com.drararix.commons.util;

import org.springframework.util.ObjectUtils;

/**
 * 对象判空工具类
 */
public class BeanUtils {

    /**
     * null, an empty string, array, collection or map count as empty.
     */
    public static boolean isEmpty(Object obj) {
        return ObjectUtils.isEmpty(obj);
    }
}
