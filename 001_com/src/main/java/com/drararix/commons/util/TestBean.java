/*
 * Bean holding a mutable map, plus a main method that checks whether a built string ends with
 * END_CHAR and prints a random digit string.
 */
package com.drararix.commons.util;

import cn.hutool.core.util.RandomUtil;

import java.util.HashMap;
import java.util.Map;

import org.apache.commons.lang3.StringUtils;

public class TestBean {

    /**
     * Public and also exposed through accessors; setTe swaps the whole map reference, so callers
     * share whatever map they pass in.
     */
    public Map<String, Object> te = new HashMap<>();

    public Map<String, Object> getTe() {
        return te;
    }

    public void setTe(Map<String, Object> te) {
        this.te = te;
    }

    private static final char END_CHAR = 8203;


    public static void main(String[] args) {
        StringBuilder stringBuilder = new StringBuilder();
        stringBuilder.append("'3333333");
        // StringUtils.endsWith accepts null on either side; the suffix is a one-character string.
        if(StringUtils.endsWith(stringBuilder.toString(), String.valueOf(END_CHAR))){
            System.out.println("yes");
        }
        // randomNumbers(6) returns six random characters drawn from the digits 0 to 9.
        System.out.println(RandomUtil.randomNumbers(6));

    }
}
