/*
 * Plain data holder with a status string, a reason, nested client app details with major, minor
 * and build update flags, and server connection details; it has no behavior.
 */
package com.ixlerel.android.model;

public class ServerStatus {

    public String status;
    public String reason;
    public Client client;
    public Server server;

    class Client {
        public String app_name;
        public String apple_id;
        public String bundle_id;
        public String version;
        public boolean major_update;
        public boolean minor_update;
        public boolean build_update;
    }

    class Server {
        public boolean service_connect;
        public String service_url;
        public String server_ip;
        public String protocol;
        public String port;
    }
}
