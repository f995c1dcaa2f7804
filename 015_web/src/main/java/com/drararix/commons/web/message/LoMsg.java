/*
 * A package-private serializable holder for a 100-slot short array and a map from integer codes to
 * message text; the setters replace either structure whole.
 */
package com.drararix.commons.web.message;

import java.io.Serializable;
import java.util.Arrays;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

class LoMsg implements Serializable{

    short[] shorts = new short[100];
    /**
     * ConcurrentHashMap rejects nulls, so put throws NullPointerException on a null code or
     * message.
     */
    Map<Integer,String> data = new ConcurrentHashMap<>();

    void put(Integer shortNum, String msg){
        data.put(shortNum,msg);
    }

    short[] getShorts() {
        return shorts;
    }

    void setShorts(short[] shorts) {
        this.shorts = shorts;
    }

    Map<Integer, String> getData() {
        return data;
    }

    void setData(Map<Integer, String> data) {
        this.data = data;
    }

    @Override
    public String toString() {
        return "LoMsg{" +
                "shorts=" + Arrays.toString(shorts) +
                ", data=" + data +
                '}';
    }
}
