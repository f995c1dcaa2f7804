/*
 * Reads the creation time from a MongoDB ObjectId hex string; main prints a fresh id's time and
 * its gap from the current second.
 */
package com.drararix.commons.util;

import cn.hutool.core.util.IdUtil;

import java.time.LocalDateTime;
import java.time.ZoneOffset;

/**
 * @Title: ObjectIdUtil
 * @Description: 处理mongo中的ObjectId
 */
public class ObjectIdUtil {

    public static long readTimeStamp(String objectId){
        // The first 8 hex characters are seconds since the epoch: "5f000000…" gives 0x5f000000 =
        // 1593835520. Shorter input throws StringIndexOutOfBoundsException.
        objectId=objectId.substring(0,8);
        return Long.valueOf(objectId,16);
    }

    public static void main(String[] args) {
        System.out.println(readTimeStamp(IdUtil.objectId()));
        long timestamp=readTimeStamp(IdUtil.objectId());
        Long now = LocalDateTime.now().toEpochSecond(ZoneOffset.of("+8"));
        System.out.println(now-timestamp);
    }
}
