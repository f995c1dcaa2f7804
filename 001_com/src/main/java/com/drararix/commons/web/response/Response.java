/*
 * Carries the outcome of an API call as a status code, message, optional data, last-modified time,
 * message parameters and a details string. The static success and error factories each start a
 * Builder through body(). That builder takes code and msg from SUCCESS or from a given
 * IStatusCode, applies fluent overrides, and build copies its fields into a new Response. Public
 * constructors set the same fields directly for callers that skip the builder. Success is judged
 * by the code value alone, and toString renders data through JsonUtil.
 */
package com.drararix.commons.web.response;

import cn.hutool.core.lang.Assert;

import com.fasterxml.jackson.annotation.JsonIgnore;
import com.drararix.commons.cons.IStatusCode;
import com.drararix.commons.cons.StatusCode;
import com.drararix.commons.util.JsonUtil;

import io.swagger.annotations.ApiModel;
import io.swagger.annotations.ApiModelProperty;

import java.time.LocalDateTime;

import org.apache.commons.lang3.builder.ToStringBuilder;

/**
 * <p>
 * 返回对象
 * </p>
 *
 */
@ApiModel("返回对象")
public class Response<T> implements IResponse<T> {

    private static final long serialVersionUID = 2456769413910020995L;

    /**
     * 返回码
     */
    @ApiModelProperty(notes = "返回code,0:成功;101:需要登录;102:重复提交;103:无权限;104:参数校验不通过;业务code见接口描述")
    private int code = StatusCode.SUCCESS.getCode();

    /**
     * 返回信息
     */
    @ApiModelProperty("返回msg")
    private String msg = StatusCode.SUCCESS.getDesc();

    /**
     * Null for every factory that takes no data argument, since build() passes null.
     */
    @ApiModelProperty("返回数据")
    private T data;

    /**
     * 最近修改时间
     */
    @ApiModelProperty("最近修改时间")
    private LocalDateTime lastModifiedTime;

    @JsonIgnore
    private Object[] params;

    /**
     * Filled only through the builder or setDetails; no public constructor sets it.
     */
    @ApiModelProperty(hidden = true)
    private String details;

    public Response() {
    }

    /**
     * @param data
     * @param statusCode 为 null 时保留默认的成功码和信息
     * @param lastModifiedTime
     * @param params
     */
    public Response(T data, IStatusCode statusCode, LocalDateTime lastModifiedTime, Object... params) {
        if (statusCode != null) {
            this.code = statusCode.getCode();
            this.msg = statusCode.getDesc();
        }
        this.lastModifiedTime = lastModifiedTime;
        this.data = data;
        // With no trailing arguments Java passes an empty array, not null, so params is non-null
        // here unless null is passed explicitly.
        this.params = params;
    }

    /**
     * Takes code and msg verbatim with no status lookup; a nonzero code makes isSuccess false
     * whatever the message says.
     */
    public Response(T data, int code, String msg, LocalDateTime lastModifiedTime, Object... params) {
        this.data = data;
        this.code = code;
        this.msg = msg;
        this.lastModifiedTime = lastModifiedTime;
        this.params = params;
    }

    /**
     * msg is whatever e.getMessage() returns, which may be null, and a null e fails on this line;
     * lastModifiedTime, params and details stay null.
     */
    public Response(Throwable e, T data) {
        this.msg = e.getMessage();
        this.code = StatusCode.ERROR.getCode();
        this.data = data;
    }

    /**
     * 构造方法私有化
     *
     */
    private Response(T data, Builder builder) {
        // Copies the builder's fields at build time, so later builder calls do not reach this
        // object, though params still refers to the same array.
        this.code = builder.code;
        this.msg = builder.msg;
        this.data = data;
        this.lastModifiedTime = builder.lastModifiedTime;
        this.params = builder.params;
        this.details = builder.details;
    }

    /**
     * 不带数据的构造方法
     *
     * @param builder
     */
    private Response(Builder builder) {
        this(null, builder);
    }

    public static Response success() {
        return Response.body(StatusCode.SUCCESS).build();
    }

    public static Response success(LocalDateTime lastModifiedTime) {
        return Response.body(StatusCode.SUCCESS).lastModifiedTime(lastModifiedTime).build();
    }

    public static <T> Response<T> success(T data) {
        return Response.<T>body(StatusCode.SUCCESS).build(data);
    }

    public static <T> Response<T> success(T data, LocalDateTime lastModifiedTime) {
        // body() already defaults to the SUCCESS code and description, so no status code is passed
        // here.
        return Response.<T>body().lastModifiedTime(lastModifiedTime).build(data);
    }

    public static <T> Response success(T data, String msg) {
        // Keeps the SUCCESS code but replaces its description with msg; returns a raw Response,
        // unlike the other success overloads that take data.
        return Response.<T>body().code(StatusCode.SUCCESS.getCode()).msg(msg).build(data);
    }

    public static <T> Response<T> success(T data, String msg, LocalDateTime lastModifiedTime) {
        return Response.<T>body().code(StatusCode.SUCCESS.getCode()).msg(msg).lastModifiedTime(lastModifiedTime).build(data);
    }

    /**
     * Passes code through unchanged despite the name: success(x, 5, "m") gives code 5 and
     * isSuccess false, since only code 0 counts.
     */
    public static <T> Response<T> success(T data, int code, String msg) {
        return Response.<T>body().code(code).msg(msg).build(data);
    }

    public static <T> Response<T> success(T data, int code, String msg, LocalDateTime lastModifiedTime) {
        return Response.<T>body().code(code).msg(msg).lastModifiedTime(lastModifiedTime).build(data);
    }

    /**
     * Code and msg both come from statusCode; a null statusCode is rejected by the Builder
     * constructor's assertion.
     */
    public static <T> Response<T> success(T data, IStatusCode statusCode) {
        return Response.<T>body(statusCode).build(data);
    }

    public static <T> Response<T> success(T data, IStatusCode statusCode, LocalDateTime lastModifiedTime) {
        return Response.<T>body(statusCode).lastModifiedTime(lastModifiedTime).build(data);
    }

    public static <T> Response<T> error() {
        return Response.<T>body(StatusCode.ERROR).build();
    }

    /**
     * With a single argument Java picks this overload over the varargs one below, so params stays
     * null.
     */
    public static <T> Response<T> error(IStatusCode statusCode) {
        return Response.<T>body(statusCode).build();
    }

    /**
     * Reached only when extra arguments follow the status code, which are stored as params. One
     * extra argument that is a String or an IStatusCode binds to error(data, msg) or error(data,
     * statusCode) instead, because Java tries non-varargs overloads first; error(code, "x")
     * therefore makes code the data.
     */
    public static <T> Response<T> error(IStatusCode statusCode, Object... params) {
        return Response.<T>body().statusCode(statusCode, params).build();
    }

    public static <T> Response<T> error(String msg) {
        // Uses the ERROR code with the caller's text in place of ERROR's description; a null msg
        // stays null.
        return Response.<T>body().code(StatusCode.ERROR.getCode()).msg(msg).build();
    }

    public static <T> Response<T> error(int code, String msg) {
        return Response.<T>body().code(code).msg(msg).build();
    }

    public static <T> Response<T> error(T data, IStatusCode statusCode) {
        return Response.<T>body(statusCode).build(data);
    }

    public static <T> Response<T> error(T data, IStatusCode statusCode, LocalDateTime lastModifiedTime) {
        return Response.<T>body(statusCode).lastModifiedTime(lastModifiedTime).build(data);
    }

    public static <T> Response<T> error(T data, String msg) {
        return Response.<T>body().code(StatusCode.ERROR.getCode()).msg(msg).build(data);
    }

    public static <T> Response<T> error(T data, String msg, LocalDateTime lastModifiedTime) {
        return Response.<T>body().code(StatusCode.ERROR.getCode()).msg(msg).lastModifiedTime(lastModifiedTime).build(data);
    }

    public static <T> Response<T> error(T data, int code, String msg) {
        return Response.<T>body().code(code).msg(msg).build(data);
    }

    /**
     * A literal null as the last argument matches both this and the LocalDateTime overload below,
     * so such a call needs a cast to compile.
     */
    public static <T> Response<T> error(T data, int code, String msg, String details) {
        return Response.<T>body().code(code).msg(msg).details(details).build(data);
    }

    public static <T> Response<T> error(T data, int code, String msg, LocalDateTime lastModifiedTime) {
        return Response.<T>body().code(code).msg(msg).lastModifiedTime(lastModifiedTime).build(data);
    }

    @Override
    public int getCode() {
        return code;
    }

    @Override
    public String getMsg() {
        return msg;
    }

    @Override
    public T getData() {
        return data;
    }

    @Override
    public void setCode(int code) {
        this.code = code;
    }

    @Override
    public void setMsg(String msg) {
        this.msg = msg;
    }

    @Override
    public void setData(T data) {
        this.data = data;
    }

    @Override
    public Object[] getParams() {
        return params;
    }

    @Override
    public void setParams(Object... params) {
        this.params = params;
    }

    @Override
    public LocalDateTime getLastModifiedTime() {
        return lastModifiedTime;
    }

    @Override
    public void setLastModifiedTime(LocalDateTime lastModifiedTime) {
        this.lastModifiedTime = lastModifiedTime;
    }

    @Override
    @ApiModelProperty(value = "是否成功,true/false")
    public boolean isSuccess() {
        // Compares against the literal 0, so the code value decides, not which factory built the
        // object.
        return code == 0;
    }


    @Override
    public String getDetails() {
        return details;
    }

    @Override
    public void setDetails(String details) {
        this.details = details;
    }

    // ------------------------
    // builder
    // ------------------------

    /**
     * 创建默认为成功状态的构建器
     *
     */
    static public Builder body() {
        return new Builder();
    }

    static public Builder body(IStatusCode statusCode) {
        return new Builder(statusCode);
    }

    /**
     * Mutable holder whose setters overwrite earlier calls: in body(X).code(5) the code is 5 while
     * msg keeps X's description.
     */
    static public final class Builder {

        private int code = StatusCode.SUCCESS.getCode();
        private String msg = StatusCode.SUCCESS.getDesc();

        private LocalDateTime lastModifiedTime;

        private Object[] params;

        private String details;

        Builder() {
        }

        Builder(IStatusCode statusCode) {
            // Rejects a null status code through Hutool's Assert.notNull, whereas the public
            // Response constructor keeps the defaults on null.
            Assert.notNull(statusCode, "statusCode can't null");
            this.code = statusCode.getCode();
            this.msg = statusCode.getDesc();
        }

        public Builder statusCode(IStatusCode statusCode) {
            Assert.notNull(statusCode, "statusCode can't null");
            this.code = statusCode.getCode();
            this.msg = statusCode.getDesc();
            return this;
        }

        /**
         * Sets code, msg and params together; null params clears any set earlier.
         */
        public Builder statusCode(IStatusCode statusCode, Object[] params) {
            Assert.notNull(statusCode, "statusCode can't null");
            this.code = statusCode.getCode();
            this.msg = statusCode.getDesc();
            this.params = params;
            return this;
        }

        public Builder code(int code) {
            this.code = code;
            return this;
        }

        public Builder msg(String msg) {
            this.msg = msg;
            return this;
        }

        public Builder params(Object[] params) {
            this.params = params;
            return this;
        }

        /**
         * Replaces message text and params but leaves code as it was.
         */
        public Builder msg(String msg, Object[] params) {
            this.msg = msg;
            this.params = params;
            return this;
        }

        public Builder details(String details) {
            this.details = details;
            return this;
        }

        public Builder lastModifiedTime(LocalDateTime lastModifiedTime) {
            this.lastModifiedTime = lastModifiedTime;
            return this;
        }

        public <T> Response<T> build() {
            // T is inferred from the assignment target; the response carries no data.
            return new Response<T>(this);
        }

        public <T> Response<T> build(T data) {
            return new Response<T>(data, this);
        }
    }

    @Override
    public String toString() {
        // data is rendered through JsonUtil.toJson rather than its own toString.
        return new ToStringBuilder(this)
                .append("code", code)
                .append("msg", msg)
                .append("data", JsonUtil.toJson(data))
                .append("lastModifiedTime", lastModifiedTime)
                .append("params", params)
                .append("details", details)
                .toString();
    }

}
