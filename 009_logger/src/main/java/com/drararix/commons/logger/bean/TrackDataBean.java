package com.drararix.commons.logger.bean;

import com.fasterxml.jackson.annotation.JsonIgnoreProperties;

import java.util.List;
import java.util.Map;

import lombok.Data;

/**
 * Reply of logging.trackRemoteUrl: status 0 means success; each data entry's "url" is a tracked
 * URI or "Class#method".
 */
@Data
@JsonIgnoreProperties(ignoreUnknown = true)
public class TrackDataBean {

    private Integer status;

    private List<Map<String, String>> data;
}
