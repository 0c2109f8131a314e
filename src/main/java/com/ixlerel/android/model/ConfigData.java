package com.ixlerel.android.model;

/**
 * The configuration a game hands to configure(json). Field names are the JSON keys Gson reads.
 */
public class ConfigData {

    /**
     * When true, the configured URL comes from testUrl rather than serviceUrl.
     */
    public boolean testMode;
    public String testUrl;
    public String serviceUrl;
    public String environment;
    public String deviceUniqueIdentifier;

    public String getServiceUrl() {
        return serviceUrl;
    }
}
