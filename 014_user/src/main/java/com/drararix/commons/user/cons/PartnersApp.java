/*
 * Enumerates the apps that partners run on, each with a display name. getName returns that stored
 * display name, whereas getValue returns the constant identifier. The boolean methods are identity
 * checks against single constants.
 */
package com.drararix.commons.user.cons;

public enum PartnersApp {
    //喔趣考勤
    wq("喔趣考勤"),
    //智慧云考勤
    zhy("智慧云考勤"),
    //我爱考勤升级版
    wa("我爱考勤升级版"),
    //浩顺云考勤
    hs("浩顺云考勤"),
    //齐心云考勤
    qx("齐心云考勤"),
    //马上办
    qyyx("马上办"),
    //移动云办公
    pric("移动云办公"),
    //sdk
    sdk("sdk"),
    ;

    private String name;

    PartnersApp(String name) {
        this.name = name;
    }

    /**
     * This differs from Partners.getName, which returns the identifier rather than a description.
     */
    public String getName() {
        return name;
    }

    public String getValue() {
        return this.name();
    }

    public boolean isWq() {
        return this == wq;
    }

    public boolean isZhy() {
        return this == zhy;
    }

    public boolean isWa() {
        return this == wa;
    }

    public boolean isHs() {
        return this == hs;
    }

    public boolean isQx() {
        return this == qx;
    }

    public boolean isQyyx() {
        return this==qyyx;
    }
}
