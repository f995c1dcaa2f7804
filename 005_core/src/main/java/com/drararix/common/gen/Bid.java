package com.drararix.common.gen;

import cn.hutool.core.util.IdUtil;

import org.apache.commons.lang3.StringUtils;

/**
 * Business ids: the table id (its first 8 characters, zero padded) and a 24-character ObjectId,
 * 32 characters in all.
 */
public class Bid {

    public static String gen(String tableId) {
        String prefix = StringUtils.leftPad(StringUtils.left(StringUtils.defaultString(tableId), 8), 8, '0');
        return prefix + IdUtil.objectId();
    }
}
