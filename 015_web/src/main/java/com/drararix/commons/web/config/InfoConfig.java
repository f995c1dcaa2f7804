/*
 * Holds a service name and a tags string, set through the constructor or the setters;
 * InfoController reads both into its /info response.
 */
package com.drararix.commons.web.config;

public class InfoConfig {
    private String serviceName;
    private String tags;

    public void setServiceName(String serviceName) {
        this.serviceName = serviceName;
    }

    public void setTags(String tags) {
        this.tags = tags;
    }

    public String getServiceName() {
        return serviceName;
    }

    public String getTags() {
        return tags;
    }

    @Override
    public String toString() {
        return "InfoConfig(serviceName=" + this.getServiceName() + ", tags=" + this.getTags() + ")";
    }

    /**
     * Both values are stored as given, with no null or blank checks.
     */
    public InfoConfig(String serviceName, String tags) {
        this.serviceName = serviceName;
        this.tags = tags;
    }
}
