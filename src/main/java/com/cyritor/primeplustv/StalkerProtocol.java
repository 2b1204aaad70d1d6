package com.cyritor.primeplustv;

import android.content.Context;

import com.cyritor.primeplustv.Config.Constants;
import com.cyritor.primeplustv.Models.Category;
import com.cyritor.primeplustv.Models.Channel;
import com.cyritor.primeplustv.Models.ChannelEPG;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStreamReader;
import java.net.HttpURLConnection;
import java.net.URL;
import java.net.URLEncoder;
import java.util.Vector;

/**
 * Client of the IPTV middleware portal. Every call is a GET of
 * {@code <portal>/server/load.php?type=..&action=..&JsHttpRequest=1-xml}, answered with JSON that
 * holds its payload under "js".
 */
public class StalkerProtocol {
    static final String USER_AGENT = "Mozilla/5.0 (QtEmbedded; U; Linux; C) AppleWebKit/533.3 (KHTML, like Gecko) MAG200 stbapp ver: 4 rev: 874 Mobile Safari/533.3";
    static final String X_USER_AGENT = "Model: MAG250; Link: Ethernet";
    /** lastError after a failed connection, an unreadable answer or a refused login. */
    static final int ERROR_FAILED = -1;

    private static volatile int lastError;
    private static volatile String parentPassword = "";

    /** 0 after a request that succeeded; else the HTTP status (403: unknown token) or another nonzero value. */
    public static int getLastError() {
        return lastError;
    }

    /** The parental PIN of the last profile read. */
    public static String getParentPassword() {
        return parentPassword;
    }

    /** Returns the answer's "js" payload, or null after a failure that lastError records. */
    private static Object request(String mac, String host, String auth, String query) {
        try {
            URL url = new URL(host.replaceAll("/+$", "") + "/server/load.php?" + query + "&JsHttpRequest=1-xml");
            HttpURLConnection connection = (HttpURLConnection) url.openConnection();
            connection.setConnectTimeout(10000);
            connection.setReadTimeout(15000);
            connection.setRequestProperty("Cookie", "mac=" + mac + "; stb_lang=en; timezone=UTC");
            connection.setRequestProperty("User-Agent", USER_AGENT);
            connection.setRequestProperty("X-User-Agent", X_USER_AGENT);
            if (auth != null) {
                connection.setRequestProperty("Authorization", "Bearer " + auth);
            }
            try {
                int status = connection.getResponseCode();
                if (status != HttpURLConnection.HTTP_OK) {
                    lastError = status;
                    return null;
                }
                StringBuilder body = new StringBuilder();
                BufferedReader reader = new BufferedReader(new InputStreamReader(connection.getInputStream(), "UTF-8"));
                for (String line; (line = reader.readLine()) != null; ) {
                    body.append(line).append('\n');
                }
                Object js = new JSONObject(body.toString()).get("js");
                lastError = 0;
                return js;
            } finally {
                connection.disconnect();
            }
        } catch (IOException | JSONException e) {
            lastError = ERROR_FAILED;
            return null;
        }
    }

    private static String enc(String value) {
        try {
            return URLEncoder.encode(value, "UTF-8");
        } catch (IOException e) {
            throw new IllegalStateException(e);
        }
    }

    /** Opens a session; returns its token, or null. */
    public static String getBearer(String mac, String host) {
        Object js = request(mac, host, null, "type=stb&action=handshake");
        return js instanceof JSONObject ? ((JSONObject) js).optString("token", null) : null;
    }

    /**
     * Reads the profile and returns its status, also kept in Constants.stalkerProtocolStatus:
     * 0 active, 1 expired or blocked, 2 login needed, -1 when it could not be read.
     */
    public static int getProfiles(String mac, String host, String auth, Context context) {
        Object js = request(mac, host, auth, "type=stb&action=get_profile");
        int status = ERROR_FAILED;
        if (js instanceof JSONObject) {
            status = ((JSONObject) js).optInt("status", ERROR_FAILED);
            parentPassword = ((JSONObject) js).optString("parent_password", "");
        }
        Constants.stalkerProtocolStatus = status;
        if (status != 0 && lastError == 0) {
            lastError = status;
        }
        return status;
    }

    public static boolean doAuth(String mac, String host, String auth, String login, String password) {
        Object js = request(mac, host, auth, "type=stb&action=do_auth&login=" + enc(login) + "&password=" + enc(password));
        boolean success = Boolean.TRUE.equals(js);
        if (!success && lastError == 0) {
            lastError = ERROR_FAILED;
        }
        return success;
    }

    public static Vector<Category> getGenres(String mac, String host, String auth) {
        Vector<Category> genres = new Vector<>();
        Object js = request(mac, host, auth, "type=itv&action=get_genres");
        for (int i = 0; js instanceof JSONArray && i < ((JSONArray) js).length(); i++) {
            genres.add(Category.fromJson(((JSONArray) js).optJSONObject(i)));
        }
        return genres;
    }

    /**
     * Fetches the pages start to end (exclusive, 0-based) of cat's channels and returns them. Each
     * page also sets cat's totals and is appended to cat's channels when it follows the pages
     * loaded there, so a channel's position in them is page * page size + row.
     */
    public static Vector<Channel> getChannelsOfCat(String mac, String host, String auth, Category cat, int start, int end) {
        Vector<Channel> channels = new Vector<>();
        for (int page = start; page < end; page++) {
            Object js = request(mac, host, auth, "type=itv&action=get_ordered_list&genre=" + enc(cat.getId()) + "&p=" + (page + 1));
            if (!(js instanceof JSONObject)) {
                break;
            }
            Vector<Channel> pageChannels = Channel.listFromJson(((JSONObject) js).optJSONArray("data"));
            cat.setTotals(((JSONObject) js).optInt("total_items"), ((JSONObject) js).optInt("max_page_items"));
            if (cat.getChannels().size() == page * cat.getMaxPageItems()) {
                cat.getChannels().addAll(pageChannels);
            }
            channels.addAll(pageChannels);
        }
        return channels;
    }

    /** Asks for a temporary link to cmd; returns its address ("ffmpeg http://x" gives "http://x"), or "". */
    public static String createTmpUrl(String mac, String host, String auth, String cmd) {
        Object js = request(mac, host, auth, "type=itv&action=create_link&cmd=" + enc(cmd));
        String link = js instanceof JSONObject ? ((JSONObject) js).optString("cmd") : "";
        return link.substring(link.indexOf(' ') + 1);
    }

    /** Returns the channel's next programmes, or null on failure. */
    public static ChannelEPG getShortEpg(String mac, String host, String auth, String chId) {
        Object js = request(mac, host, auth, "type=itv&action=get_short_epg&ch_id=" + enc(chId));
        return js instanceof JSONArray ? ChannelEPG.fromJson((JSONArray) js) : null;
    }

    public static Vector<Channel> getAllFavChannels(String mac, String host, String auth) {
        Object js = request(mac, host, auth, "type=itv&action=get_all_fav_channels");
        return Channel.listFromJson(js instanceof JSONObject ? ((JSONObject) js).optJSONArray("data") : null);
    }

    /** Replaces the portal's favourites with ids, a comma-separated list of channel ids. */
    public static void sendFavChannels(String mac, String host, String auth, String ids) {
        request(mac, host, auth, "type=itv&action=set_fav&fav_ch=" + enc(ids));
    }

    public static void setTvPlayLog(String mac, String host, String auth, int chId, int linkId) {
        request(mac, host, auth, "type=stb&action=log&real_action=play&content_id=" + chId + "&param=" + linkId);
    }

    public static void setTvStopLog(String mac, String host, String auth) {
        request(mac, host, auth, "type=stb&action=log&real_action=stop");
    }
}
