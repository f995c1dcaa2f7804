/*
 * MyBatis mapper that writes outgoing message rows to mq_message and consumption records to
 * mq_message_consume, with the SQL held in the annotations. Every insert fills gmt_create and
 * gmt_modified from the database clock and sets the status column to the literal 0. Both updates
 * only change a row whose msg_status is still 0, so callers can tell from the returned count
 * whether the row was still in that state.
 */
package com.drararix.commons.mq.db.dal.dao;

import com.drararix.commons.mq.db.dal.model.ArchMqMessageConsumeDO;
import com.drararix.commons.mq.db.dal.model.ArchMqMessageDO;
import com.drararix.db.base.IBaseDao;

import java.util.List;

import org.apache.ibatis.annotations.Insert;
import org.apache.ibatis.annotations.Update;

public interface ArchMQMessageDao extends IBaseDao {

    /**
     * Returns the number of rows inserted; the service treats 0 as a failure and throws.
     */
    @Insert({"INSERT INTO mq_message "
            + "(bid, cid, lock_version, gmt_create, gmt_modified, "
            + "status, type, msg_type, group_id, topic, tag, body, "
            + "msg_status, store_time, retry_times, born_time, born_ip, "
            + "trace_id, biz_id,env, headers,suffix,msg_id,description, partition_id) "
            + "VALUES "
            + "(#{bid}, #{cid}, #{lockVersion}, now(), now(), "
            + "0, #{type}, #{msgType}, #{groupId}, #{topic}, #{tag}, #{body}, "
            + "#{msgStatus},#{storeTime}, #{retryTimes}, "
            + "#{bornTime}, #{bornIp}, #{traceId}, "
            + "#{bizId},#{env}, #{headers}, #{suffix}, #{msgId}, #{description}, #{partitionId})"})
    int insert(ArchMqMessageDO mqMessage);


    /**
     * Matches by bid only while msg_status is 0. Once an earlier update has moved the row off 0, a
     * repeat call changes nothing and returns 0.
     */
    @Update({"UPDATE mq_message " +
            "SET gmt_modified = now(), msg_status = #{msgStatus}, msg_id=#{msgId}, description=#{description} " +
            "WHERE bid = #{bid} AND msg_status = 0"})
    int update(ArchMqMessageDO mqMessage);

    /**
     * Same guard as update, but description is left as it was.
     */
    @Update({"UPDATE mq_message " +
            "SET gmt_modified = now(), msg_status = #{msgStatus}, msg_id=#{msgId}  " +
            "WHERE bid = #{bid} AND msg_status = 0"})
    int updateWithTrans(ArchMqMessageDO mqMessage);



    /**
     * consumeStatusName on the data object is not in the column list, so it is never stored.
     */
    @Insert({"INSERT INTO mq_message_consume "
            + "(bid, cid, lock_version, gmt_create, gmt_modified, "
            + "status, msg_bid, group_id, consumer_ip, consume_status, "
            + "consume_time, msg_id, description, consumption_times, consume_duration"
            + ")VALUES "
            + "(#{bid}, #{cid}, #{lockVersion}, now(), now(),"
            + " 0, #{msgBid}, #{groupId}, "
            + "#{consumerIp}, #{consumeStatus},#{consumeTime}, #{msgId}, "
            + "#{description}, #{consumptionTimes}, #{consumeDuration})"
    })
    int insertConsume(ArchMqMessageConsumeDO mqMessageConsume);

    /**
     * Builds one multi-row INSERT from the list through the foreach element, so the whole batch
     * goes in a single statement. Unlike insert, this column list has no partition_id.
     */
    @Insert({"<script>",
            "INSERT INTO mq_message",
            " (bid, cid, lock_version, gmt_create, gmt_modified, status, type, msg_type, group_id, topic, tag, body, ",
            "msg_status, store_time, retry_times, born_time, born_ip, ",
            "trace_id, biz_id,env, headers,suffix,msg_id,description) ",
            " values ",
            "<foreach collection='list' item='item' index='index' separator=','>",
            "(#{item.bid}, #{item.cid}, #{item.lockVersion}, now(), now(), 0,",
            "#{item.type}, #{item.msgType}, #{item.groupId},",
            "#{item.topic},#{item.tag},#{item.body},",
            "#{item.msgStatus}, #{item.storeTime}, #{item.retryTimes},",
            "#{item.bornTime}, #{item.bornIp}, #{item.traceId},",
            "#{item.bizId}, #{item.env}, #{item.headers},",
            "#{item.suffix}, #{item.msgId}, #{item.description})",
            "</foreach>",
            "</script>"})
    int insertList(List<ArchMqMessageDO> mqMessages);
}
