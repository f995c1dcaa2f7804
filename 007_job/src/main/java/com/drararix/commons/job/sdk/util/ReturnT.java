/*
 * A generic reply holding a status code, a message and a payload of type T.
 */
package com.drararix.commons.job.sdk.util;

import lombok.Data;

/**
 * 调度中心接口返回：code 200 为成功
 */
@Data
public class ReturnT<T> {

    private int code;

    private String msg;

    private T content;
}
