/*
 * The job definition the SDK sends to and reads from the admin. The route, block and glue fields
 * carry enum names as text, such as "FIRST", "SERIAL_EXECUTION" and "BEAN".
 */
package com.drararix.commons.job.sdk.model;

import lombok.Data;

/**
 * 任务信息
 */
@Data
public class JobInfo {

    private Integer id;

    /**
     * 执行器主键ID
     */
    private Integer jobGroup;

    /**
     * 执行器名称(appName)，可代替jobGroup
     */
    private String jobGroupName;

    private String jobCron;

    private String jobDesc;

    private String author;

    private String executorRouteStrategy;

    private String executorHandler;

    private String executorBlockStrategy;

    private String glueType;

    private String glueSource;
}
