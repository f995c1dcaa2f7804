/*
 * Fixed relative paths for the admin's group and job operations, paired with the settable
 * ADMIN_ADDRESS. That field stays null until it is assigned, so these paths alone reach nothing.
 */
package com.drararix.commons.job.sdk.util;

/**
 * 调度中心地址及接口路径
 */
public class SdkUrl {

    /**
     * Set by ActuatorAutoConfiguration from the first address of drararix.job.admin.addresses.
     */
    public static String ADMIN_ADDRESS;

    public static final String JOB_GROUP_SAVE_ADDRESS = "/jobgroup/save";

    public static final String JOB_INFO_GET_ADDRESS = "/jobinfo/get";

    public static final String JOB_INFO_SAVE_ADDRESS = "/jobinfo/add";

    public static final String JOB_INFO_UPDATE_ADDRESS = "/jobinfo/update";

    public static final String JOB_INFO_REMOVE_ADDRESS = "/jobinfo/remove";

    public static final String JOB_INFO_STOP_ADDRESS = "/jobinfo/stop";

    public static final String JOB_INFO_START_ADDRESS = "/jobinfo/start";

    public static final String JOB_INFO_TRIGGER_ADDRESS = "/jobinfo/trigger";
}
