/*
 * Immutable connection details for one portal, built from the main screen's fields.
 */
package com.cyritor.primeplustv.Models;

/** The portal entered on the main screen, with its optional login. */
public class Server {
    private final String host;
    private final String mac;
    private final String username;
    private final String password;

    public Server(String host, String mac, String username, String password) {
        this.host = host;
        this.mac = mac;
        this.username = username;
        this.password = password;
    }

    public String getHost() {
        return host;
    }

    public String getMac() {
        return mac;
    }

    public String getUsername() {
        return username;
    }

    public String getPassword() {
        return password;
    }

    public boolean isCredetialUsed() {
        // Only the username decides whether a login is used; a username with an empty password
        // still counts.
        return username != null && !username.isEmpty();
    }
}
