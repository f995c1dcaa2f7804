/*
 * Prefixes topic names and consumer group ids with an environment name and a hyphen; when the
 * environment is null, empty or whitespace, names pass through unchanged.
 */
package com.drararix.commons.kafka.util;

import cn.hutool.core.util.CharsetUtil;

import java.util.Collection;
import java.util.Iterator;

import org.apache.commons.lang3.StringUtils;

public final class WrapUtil {

    /**
     * Example: env "dev" and topics [orders, users] give [dev-orders, dev-users], in the
     * collection's iteration order.
     */
    public static String[] wrapTopic(String env,Collection<String> topics){
        if(StringUtils.isNotBlank(env)){
            // Sized from size() before iterating, so the collection must not change during the
            // loop.
            String[] wrappedTopics = new String[topics.size()];
            Iterator<String> iterator = topics.iterator();
            int i = 0;
            while(iterator.hasNext()){
                String topic = iterator.next();
                wrappedTopics[i++] = env.concat("-").concat(topic);
            }
            return wrappedTopics;
        }else {
            // A blank env still yields a new array holding every topic unprefixed.
            return topics.stream().toArray(String[]::new);
        }
    }

    /**
     * With a non-blank env, a null groupId makes concat throw NullPointerException.
     */
    public static String wrapGroupId(String env,String groupId){
        if(StringUtils.isNotBlank(env)){
            return env.concat("-").concat(groupId);
        }else {
            return groupId;
        }
    }

    public static String wrapTopic(String env,String topic){
        if(StringUtils.isNotBlank(env)){
            return env.concat("-").concat(topic);
        }else {
            return topic;
        }
    }

    public static void main(String[] args) {
        System.out.println(new String("".getBytes(), CharsetUtil.CHARSET_UTF_8));
    }

}
