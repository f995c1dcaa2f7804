/*
 * The executor group sent to the scheduling admin when a group is saved: app name, title, sort
 * order and how its addresses are obtained.
 */
package com.drararix.commons.job.sdk.model;

import lombok.Data;

/**
 * 执行器信息
 */
@Data
public class JobGroup {

    private String appName;

    private String title;

    private int order;

    /**
     * 执行器地址类型：0=自动注册、1=手动录入
     */
    private int addressType;

    /**
     * 执行器地址列表，多地址逗号分隔(手动录入)
     */
    private String addressList;
}
