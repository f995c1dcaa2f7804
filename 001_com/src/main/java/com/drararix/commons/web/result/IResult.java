/*
 * Contract shared by the result and response types: a code, message, data, details and params,
 * each with a getter and setter so instances stay mutable, plus isSuccess as defined by each
 * implementation.
 */
package com.drararix.commons.web.result;

import java.io.Serializable;

/**
 * <p>
 * 接口返回值接口
 * </p>
 *
 */
public interface IResult<T> extends Serializable {
    /**
     * 获得返回码
     *
     */
    int getCode();

    /**
     * 获得返回信息
     *
     */
    String getMsg();

    /**
     * 接口数据Body
     *
     */
    T getData();


    /**
     * 获得是否成功
     *
     */
    boolean isSuccess();

    /**
     * 获得扩展字段
     *
     */

    String getDetails();

    /**
     * 设置返回信息
     */
    void setMsg(String msg);

    void setCode(int code);

    void setData(T data);

    void setDetails(String details);


    Object[] getParams();

    void setParams(Object... params);


}
