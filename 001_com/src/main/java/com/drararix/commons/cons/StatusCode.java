/*
 * Status codes, each pairing an int code with a description string that BaseException uses as its
 * message when built from a code alone. Codes are not unique: DATA_EXISTS and DATA_EXISTS_PARAM
 * share 105, and DATA_NO_EXISTS and DATA_NO_EXISTS_PARAM share 106. Callers who must tell these
 * apart have to compare the constant or its desc, not the result of getCode.
 */
package com.drararix.commons.cons;

/**
 * 错误码配置
 */
public enum StatusCode implements IStatusCode {

    /**
     * 成功
     */
    SUCCESS(0, "cc_operate_success"),

    /**
     * 系统异常
     */
    ERROR(900, "cc_system_exception"),
    /**
     * 失败
     */
    FAILED(901, "cc_operate_failed"),
    /**
     * feign调用失败
     */
    FEIGN_CLIENT_FAILED(502, "cc_feign_client_failed"),
    //通讯失败
    FEIGN_CLIENT_ABORT(503, "cc_feign_client_abort"),
    //运行时异常
    RUNTIME_EXCEPTION(504,"cc_runtime_exception"),
    //高级查询异常
    ADVANCED_SEARCH_EXCEPTION(999,"cc_advanced_search_exception"),
    /**
     * 需要登陆
     */
    NEED_LOGIN(101, "cc_need_login"),

    /**
     * 重复提交
     */
    SUBMITED(102, "cc_duplicate_submitted"),

    /**
     * 您无权操作该数据，请联系系统管理员
     */
    FORBIDDEN(103, "cc_insufficient_privilege"),
    //参数校验失败
    PARAM_ILLEGAL(104,"cc_validate_error"),
    //数据已存在
    DATA_EXISTS(105,"cc_data_exist"),
    //数据已存在
    DATA_EXISTS_PARAM(105,"cc_data_exist_param"),
    //数据不存在
    DATA_NO_EXISTS(106,"cc_data_no_exist"),
    //数据不存在
    DATA_NO_EXISTS_PARAM(106,"cc_data_no_exist_param"),

    /**
     * 请求超时
     */
    TIMEOUT(408, "cc_request_timeout"),

    /**
     * 请求无权限
     */
    NO_ACCESS(403, "cc_access_forbidden"),

    /**
     * 路径不存在
     */
    NOT_HANDLER_FOUND(404, "cc_no_handler_found");


    /**
     * Numeric value returned by getCode and, through an exception, by BaseException.getStatuscode.
     */
    private int code;
    private String desc;
    private String system;

    /**
     * Enum constructors are private anyway; each constant fixes its code and description here, and
     * neither can change afterwards.
     */
    private StatusCode(int code, String description) {
        this.code = code;
        this.desc = description;
    }

    public int getCode() {
        return code;
    }

    public String getDesc() {
        return desc;
    }

}
