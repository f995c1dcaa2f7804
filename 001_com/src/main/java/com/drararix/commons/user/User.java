/*
 * Contract for a serializable user context: numeric ids, language, time zone, operator and name
 * with setters, plus read-only current company and employee ids and a login flag.
 */
package com.drararix.commons.user;

import java.io.Serializable;

public interface User extends Serializable {

    public Long getCid();

    public void setCid(Long cid);

    public Integer getEid();

    public void setEid(Integer eid);

    public Long getUid();

    public void setUid(Long uid);

    public String getLanguage();

    public void setLanguage(String language);

    public String getTimeZone();

    public void setTimeZone(String timeZone);

    public String getOperator();

    public void setOperator(String operator);

    public void setName(String name);

    public String getName();

    /**
     * Unlike cid and eid, the current company and employee ids have no setters here.
     */
    public Long getCurrentCommpanyId();

    public Integer getCurrentEmpId();

    public boolean isLogin();
}
