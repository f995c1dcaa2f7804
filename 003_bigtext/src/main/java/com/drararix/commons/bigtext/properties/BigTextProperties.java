/*
 * Holds settings bound from the commons.bigtext prefix; Lombok's @Data generates the setters
 * Spring uses to fill them.
 */
package com.drararix.commons.bigtext.properties;

import java.util.List;
import java.util.Map;

import lombok.Data;
import org.springframework.boot.context.properties.ConfigurationProperties;

@ConfigurationProperties(prefix = "commons.bigtext")
@Data
public class BigTextProperties {

    /**
     * Bound from commons.bigtext.cataloglist; each map key holds its own list of AppInfo entries.
     */
    private Map<String,List<AppInfo>> cataloglist;

}
