/*
 * Validates job groups and job definitions locally, then sends them to a remote admin service and
 * converts its replies into return values or exceptions. Each method checks its input, builds a
 * request body, logs it and posts it with the shared RestTemplate to SdkUrl.ADMIN_ADDRESS plus a
 * path specific to that operation. The reply is read as a ReturnT, whose code decides whether a
 * JobException is thrown. Any JobException raised along the way passes through unchanged, and any
 * other exception is wrapped in one. updateJob calls getJob first, merges the caller's non-null
 * fields onto the stored job and sends the merged result.
 */
package com.drararix.commons.job.sdk.impl;

import cn.hutool.core.bean.BeanUtil;
import cn.hutool.core.bean.copier.CopyOptions;

import com.alibaba.fastjson.JSON;
import com.drararix.commons.job.sdk.JobSdkService;
import com.drararix.commons.job.sdk.model.JobGroup;
import com.drararix.commons.job.sdk.model.JobInfo;
import com.drararix.commons.job.sdk.util.CronExpression;
import com.drararix.commons.job.sdk.util.ExecutorBlockStrategy;
import com.drararix.commons.job.sdk.util.ExecutorRouteStrategy;
import com.drararix.commons.job.sdk.util.GlueType;
import com.drararix.commons.job.sdk.util.JobException;
import com.drararix.commons.job.sdk.util.ReturnT;
import com.drararix.commons.job.sdk.util.SdkUrl;
import com.drararix.commons.util.BeanUtils;

import javax.annotation.Resource;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.stereotype.Service;
import org.springframework.util.LinkedMultiValueMap;
import org.springframework.util.MultiValueMap;
import org.springframework.web.client.RestTemplate;

@Service
public class DefaultJobSdkServiceImpl implements JobSdkService {

    /**
     * Each outgoing request URL with its body, and each reply, is logged through this logger at
     * info level.
     */
    private static Logger logger = LoggerFactory.getLogger(DefaultJobSdkServiceImpl.class);

    /**
     * Every method posts through this one client, so its configured message converters decide how
     * beans and form maps are written and how replies become ReturnT. With Spring's default
     * converters, a MultiValueMap<String, String> body is sent as a URL-encoded form.
     */
    @Resource
    private RestTemplate restTemplate;

    /**
     * 保存执行器
     *
     * @param jobGroup
     *            执行器信息
     * @return 接口返回内容
     */
    @Override
    public String saveJobGroup(JobGroup jobGroup) {
        // Validation runs inside the try, so every failure leaves this method as a JobException.
        try {
            if (jobGroup.getAppName() == null || jobGroup.getAppName().trim().length() == 0) {
                throw new JobException("执行器名称不能为空");
            }
            // The trimmed length must fall between 4 and 64 inclusive: "abc" (3) is rejected and
            // "abcd" (4) is accepted.
            if (jobGroup.getAppName().trim().length() < 4 || jobGroup.getAppName().trim().length() > 64) {
                throw new JobException("执行器名称长度限制为4~64");
            }
            if (jobGroup.getTitle() == null || jobGroup.getTitle().trim().length() == 0) {
                throw new JobException("执行器描述不能为空");
            }
            // The title is held to a much narrower range of 4 to 12 trimmed characters.
            if (jobGroup.getTitle().trim().length() < 4 || jobGroup.getTitle().trim().length() > 12) {
                throw new JobException("执行器描述长度限制为4~12");
            }
            // An addressType of 0 skips every address check, so addressList is then sent without
            // being examined.
            if (jobGroup.getAddressType() != 0) {
                if (jobGroup.getAddressList() == null || jobGroup.getAddressList().trim().length() == 0) {
                    throw new JobException("手动录入注册方式，机器地址不可为空");
                }
                // The 512-character limit applies to the whole trimmed list, not to each entry.
                if (jobGroup.getAddressList().trim().length() > 512) {
                    throw new JobException("机器地址长度不能超过512");
                }
                // String.split drops trailing empty strings, so "a,b," passes, while "a,,b" and
                // ",a" produce an empty entry and are rejected. An entry of only spaces, as in "a,
                // ,b", also fails through the trim.
                String[] addresss = jobGroup.getAddressList().split(",");
                for (String item : addresss) {
                    if (item == null || item.trim().length() == 0) {
                        throw new JobException("机器地址格式非法");
                    }
                }
            }
            logger.info("请求job sdk url：{},请求参数:{}", SdkUrl.ADMIN_ADDRESS + SdkUrl.JOB_GROUP_SAVE_ADDRESS, jobGroup);
            // The JobGroup bean is posted as the request body. The result is not checked for null,
            // so any failure while using it falls into the generic catch below.
            ReturnT<String> returnT = restTemplate.postForObject(SdkUrl.ADMIN_ADDRESS + SdkUrl.JOB_GROUP_SAVE_ADDRESS,
                    jobGroup, ReturnT.class);
            logger.info("返回结果:{}", returnT.toString());
            // Any code other than 200 counts as failure here, and the server's msg becomes the
            // exception message.
            if (returnT.getCode() != 200) {
                throw new JobException(returnT.getMsg());
            }
            // The reply's content string is returned as is, without parsing.
            return returnT.getContent();
        } catch (JobException ex) {
            // Validation failures and server-reported failures are rethrown unchanged so the
            // generic handler below does not wrap them again.
            throw ex;
        } catch (Exception ex) {
            ex.printStackTrace();
            // The new JobException takes the message of ex and the cause of ex, not ex itself, and
            // the stack trace is printed first.
            throw new JobException(ex.getMessage(), ex.getCause());
        }
    }

    /**
     * 获取任务
     *
     * @param id
     *            任务id
     * @return 任务信息
     */
    @Override
    public JobInfo getJob(Integer id) {
        try {
            // The id must pass BeanUtils.isEmpty before any request is made.
            if (BeanUtils.isEmpty(id)) {
                throw new JobException("任务id不能为空");
            }
            MultiValueMap<String, String> params = new LinkedMultiValueMap<>();
            // The id travels as a form field in decimal text: 42 becomes "42".
            params.add("id", id + "");
            logger.info("请求job sdk url：{},请求参数:{}", SdkUrl.ADMIN_ADDRESS + SdkUrl.JOB_INFO_GET_ADDRESS, params);
            ReturnT<String> returnT = restTemplate.postForObject(SdkUrl.ADMIN_ADDRESS + SdkUrl.JOB_INFO_GET_ADDRESS,
                    params, ReturnT.class);
            logger.info("返回结果:{}", returnT.toString());
            if (returnT.getCode() != 200) {
                throw new JobException(returnT.getMsg());
            }
            // The content is JSON text, which fastjson parses into a JobInfo.
            return JSON.parseObject(returnT.getContent(), JobInfo.class);
        } catch (JobException ex) {
            throw ex;
        } catch (Exception ex) {
            ex.printStackTrace();
            throw new JobException(ex.getMessage(), ex.getCause());
        }
    }

    /**
     * 保存任务
     *
     * @param jobInfo
     *            任务信息
     * @return 接口返回内容
     */
    @Override
    public String saveJob(JobInfo jobInfo) {
        try {
            // Either the group id or the group name is enough, and only when both are empty is the
            // job rejected.
            if (BeanUtils.isEmpty(jobInfo.getJobGroup()) && BeanUtils.isEmpty(jobInfo.getJobGroupName())) {
                throw new JobException("执行器不能为空");
            }
            if (BeanUtils.isEmpty(jobInfo.getJobCron())) {
                throw new JobException("请输入Cron表达式");
            }
            // The cron text is checked locally with CronExpression before it is sent.
            if (!CronExpression.isValidExpression(jobInfo.getJobCron())) {
                throw new JobException("Cron格式非法");
            }
            if (jobInfo.getJobDesc() == null || jobInfo.getJobDesc().trim().length() == 0) {
                throw new JobException("任务描述不能为空");
            }
            if (jobInfo.getJobDesc().trim().length() > 255) {
                throw new JobException("任务描述长度不能超过255");
            }
            if (jobInfo.getAuthor() == null || jobInfo.getAuthor().trim().length() == 0) {
                // A blank author is filled with a default instead of being rejected, and this
                // changes the caller's object.
                jobInfo.setAuthor("默认负责人");
            }
            if (BeanUtils.isEmpty(jobInfo.getExecutorRouteStrategy())) {
                throw new JobException("请输入路由策略");
            }
            // match is given null as its fallback, so a null result means the name was not
            // recognised. The block strategy and glue type are checked the same way below.
            if (ExecutorRouteStrategy.match(jobInfo.getExecutorRouteStrategy(), null) == null) {
                throw new JobException("非法的路由策略");
            }
            if (BeanUtils.isEmpty(jobInfo.getExecutorBlockStrategy())) {
                throw new JobException("请输入阻塞处理策略");
            }
            if (ExecutorBlockStrategy.match(jobInfo.getExecutorBlockStrategy(), null) == null) {
                throw new JobException("非法的阻塞处理策略");
            }
            if (BeanUtils.isEmpty(jobInfo.getGlueType())) {
                throw new JobException("请输入运行模式");
            }
            if (GlueType.match(jobInfo.getGlueType()) == null) {
                throw new JobException("非法的运行模式");
            }
            // Only BEAN mode requires a handler name, and other run modes may leave it blank.
            if (GlueType.BEAN == GlueType.match(jobInfo.getGlueType())
                    && (jobInfo.getExecutorHandler() == null || jobInfo.getExecutorHandler().trim().length() == 0)) {
                throw new JobException("请输入任务处理器名称");
            }
            if (GlueType.GLUE_SHELL == GlueType.match(jobInfo.getGlueType()) && jobInfo.getGlueSource() != null) {
                // For GLUE_SHELL, every carriage return is removed from the source before sending:
                // "echo a\r\n" becomes "echo a\n". The change is made on jobInfo itself.
                jobInfo.setGlueSource(jobInfo.getGlueSource().replaceAll("\r", ""));
            }
            logger.info("请求job sdk url：{},请求参数:{}", SdkUrl.ADMIN_ADDRESS + SdkUrl.JOB_INFO_SAVE_ADDRESS, jobInfo);
            ReturnT<String> returnT = restTemplate.postForObject(SdkUrl.ADMIN_ADDRESS + SdkUrl.JOB_INFO_SAVE_ADDRESS,
                    jobInfo, ReturnT.class);
            logger.info("返回结果:{}", returnT.toString());
            if (returnT.getCode() != 200) {
                throw new JobException(returnT.getMsg());
            }
            return returnT.getContent();
        } catch (JobException ex) {
            throw ex;
        } catch (Exception ex) {
            ex.printStackTrace();
            throw new JobException(ex.getMessage(), ex.getCause());
        }
    }

    /**
     * 更新任务
     *
     * @param jobInfo
     *            任务信息
     */
    @Override
    public void updateJob(JobInfo jobInfo) {
        try {
            // Fetching first means getJob's own id check and remote request happen before any
            // local validation, so an empty id fails inside getJob.
            JobInfo updateJobInfo = getJob(jobInfo.getId());
            // Loads the stored job, then copies the non-null properties of jobInfo onto it, so a
            // property left null keeps its stored value; the merged object is what gets sent.
            BeanUtil.copyProperties(jobInfo, updateJobInfo, CopyOptions.create().ignoreNullValue());
            // This check reads the merged object, whose id comes from the stored job or from
            // jobInfo.
            if (BeanUtils.isEmpty(updateJobInfo.getId())) {
                throw new JobException("任务id不能为空");
            }
            // From here on, checks read the caller's jobInfo rather than the merged object. A
            // field that must be valid therefore has to be supplied in the call, even though the
            // merge would otherwise keep its stored value.
            if (BeanUtils.isEmpty(jobInfo.getJobGroup()) && BeanUtils.isEmpty(jobInfo.getJobGroupName())) {
                throw new JobException("执行器不能为空");
            }
            if (BeanUtils.isEmpty(jobInfo.getJobCron())) {
                throw new JobException("请输入Cron表达式");
            }
            if (!CronExpression.isValidExpression(jobInfo.getJobCron())) {
                throw new JobException("Cron格式非法");
            }
            if (jobInfo.getJobDesc() == null || jobInfo.getJobDesc().trim().length() == 0) {
                throw new JobException("任务描述不能为空");
            }
            if (jobInfo.getJobDesc().trim().length() > 255) {
                throw new JobException("任务描述长度不能超过255");
            }
            // The author default is applied to the merged object, so a stored non-blank author is
            // kept when the caller sends none.
            if (updateJobInfo.getAuthor() == null || updateJobInfo.getAuthor().trim().length() == 0) {
                updateJobInfo.setAuthor("默认负责人");
            }
            if (BeanUtils.isEmpty(jobInfo.getExecutorRouteStrategy())) {
                throw new JobException("请输入路由策略");
            }
            if (ExecutorRouteStrategy.match(jobInfo.getExecutorRouteStrategy(), null) == null) {
                throw new JobException("非法的路由策略");
            }
            if (BeanUtils.isEmpty(jobInfo.getExecutorBlockStrategy())) {
                throw new JobException("请输入阻塞处理策略");
            }
            if (ExecutorBlockStrategy.match(jobInfo.getExecutorBlockStrategy(), null) == null) {
                throw new JobException("非法的阻塞处理策略");
            }
            if (BeanUtils.isEmpty(jobInfo.getGlueType())) {
                throw new JobException("请输入运行模式");
            }
            if (GlueType.match(jobInfo.getGlueType()) == null) {
                throw new JobException("非法的运行模式");
            }
            if (GlueType.BEAN == GlueType.match(jobInfo.getGlueType())
                    && (jobInfo.getExecutorHandler() == null || jobInfo.getExecutorHandler().trim().length() == 0)) {
                throw new JobException("请输入任务处理器名称");
            }
            // The merged object, not the caller's jobInfo, is what is logged and sent.
            logger.info("请求job sdk url：{},请求参数:{}", SdkUrl.ADMIN_ADDRESS + SdkUrl.JOB_INFO_UPDATE_ADDRESS, updateJobInfo);
            ReturnT<String> returnT = restTemplate.postForObject(SdkUrl.ADMIN_ADDRESS + SdkUrl.JOB_INFO_UPDATE_ADDRESS,
                    updateJobInfo, ReturnT.class);
            logger.info("返回结果:{}", returnT.toString());
            // Unlike save and get, only code 500 raises an exception, so any other code returns
            // normally.
            if (returnT.getCode() == 500) {
                throw new JobException(returnT.getMsg());
            }
        } catch (JobException ex) {
            throw ex;
        } catch (Exception ex) {
            ex.printStackTrace();
            // Other exceptions, including any from the nested getJob call that are not
            // JobException, are printed and wrapped here.
            throw new JobException(ex.getMessage(), ex.getCause());
        }
    }

    /**
     * 删除任务
     *
     * @param id
     *            任务id
     */
    @Override
    public void removeJob(Integer id) {
        try {
            // Removal needs only the id, which is sent as the single form field.
            if (BeanUtils.isEmpty(id)) {
                throw new JobException("任务id不能为空");
            }
            MultiValueMap<String, String> params = new LinkedMultiValueMap<>();
            params.add("id", id + "");
            logger.info("请求job sdk url：{},请求参数:{}", SdkUrl.ADMIN_ADDRESS + SdkUrl.JOB_INFO_REMOVE_ADDRESS, params);
            ReturnT<String> returnT = restTemplate.postForObject(SdkUrl.ADMIN_ADDRESS + SdkUrl.JOB_INFO_REMOVE_ADDRESS,
                    params, ReturnT.class);
            logger.info("返回结果:{}", returnT.toString());
            // Only a 500 code is treated as failure, and the reply's content is ignored.
            if (returnT.getCode() == 500) {
                throw new JobException(returnT.getMsg());
            }
        } catch (JobException ex) {
            throw ex;
        } catch (Exception ex) {
            ex.printStackTrace();
            throw new JobException(ex.getMessage(), ex.getCause());
        }
    }

    /**
     * 暂停任务
     *
     * @param id
     *            任务id
     */
    @Override
    public void stopJob(Integer id) {
        try {
            // Stopping a job is done by posting the id alone to the stop path.
            if (BeanUtils.isEmpty(id)) {
                throw new JobException("任务id不能为空");
            }
            MultiValueMap<String, String> params = new LinkedMultiValueMap<>();
            params.add("id", id + "");
            logger.info("请求job sdk url：{},请求参数:{}", SdkUrl.ADMIN_ADDRESS + SdkUrl.JOB_INFO_STOP_ADDRESS, params);
            ReturnT<String> returnT = restTemplate.postForObject(SdkUrl.ADMIN_ADDRESS + SdkUrl.JOB_INFO_STOP_ADDRESS,
                    params, ReturnT.class);
            logger.info("返回结果:{}", returnT.toString());
            // As with removal, only code 500 raises an exception.
            if (returnT.getCode() == 500) {
                throw new JobException(returnT.getMsg());
            }
        } catch (JobException ex) {
            throw ex;
        } catch (Exception ex) {
            ex.printStackTrace();
            throw new JobException(ex.getMessage(), ex.getCause());
        }
    }

    /**
     * 启动任务
     *
     * @param id
     *            任务id
     */
    @Override
    public void startJob(Integer id) {
        try {
            // Starting a job mirrors stopping it, and differs only in the path it posts to.
            if (BeanUtils.isEmpty(id)) {
                throw new JobException("任务id不能为空");
            }
            MultiValueMap<String, String> params = new LinkedMultiValueMap<>();
            params.add("id", id + "");
            logger.info("请求job sdk url：{},请求参数:{}", SdkUrl.ADMIN_ADDRESS + SdkUrl.JOB_INFO_START_ADDRESS, params);
            ReturnT<String> returnT = restTemplate.postForObject(SdkUrl.ADMIN_ADDRESS + SdkUrl.JOB_INFO_START_ADDRESS,
                    params, ReturnT.class);
            logger.info("返回结果:{}", returnT.toString());
            // As with stopping, only a 500 code raises an exception.
            if (returnT.getCode() == 500) {
                throw new JobException(returnT.getMsg());
            }
        } catch (JobException ex) {
            throw ex;
        } catch (Exception ex) {
            ex.printStackTrace();
            throw new JobException(ex.getMessage(), ex.getCause());
        }
    }

    /**
     * 手动触发
     *
     * @param id
     *            任务id
     * @param executorParam
     *            执行参数
     */
    @Override
    public void triggerJob(Integer id, String executorParam) {
        try {
            if (BeanUtils.isEmpty(id)) {
                throw new JobException("任务id不能为空");
            }
            MultiValueMap<String, String> params = new LinkedMultiValueMap<>();
            params.add("id", id + "");
            // executorParam is added exactly as given, with no check or trimming.
            params.add("executorParam", executorParam);
            logger.info("请求job sdk url：{},请求参数:{}", SdkUrl.ADMIN_ADDRESS + SdkUrl.JOB_INFO_TRIGGER_ADDRESS, params);
            ReturnT<String> returnT = restTemplate.postForObject(SdkUrl.ADMIN_ADDRESS + SdkUrl.JOB_INFO_TRIGGER_ADDRESS,
                    params, ReturnT.class);
            logger.info("返回结果:{}", returnT.toString());
            // Only code 500 raises an exception, so a trigger the server answers with any other
            // code returns without error.
            if (returnT.getCode() == 500) {
                throw new JobException(returnT.getMsg());
            }
        } catch (JobException ex) {
            throw ex;
        } catch (Exception ex) {
            ex.printStackTrace();
            // As in every method here, the wrapped exception takes the original message and the
            // original cause.
            throw new JobException(ex.getMessage(), ex.getCause());
        }
    }
}
