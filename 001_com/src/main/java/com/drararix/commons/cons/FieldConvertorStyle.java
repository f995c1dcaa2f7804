package com.drararix.commons.cons;

/**
 * Naming style applied to output fields; constants are referenced by their lowercase names.
 */
public enum FieldConvertorStyle {
    /** 原样输出 */
    normal
    /** 转驼峰 */
    ,camelhump
    /** 转大写 */
    ,uppercase
    /** 转小写 */
    ,lowercase
    /** 转大写并在首字母间驼 */
    ,camelhumpAndUppercase
    /** 转小写并在首字母间驼 */
    ,camelhumpAndLowercase
    ;
}
