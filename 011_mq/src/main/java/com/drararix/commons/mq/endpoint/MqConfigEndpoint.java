/*
 * Actuator write endpoint "mqconfig" that changes the shared MqConfig bean while the application
 * runs. The selector picks the action ("clear", "put" or "limit") and data carries its
 * comma-separated arguments. Any other selector changes nothing.
 */
package com.drararix.commons.mq.endpoint;

import com.drararix.commons.mq.configuration.MqConfig;

import java.util.Set;

import org.apache.commons.lang3.StringUtils;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.boot.actuate.endpoint.annotation.Endpoint;
import org.springframework.boot.actuate.endpoint.annotation.Selector;
import org.springframework.boot.actuate.endpoint.annotation.WriteOperation;
import org.springframework.util.Assert;

@Endpoint(id = "mqconfig")
public class MqConfigEndpoint {

    @Autowired
    private MqConfig mqConfig;

    @WriteOperation
    public void config(@Selector String name, String data) {
        Assert.notNull(name, "Name must not be null");
        if (name.equals("clear")) {
            mqConfig.getRecordDBTopics().clear();
        } else if (name.equals("put")) {
            Set<String> sets = mqConfig.getRecordDBTopics();
            // Each comma-separated topic is trimmed and then added. Because the target is a Set,
            // repeats collapse: data "a, b,a" adds only "a" and "b".
            for (String s : StringUtils.split(data, ",")) {
                s = StringUtils.trim(s);
                sets.add(s);
            }
            mqConfig.setRecordDBTopics(sets);
        } else if (name.equals("limit")) {
                // The first value switches limiting. "on,50" sets the flag to 1 and the consume
                // QPS to 50.0. "off" sets the flag to 0 and the QPS to 102400.0. Any other first
                // value leaves both settings unchanged.
                String[] vals = data.split(",");
                if ("on".equals(vals[0])) {
                    mqConfig.setIsRateLimited(1);
                    mqConfig.setConsumeQps(Double.parseDouble(vals[1]));
                } else if ("off".equals(vals[0])) {
                    mqConfig.setIsRateLimited(0);
                    mqConfig.setConsumeQps(102400.0);
                }

        }
    }
}
