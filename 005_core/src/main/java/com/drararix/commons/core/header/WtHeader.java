/*
 * Carries a request's caller context (an AbstractBase) and an optional trace id, and renders that
 * context as a compact key=value string. Instances come from the constructors or from the fluent
 * Builder reached through header(...). The builder writes cid, uid, eid, language and timezone
 * straight into the AbstractBase it holds, creating a BaseInfo when none is given. build() then
 * hands that same reference and the trace id to a new WtHeader, so builder setters also change the
 * caller's own object.
 */
package com.drararix.commons.core.header;

import com.drararix.commons.core.base.AbstractBase;

import java.util.Objects;
import java.util.Optional;

import org.apache.commons.lang3.StringUtils;

public class WtHeader {

    /**
     * Null only after the no-arg constructor or a constructor given null; builder-made headers
     * always have one.
     */
    private AbstractBase abstractBase;

    private String traceId;

    public WtHeader() {
    }


    public WtHeader(AbstractBase abstractBase) {
        this.abstractBase = abstractBase;
    }

    public WtHeader(AbstractBase abstractBase, String traceId) {
        this.abstractBase = abstractBase;
        this.traceId = traceId;
    }

    public AbstractBase getAbstractBase() {
        return abstractBase;
    }

    /**
     * Empty unless the trace id was set through the two-arg constructor, setTraceId or
     * Builder.traceId.
     */
    public Optional<String> getTraceId() {
        return Optional.ofNullable(traceId);
    }

    public void setTraceId(String traceId) {
        this.traceId = traceId;
    }

    /**
     * Joins "key=value" pairs with ';', skipping null numbers and blank strings. For example, cid
     * 5 and uid 7 give "cid=5;uid=7". Returns empty when nothing is set, also when abstractBase is
     * null (the no-arg constructor leaves it null).
     */
    public Optional<String> getInfo() {
        if (Objects.isNull(abstractBase)) {
            return Optional.empty();
        }
        StringBuilder sb = new StringBuilder();
        if (Objects.nonNull(abstractBase.getCid())) {
            sb.append("cid=").append(abstractBase.getCid());
            sb.append(";");
        }

        if (Objects.nonNull(abstractBase.getOperatorUid())) {
            sb.append("uid=").append(abstractBase.getOperatorUid());
            sb.append(";");
        }
        if (Objects.nonNull(abstractBase.getOperatorEid())) {
            sb.append("eid=").append(abstractBase.getOperatorEid());
            sb.append(";");
        }
        // Language and time zone are skipped when blank, so "" or "  " are left out, while cid,
        // uid and eid are skipped only when null, so 0 is still printed.
        if (StringUtils.isNotBlank(abstractBase.getOperatorLanguage())) {
            sb.append("language=").append(abstractBase.getOperatorLanguage());
            sb.append(";");
        }
        if (StringUtils.isNotBlank(abstractBase.getOperatorTimeZone())) {
            sb.append("timeZone=").append(abstractBase.getOperatorTimeZone());
            sb.append(";");
        }
        // Every pair ends with ';', so the last character is always that separator; deleting it
        // turns "cid=5;uid=7;" into the returned "cid=5;uid=7".
        if (sb.length() > 0) {
            sb = sb.deleteCharAt(sb.length() - 1);
            return Optional.of(sb.toString());
        }
        return Optional.empty();
    }

    /**
     * ---------------------------builder------------------------------------
     */

    private WtHeader(Builder builder) {
        // Shares the builder's object by reference, so later calls on the same builder still
        // change this header's context.
        this.traceId = builder.traceId;
        this.abstractBase = builder.abstractBase;
    }

    /**
     * The builder's setters modify the passed object itself; passing null gives a fresh BaseInfo
     * instead.
     */
    public static Builder header(AbstractBase abstractBase) {
        return new Builder(abstractBase);
    }

    /**
     * Same as header(null): the builder starts from an empty BaseInfo.
     */
    public static Builder header() {
        return new Builder(null);
    }

    public static final class Builder {

        private String traceId;

        private AbstractBase abstractBase;


        Builder(AbstractBase abstractBase) {
            // Replacing null here keeps every setter below from failing with a
            // NullPointerException.
            if (Objects.isNull(abstractBase)) {
                abstractBase = new BaseInfo();
            }
            this.abstractBase = abstractBase;
        }

        public Builder traceId(String traceId) {
            this.traceId = traceId;
            return this;
        }

        public Builder cid(Long cid) {
            this.abstractBase.setCid(cid);
            return this;
        }


        public Builder uid(Long uid) {
            this.abstractBase.setOperatorUid(uid);
            return this;
        }

        public Builder eid(Integer eid) {
            this.abstractBase.setOperatorEid(eid);
            return this;
        }

        public Builder language(String language) {
            this.abstractBase.setOperatorLanguage(language);
            return this;
        }

        public Builder timezone(String timezone) {
            this.abstractBase.setOperatorTimeZone(timezone);
            return this;
        }

        public WtHeader build() {
            return new WtHeader(this);
        }

    }


    /**
     * Empty concrete subclass, so the builder can create an AbstractBase when none is given.
     */
    public static class BaseInfo extends AbstractBase {

    }


}
