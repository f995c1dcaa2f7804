/*
 * Declares the operations on xxl-job groups and jobs: save, fetch, update, remove, stop, start and
 * trigger. ActuatorAutoConfiguration supplies DefaultJobSdkServiceImpl as this bean after setting
 * SdkUrl.ADMIN_ADDRESS.
 */
package com.drararix.commons.job.sdk;

import com.drararix.commons.job.sdk.model.JobGroup;
import com.drararix.commons.job.sdk.model.JobInfo;

/**
 * 描述: xxl-job sdk
 */
public interface JobSdkService {

    String saveJobGroup(JobGroup jobGroup);

    JobInfo getJob(Integer id);


    /**
     * 保存定时任务-后端业务逻辑
     */
    String saveJob(JobInfo jobInfo);

    /**
     * 更新定时任务-后端业务逻辑
     */
    void updateJob(JobInfo jobInfo);


    /**
     * 删除定时任务
     */
    void removeJob(Integer id);


    /**
     * 停止定时任务
     */
    void stopJob(Integer id);


    /**
     * 启动定时任务
     */
    void startJob(Integer id);

    /**
     * 触发定时任务
     */
    void triggerJob(Integer id, String params);
}
