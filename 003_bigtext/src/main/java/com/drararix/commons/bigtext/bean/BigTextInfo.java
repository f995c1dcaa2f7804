package com.drararix.commons.bigtext.bean;

import java.util.Date;

import lombok.Data;
import org.zxp.esclientrhl.annotation.ESID;

/**
 * One stored text: the document BigTextClient keeps per id. content holds the Kryo+LZ4+Base64 form.
 */
@Data
public class BigTextInfo {

    @ESID
    private String esid;
    private String content;
    private String bizCatalog;
    private String bizType;
    private Date createTime;
    private Date updateTime;
}
