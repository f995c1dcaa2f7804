package com.drararix.commons.mq.utils;

import cn.hutool.core.util.IdUtil;

/**
 * Unique ids for message keys.
 */
public class GenerateId {

    public static String genUniqueIdStr() {
        return IdUtil.getSnowflakeNextIdStr();
    }
}
