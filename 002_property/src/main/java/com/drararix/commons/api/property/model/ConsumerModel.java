/*
 * A serializable holder for a generic map of properties, handed to a consumer as one object.
 */
package com.drararix.commons.api.property.model;

import java.io.Serializable;
import java.util.Map;

/**
 * The properties handed to an IPropertyConsume.
 */
public class ConsumerModel<K, V> implements Serializable {

    private static final long serialVersionUID = 1L;

    /**
     * No copy is made: the map passed in is the map returned.
     */
    private Map<K, V> properties;

    public Map<K, V> getProperties() {
        return properties;
    }

    public void setProperties(Map<K, V> properties) {
        this.properties = properties;
    }
}
