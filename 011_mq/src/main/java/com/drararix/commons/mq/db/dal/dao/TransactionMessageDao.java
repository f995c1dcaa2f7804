/*
 * MyBatis mapper for transaction_message rows, each keyed by cid, bid and transactionId. It
 * inserts them, moves them out of status 0, re-records them while counting checks, and deletes old
 * rows that have left status 0.
 */
package com.drararix.commons.mq.db.dal.dao;

import com.drararix.commons.mq.db.dal.model.TransactionMessageDO;

import java.time.LocalDateTime;

import org.apache.ibatis.annotations.Delete;
import org.apache.ibatis.annotations.Insert;
import org.apache.ibatis.annotations.Param;
import org.apache.ibatis.annotations.Update;

public interface TransactionMessageDao {

    @Insert({"INSERT INTO transaction_message "
            + "(cid, bid, transaction_id, status, gmt_create, gmt_modified, business_type) "
            + "VALUES "
            + "(#{cid}, #{bid}, #{transactionId}, #{status}, now(), now(), #{businessType})"})
    int insert(TransactionMessageDO transactionMessage);


    /**
     * Changes the row only while its status is 0, so a second resolution of the same transaction
     * returns 0.
     */
    @Update({"UPDATE transaction_message " +
            "SET gmt_modified = now(), status = #{status} " +
            "WHERE bid = #{bid} AND transaction_id = #{transactionId} and status=0 and cid=#{cid}"})
    int update(TransactionMessageDO transactionMessage);

    /**
     * Has no status guard. Each call overwrites status and adds 1 to check_count.
     */
    @Update({"UPDATE transaction_message " +
            "SET gmt_modified = now(), status = #{status}, check_count=check_count+1 WHERE bid = #{bid} AND transaction_id = #{transactionId} and cid=#{cid}"})
    int updateStatusAndCheckCount(TransactionMessageDO transactionMessage);

    /**
     * ${db} is pasted into the leading hint as text, while beforeTime is bound with #{}. Rows
     * still at status 0 are never deleted, however old they are.
     */
    @Delete({"/*+ MYCAT:CID(${db}, -999) */ DELETE FROM transaction_message where gmt_create < #{beforeTime} and status!=0"})
    int clean(@Param("db") String db, @Param("beforeTime") LocalDateTime beforeTime);
}
