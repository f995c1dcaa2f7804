/*
 * Keeps one AoneWebUser per thread, holding a signed-in identity and a last-access time. The
 * holder is an InheritableThreadLocal whose initial value is an empty instance, so
 * getCurrentAoneUser never returns null. init clears that instance in place and stamps the time,
 * and isLogin stays false until a bid is set.
 */
package com.drararix.commons.user;

import lombok.Getter;
import lombok.Setter;
import lombok.ToString;
import org.apache.commons.lang3.StringUtils;

@Getter
@Setter
@ToString
public class AoneWebUser {

    private Long cid;
    private String bid;
    private String name;
    private String email;
    private String phone;
    private String parentBid;
    private String teamBid;
    /**
     * 上次访问时间
     */
    private long lastAccessTime;

    /**
     * Threads started from a thread that already has a user begin with the parent's value, which
     * by default is the same object.
     */
    private static final ThreadLocal<AoneWebUser> AONE_USER_HOLDER = new InheritableThreadLocal<AoneWebUser>() {

        @Override
        protected AoneWebUser initialValue() {
            return new AoneWebUser();
        }

    };

    public static AoneWebUser getCurrentAoneUser() {
        return AONE_USER_HOLDER.get();
    }

    /**
     * A null argument is ignored, which keeps the non-null guarantee of getCurrentAoneUser.
     */
    public static void setCurrentAoneUser(AoneWebUser aoneWebUser) {
        if (aoneWebUser != null) {
            AONE_USER_HOLDER.set(aoneWebUser);
        }
    }

    public boolean isLogin() {
        return StringUtils.isNotBlank(bid);
    }

    /**
     * Fields are reset on the existing instance rather than by storing a new one, so any thread
     * still holding the same object sees the cleared fields too.
     */
    public static void init() {
        AoneWebUser aoneWebUser = AoneWebUser.getCurrentAoneUser();
        aoneWebUser.setCid(null);
        aoneWebUser.setBid(null);
        aoneWebUser.setName(null);
        aoneWebUser.setEmail(null);
        aoneWebUser.setPhone(null);
        aoneWebUser.setParentBid(null);
        aoneWebUser.setTeamBid(null);
        aoneWebUser.setLastAccessTime(System.currentTimeMillis());
    }

}
