/*
 * Base persistent entity mapped through JPA column annotations and tk.mybatis. It holds a database
 * id the mapper neither inserts nor updates, a string business id used as the @Id, a customer id,
 * create and modify timestamps, a status and an optimistic-lock version. Subclasses override
 * tableId, and bid() passes that value to BidUtils.bid to fill the key.
 */
package com.drararix.commons.core.base.dataobject;

import com.drararix.commons.core.base.IBase;
import com.drararix.commons.core.util.BidUtils;

import java.time.LocalDateTime;

import javax.persistence.Column;
import javax.persistence.Id;

import tk.mybatis.mapper.annotation.Version;

/**
 * @description base entity
 */
public class BaseDO implements IBase {

    private static final long serialVersionUID = 2497837458100351524L;

    /**
     * DB primary key
     */
    @Column(updatable = false, insertable = false)
    private Long id;

    /**
     * Business id
     */
    @Id
    @Column(updatable = false)
    private String bid;

    /**
     * customer id
     */
    @Column(updatable = false)
    private Long cid;

    /**
     * Written on insert only; updates leave the stored creation time untouched.
     */
    @Column(updatable = false)
    private LocalDateTime gmtCreate;

    private LocalDateTime gmtModified;

    private Integer status;

    /**
     * tk.mybatis checks this value on update and increments it, so an update carrying a stale
     * version changes no row.
     */
    @Version
    private Integer lockVersion;

    /**
     * Subclasses return their own table identifier here; bid() is the only reader shown.
     */
    protected String tableId() {
        return "XXXXXXXXXXXXXXXXXXXXXXXXXXXXXXXXXXXX";
    }

    /**
     * Overwrites any existing bid. The column is not updatable, so call this before the insert; a
     * later call changes only the in-memory object.
     */
    public void bid() {
        setBid(BidUtils.bid(tableId()));
    }

    public void setId(Long id) {
        this.id = id;
    }

    public void setBid(String bid) {
        this.bid = bid;
    }

    public void setCid(Long cid) {
        this.cid = cid;
    }

    public void setGmtCreate(LocalDateTime gmtCreate) {
        this.gmtCreate = gmtCreate;
    }

    public void setGmtModified(LocalDateTime gmtModified) {
        this.gmtModified = gmtModified;
    }

    public void setStatus(Integer status) {
        this.status = status;
    }

    public void setLockVersion(Integer lockVersion) {
        this.lockVersion = lockVersion;
    }

    public Long getId() {
        return id;
    }

    public String getBid() {
        return bid;
    }

    public Long getCid() {
        return cid;
    }

    public LocalDateTime getGmtCreate() {
        return gmtCreate;
    }

    public LocalDateTime getGmtModified() {
        return gmtModified;
    }

    public Integer getStatus() {
        return status;
    }

    public Integer getLockVersion() {
        return lockVersion;
    }
}
