/*
 * Keeps a per-thread list of transaction context maps. set appends one and creates the list on
 * first use, get returns the list or null when nothing was added, and remove discards it.
 */
package com.drararix.commons.mq.aop;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;

public class AopTxMessageThreadContext {
    private final static ThreadLocal<List<Map>> threadLocal = new ThreadLocal<>();

    public static void set(Map transactionContext) {
        if (threadLocal.get() == null) {
            threadLocal.set(new ArrayList<>());
        }
        threadLocal.get().add(transactionContext);
    }
    public static List<Map> get() {
        return threadLocal.get();
    }
    public static void remove() {
        threadLocal.remove();
    }

}
