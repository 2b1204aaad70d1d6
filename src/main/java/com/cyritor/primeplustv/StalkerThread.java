package com.cyritor.primeplustv;

import com.cyritor.primeplustv.Models.Server;

/** The server the screens talk to, and the portal token of this session. */
public class StalkerThread {
    private static volatile Server activeServer;
    private static volatile String auth;

    /** Makes server the active one; its first request fetches a new token. */
    public static void setActiveServer(Server server) {
        activeServer = server;
        auth = null;
    }

    public static Server getActiveServer() {
        return activeServer;
    }

    public static String getMac() {
        return activeServer.getMac();
    }

    public static String getHost() {
        return activeServer.getHost();
    }

    public static String getAuth() {
        return auth;
    }

    public static void setAuth(String token) {
        auth = token;
    }
}
