/*
 * Holds the caller context shared by request objects: a customer id plus the operator's uid, eid,
 * language, time zone and name, each a plain nullable field with a getter and a setter. Every
 * field is marked hidden, so none of them appears in the generated Swagger model. WtHeader reads
 * cid, uid, eid, language and time zone from it to build its info string, and AbstractQuery
 * extends it to add paging.
 */
package com.drararix.commons.core.base;

import io.swagger.annotations.ApiModelProperty;

public abstract class AbstractBase implements IBase {

    @ApiModelProperty(hidden = true)
    private Long cid;

    // 操作员相关信息
    @ApiModelProperty(hidden = true)
    private Long operatorUid;
    @ApiModelProperty(hidden = true)
    private Integer operatorEid;
    @ApiModelProperty(hidden = true)
    private String operatorLanguage;
    @ApiModelProperty(hidden = true)
    private String operatorTimeZone;
    /**
     * WtHeader.getInfo never prints this field, so it travels only as part of the object.
     */
    @ApiModelProperty(hidden = true)
    private String operator;


    public Integer getOperatorEid() {
        return operatorEid;
    }

    public void setOperatorEid(Integer operatorEid) {
        this.operatorEid = operatorEid;
    }

    public String getOperatorLanguage() {
        return operatorLanguage;
    }

    public void setOperatorLanguage(String operatorLanguage) {
        this.operatorLanguage = operatorLanguage;
    }

    public String getOperatorTimeZone() {
        return operatorTimeZone;
    }

    public void setOperatorTimeZone(String operatorTimeZone) {
        this.operatorTimeZone = operatorTimeZone;
    }


    public Long getOperatorUid() {
        return operatorUid;
    }

    public void setOperatorUid(Long operatorUid) {
        this.operatorUid = operatorUid;
    }

    public Long getCid() {
        return cid;
    }

    public void setCid(Long cid) {
        this.cid = cid;
    }

    public String getOperator() {
        return operator;
    }

    public void setOperator(String operator) {
        this.operator = operator;
    }
}
