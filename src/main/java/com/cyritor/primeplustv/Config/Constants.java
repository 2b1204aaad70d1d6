package com.cyritor.primeplustv.Config;

public class Constants {
    /** Name of the server the screens are connected to; every favourite key starts with it. */
    public static String connectedServerName = "";
    /** Status of the last profile request: 0 active, 1 expired or blocked, 2 login needed, -1 failed. */
    public static int stalkerProtocolStatus = 0;
}
