package com.ixlerel.android.model;

/**
 * Who signs in, sent Base64-encoded as "state" beside an id_token. Field names are the JSON keys
 * Gson writes.
 */
public class State {

    /**
     * Gson writes the constant's name, e.g. "DEV" or "LC", as the tests read back.
     */
    public enum EnvironmentType { DEV, LIVE }

    public enum PlatformType { LC, GG, FB }

    public String application_id;
    public String device_unique_identifier;
    public EnvironmentType environment;
    public PlatformType platform;

}
