package com.cyritor.primeplustv.Models;

import org.json.JSONArray;
import org.json.JSONObject;

import java.io.Serializable;
import java.util.HashMap;
import java.util.Map;
import java.util.Vector;

/**
 * A live channel as the portal lists it. Channels are kept by id, so a channel listed in "All",
 * in its genre and in Favourites is one object and shares its cached short EPG.
 */
public class Channel implements Serializable {
    private static final Map<Integer, Channel> known = new HashMap<>();

    private int id;
    private int linkId;
    private String name;
    private String number;
    private String cmd;
    private String logo;
    private String archive;
    private boolean tmpLink;
    private boolean censored;
    /** The last short EPG fetched for this channel. */
    public transient ChannelEPG epg;

    /** Reads a channel of the portal's answer: {"id":"7","name":..,"cmds":[{"id":"7"}],..}. */
    public static Channel fromJson(JSONObject o) {
        int id = o.optInt("id");
        Channel ch;
        synchronized (known) {
            ch = known.get(id);
            if (ch == null) {
                ch = new Channel();
                known.put(id, ch);
            }
        }
        ch.id = id;
        ch.name = o.optString("name");
        ch.number = o.optString("number");
        ch.cmd = o.optString("cmd");
        ch.logo = o.optString("logo");
        ch.archive = o.optString("tv_archive", "0");
        ch.tmpLink = o.optInt("use_http_tmp_link") == 1;
        ch.censored = o.optInt("censored") == 1;
        JSONArray cmds = o.optJSONArray("cmds");
        ch.linkId = cmds != null && cmds.length() > 0 ? cmds.optJSONObject(0).optInt("id") : 0;
        return ch;
    }

    public static Vector<Channel> listFromJson(JSONArray data) {
        Vector<Channel> channels = new Vector<>();
        for (int i = 0; data != null && i < data.length(); i++) {
            channels.add(fromJson(data.optJSONObject(i)));
        }
        return channels;
    }

    /** Forgets the channels read so far. */
    public static void clear() {
        synchronized (known) {
            known.clear();
        }
    }

    public int channelId() {
        return id;
    }

    public String channelName() {
        return name;
    }

    public String channelNumber() {
        return number;
    }

    public String number() {
        return number;
    }

    public String streamUrl() {
        return cmd;
    }

    public boolean useTmpLink() {
        return tmpLink;
    }

    public String logoUrl() {
        return logo;
    }

    public boolean isCensored() {
        return censored;
    }

    public String getArchive() {
        return archive;
    }

    public int getChannelLinkId() {
        return linkId;
    }
}
