/*
 * Message key constants for login failures, a disabled login, missing permission, failed
 * operations and required login.
 */
package com.drararix.commons.cons;

/**
 * 消息通用常量
 */
public interface MsgCons {

    String LOGIN_NAME_PWD_NOT_RIGHT = "login_name_pwd_not_right";
    String LOGIN_NAME_DISABLE = "login_name_disable";

    String NO_PERMISSION = "no_permission";

    String OPERATE_FAILURE = "operate_failure";


    String NEED_LOGIN = "need_login";
}
