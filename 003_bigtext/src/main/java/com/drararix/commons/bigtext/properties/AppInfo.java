package com.drararix.commons.bigtext.properties;

import lombok.Data;

/**
 * One entry of commons.bigtext.cataloglist.&lt;catalog&gt;[i]: a bizType and the index its texts go to.
 * bizCatalog is filled by BigTextClient from the catalog key.
 */
@Data
public class AppInfo {

    private String bizType;
    private String index;
    private String bizCatalog;
}
