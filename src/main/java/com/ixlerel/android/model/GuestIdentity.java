/*
 * Plain data holder of public strings for application, device, environment, platform, name and
 * locale.
 */
package com.ixlerel.android.model;

public class GuestIdentity {

    public String application_id;
    public String device_unique_identifier;
    public String environment;
    public String platform;
    public String name;
    public String locale;

}
