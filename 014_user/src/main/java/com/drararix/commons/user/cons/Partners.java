/*
 * Defines partner constants, each carrying a display description, the PartnersApp it runs on and
 * the PartnersGroup it belongs to. The static lookups match a string against constant names
 * through the cached `all` array. Group members are found by scanning every constant for the same
 * group. The dm group's member list is built once when the class initializes.
 */
package com.drararix.commons.user.cons;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

public enum Partners {

    //group  woqu
    woqu("喔趣", PartnersApp.wq, PartnersGroup.wq),
    ykq("云考勤", PartnersApp.zhy, PartnersGroup.wq),
    realand("真地", PartnersApp.zhy, PartnersGroup.wq),
    kuanbang("宽帮云", PartnersApp.zhy, PartnersGroup.wq),

    //group  qixin
    qixin("齐心", PartnersApp.qx, PartnersGroup.qx),

    //group wangyi
    yx("马上办", PartnersApp.qyyx, PartnersGroup.wy),
    qm("企业邮箱", PartnersApp.qyyx, PartnersGroup.wy),

    //group dm
    dm("点卯", PartnersApp.wa, PartnersGroup.dm),
    hs("浩顺", PartnersApp.hs, PartnersGroup.dm),
    witeasy("易通", PartnersApp.wa, PartnersGroup.dm),
    zoko("中控", PartnersApp.wa, PartnersGroup.dm),
    timmy("天美", PartnersApp.zhy, PartnersGroup.dm),

    //group pricloud
    pricloud("私有云", PartnersApp.pric, PartnersGroup.pric),

    //group sdk
    mengniu("蒙牛", PartnersApp.sdk, PartnersGroup.sdk),
    ;

    private String desc;
    private PartnersApp app;
    private PartnersGroup group;

    Partners(String desc, PartnersApp app, PartnersGroup group) {
        this.desc = desc;
        this.app = app;
        this.group = group;
    }

    /**
     * values() returns a fresh copy on each call, so the array is cached once for every lookup and
     * group scan. It must be declared before dmGroup: static fields initialize in textual order,
     * and sameGroup iterates this array.
     */
    private static final Partners[] all = values();

    /**
     * Built from dm's group, this holds dm, hs, witeasy, zoko and timmy in declaration order. The
     * wrapper stops callers of getDMGroup from changing it.
     */
    private static final List<Partners> dmGroup = Collections.unmodifiableList(dm.sameGroup());

    /**
     * The match is exact and case-sensitive. When nothing matches, the input comes back unchanged:
     * "qixin" yields its description, while "QIXIN" or null returns "QIXIN" or null.
     */
    public static String getDesc(String value) {
        for (Partners partners : all) {
            if (partners.name().equals(value)) {
                return partners.desc;
            }
        }
        return value;
    }

    /**
     * Returns null rather than throwing when no name matches, including for null or wrongly cased
     * input.
     */
    public static Partners getEnum(String value) {
        for (Partners partners : all) {
            if (partners.name().equals(value)) {
                return partners;
            }
        }
        return null;
    }

    /**
     * Unlike the other static checks, this one ignores case, so "MENGNIU" is accepted; null gives
     * false.
     */
    public static boolean isMengniu(String value) {
        return mengniu.getValue().equalsIgnoreCase(value);
    }

    /**
     * These static checks compare the exact constant name, so case must match and null gives
     * false.
     */
    public static boolean isWoqu(String value) {
        return woqu.name().equals(value);
    }

    public static boolean isReland(String value) {
        return realand.name().equals(value);
    }

    public static boolean isKuanbang(String value) {
        return kuanbang.name().equals(value);
    }

    public static boolean isYkq(String value) {
        return ykq.name().equals(value);
    }

    public static boolean isYx(String value) {
        return yx.name().equals(value);
    }

    public static boolean isQm(String value) {
        return qm.name().equals(value);
    }

    public static boolean isDm(String value) {
        return dm.name().equals(value);
    }

    public static boolean isHs(String value) {
        return hs.name().equals(value);
    }

    public static boolean isQixin(String value) {
        return qixin.name().equals(value);
    }


    public static boolean isWiteasy(String value) {
        return witeasy.name().equals(value);
    }

    public static boolean isZoko(String value) {
        return zoko.name().equals(value);
    }

    public static boolean isTimmy(String value) {
        return timmy.name().equals(value);
    }

    /**
     * Returns the same identifier as getName, not the description.
     */
    public String getValue() {
        return this.name();
    }

    public boolean isWoqu() {
        return this == woqu;
    }

    public boolean isYkq() {
        return this == ykq;
    }

    public boolean isRealand() {
        return this == realand;
    }

    public boolean isKuanbang() {
        return this == kuanbang;
    }

    public boolean isYx() {
        return this == yx;
    }

    public boolean isWiteasy() {
        return this == witeasy;
    }

    public boolean isQm() {
        return this == qm;
    }

    public boolean isDm() {
        return this == dm;
    }

    public boolean isHs() {
        return this == hs;
    }

    public boolean isQiXin(){
        return this == qixin;
    }

    public boolean isZoko(){
        return this == zoko;
    }

    public boolean isTimmy(){
        return this == timmy;
    }

    public boolean isPrivateCloud(){
        return this == pricloud;
    }


    public String getName() {
        return this.name();
    }

    public String getDesc() {
        return desc;
    }

    public PartnersApp getApp() {
        return app;
    }

    public PartnersGroup getGroup() {
        return group;
    }

    /**
     * Builds a new mutable list on each call, with this constant included, in declaration order.
     * For example, woqu yields woqu, ykq, realand and kuanbang.
     */
    public List<Partners> sameGroup() {
        List<Partners> list = new ArrayList<>();
        for (Partners p : all) {
            if (p.group == this.getGroup()) {
                list.add(p);
            }
        }
        return list;
    }


    /**
     * Returns the app list configured on the group, not the apps collected from its members.
     */
    public List<PartnersApp> sameGroupApp() {
        return getGroup().getApps();
    }

    /**
     * Returns the shared list precomputed at class initialization rather than rescanning.
     */
    public static List<Partners> getDMGroup() {
        return dmGroup;
    }
}
