/*
 * Kinds of request origin, each carrying a lowercase source name that is separate from its
 * constant name.
 */
package com.drararix.commons.cons;

/**
 * 描述:
 * 请求来源
 *
 */
public enum RequestSourceEnum {

    /**
     * 网关、feign、模板请求
     */
    GATEWAY("gateway"),FEIGN("feign"),REQUEST_TEMPLATE("request_template"),
    KAFKA("kafka"),MQ("mq");

    private String requestSourceName;

    /**
     * 获取相应请求来源对应代码
     */
    public String getRequestSourceName() {
        return requestSourceName;
    }

    /**
     * Enum constants are shared singletons, so a call here changes the source name seen by every
     * holder of that constant.
     */
    public void setRequestSourceName(String requestSourceName) {
        this.requestSourceName = requestSourceName;
    }

    RequestSourceEnum(String requestSourceName) {
        setRequestSourceName(requestSourceName);
    }

    /**
     * Returns the constant name, not the source name; for example, REQUEST_TEMPLATE rather than
     * request_template.
     */
    @Override
    public String toString() {
        return name();
    }
}
