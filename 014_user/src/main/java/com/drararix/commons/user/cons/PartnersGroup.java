/*
 * Groups partner apps under a display description. The constructor turns each constant's app array
 * into a list that getApps hands out directly. Partners links each of its constants to one group
 * and reads that group's apps through sameGroupApp.
 */
package com.drararix.commons.user.cons;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

public enum PartnersGroup {

    wq("喔趣&智慧云&真地&宽邦",new PartnersApp[]{
            PartnersApp.wq,PartnersApp.zhy
    }),
    wy("网易邮箱&马上办",new PartnersApp[]{
            PartnersApp.qyyx
    }),

    dm("点卯(我爱考勤)&浩顺",new PartnersApp[]{
            PartnersApp.wa,PartnersApp.hs
    }),
    qx("齐心",new PartnersApp[]{
            PartnersApp.qx
    }),

    pric("私有云",new PartnersApp[]{
            PartnersApp.pric
    }),

    sdk("sdk",new PartnersApp[]{
            PartnersApp.sdk
    }),
    ;

    private String desc;
    private List<PartnersApp> apps;

    PartnersGroup(String desc, PartnersApp[] apps) {
        this.desc = desc;
        this.apps = toList(apps);
    }

    /**
     * The array is copied into an unmodifiable list, so callers of getApps cannot alter a group's
     * apps. A null or empty array yields the shared empty list.
     */
    private List<PartnersApp> toList(PartnersApp[] pas) {
        if (pas == null || pas.length == 0) {
            return Collections.emptyList();
        }
        List<PartnersApp> list = new ArrayList<>();
        for (PartnersApp p : pas) {
            list.add(p);
        }
        return Collections.unmodifiableList(list);
    }

    public String getValue() {
        return this.name();
    }

    public String getDesc() {
        return desc;
    }

    public List<PartnersApp> getApps() {
        return apps;
    }
}
