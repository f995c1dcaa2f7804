/*
 * Lombok-generated data holder pairing a key list with nested string maps.
 */
package com.drararix.commons.web.bean;

import java.util.List;
import java.util.Map;

import lombok.Data;

@Data
public class I18nBean {
    private List<String> keys;
    private Map<String, Map<String, String>> maps;
}
