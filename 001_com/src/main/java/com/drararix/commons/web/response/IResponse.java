package com.drararix.commons.web.response;

import com.drararix.commons.web.result.IResult;

import java.time.LocalDateTime;

/**
 * <p>
 * 接口返回值接口
 * </p>
 *
 */
public interface IResponse<T> extends IResult<T> {

    /**
     * <p>
     * 设置最后一次修改的时间
     * </p>
     *
     */
    void setLastModifiedTime(LocalDateTime lastModifiedTime);

    /**
     * 获得最后一次修改的时间
     */
    LocalDateTime getLastModifiedTime();

}
