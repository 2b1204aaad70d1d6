/*
 * Stand-in for the IPTV middleware portal, a server that can't be had here. It answers the
 * requests of StalkerProtocol (GET /server/load.php?type=..&action=..) on 127.0.0.1 from a data
 * file (portal-data.json beside this file): accounts by MAC with their status, login and parental
 * PIN; genres; channels; programmes. It issues a token per handshake and answers 403 to a token it
 * did not issue; an account with status 2 stays at 2 until a login with its login and password
 * succeeds, and one that is not active gets no lists. Lists come in pages of 14, favourites are
 * kept per MAC, each create_link makes a new link, and every request is kept in requests.
 */
package portal;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import java.io.IOException;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.atomic.AtomicInteger;

public class PortalServer {
    static final int PAGE_SIZE = 14;

    /** The query of every request, in the order they came. */
    public final List<String> requests = Collections.synchronizedList(new ArrayList<String>());
    /**
     * The parsed data file, only read after the constructor; answers come from its accounts,
     * genres, channels and programmes.
     */
    private final JSONObject data;
    private final HttpServer server;
    /** The MAC and login state of each token issued. */
    private final Map<String, Session> sessions = new ConcurrentHashMap<>();
    /**
     * Keyed by the MAC of the session, so all tokens from one MAC share one list, and set_fav
     * replaces it whole.
     */
    private final Map<String, List<String>> favourites = new ConcurrentHashMap<>();
    /**
     * Counts create_link matches over the server's life, so each link carries a play_token no
     * earlier link had.
     */
    private final AtomicInteger links = new AtomicInteger();

    /**
     * The MAC is taken from the Cookie at handshake and never changes; loggedIn is volatile so a
     * write made while handling one request is seen by whichever thread handles the next.
     */
    private static class Session {
        final String mac;
        volatile boolean loggedIn;

        Session(String mac) {
            this.mac = mac;
        }
    }

    /**
     * The whole file is read as UTF-8 before binding; the server listens only on loopback, port 0
     * picks a free port that getPort reports, and a JSONException is wrapped because the handler
     * may throw only IOException.
     */
    public PortalServer(int port, String dataFile) throws IOException, JSONException {
        data = new JSONObject(new String(Files.readAllBytes(Paths.get(dataFile)), StandardCharsets.UTF_8));
        server = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), port), 0);
        server.createContext("/server/load.php", exchange -> {
            try {
                handle(exchange);
            } catch (JSONException e) {
                throw new IOException(e);
            }
        });
        server.start();
    }

    public static void main(String[] args) throws IOException, JSONException {
        // With no arguments it uses port 8080 and a data path relative to the working directory.
        PortalServer portal = new PortalServer(args.length > 0 ? Integer.parseInt(args[0]) : 8080,
                args.length > 1 ? args[1] : "stubs/portal/portal-data.json");
        System.out.println("Portal stand-in at http://127.0.0.1:" + portal.getPort());
    }

    public int getPort() {
        return server.getAddress().getPort();
    }

    public void stop() {
        // A delay of 0 closes the server without waiting for open exchanges to finish.
        server.stop(0);
    }

    private void handle(HttpExchange exchange) throws IOException, JSONException {
        // The query is logged raw, before decoding; values are then split at the first "=" and
        // URL-decoded, pairs with no "=" or an empty name are dropped, and a repeated name keeps
        // its last value.
        String rawQuery = exchange.getRequestURI().getRawQuery();
        requests.add(rawQuery);
        Map<String, String> query = new HashMap<>();
        for (String pair : (rawQuery == null ? "" : rawQuery).split("&")) {
            int eq = pair.indexOf('=');
            if (eq > 0) {
                query.put(pair.substring(0, eq), URLDecoder.decode(pair.substring(eq + 1), "UTF-8"));
            }
        }
        // A missing header becomes the text "null". If the cookie has no mac= the regex leaves it
        // unchanged, so the whole cookie is used as the MAC and matches no account; "mac=AA;
        // lang=en" gives "AA".
        String cookie = String.valueOf(exchange.getRequestHeaders().getFirst("Cookie"));
        String mac = cookie.replaceAll(".*\\bmac=([^;]*).*", "$1");
        String auth = String.valueOf(exchange.getRequestHeaders().getFirst("Authorization"));
        // A missing header becomes "null" and finds no session, so every action but handshake gets
        // 403 without a valid token.
        Session session = sessions.get(auth.replaceFirst("^Bearer ", ""));
        String action = String.valueOf(query.get("action"));

        Object js = null;
        // A handshake needs no token, and each one makes a fresh session that starts logged out,
        // so one MAC can hold several tokens.
        if (action.equals("handshake")) {
            String token = UUID.randomUUID().toString().replace("-", "");
            sessions.put(token, new Session(mac));
            js = new JSONObject().put("token", token);
        } else if (session != null) {
            js = answer(session, action, query);
        }
        // The payload is wrapped as {"js": ...}; a null payload sends 403 with an empty body,
        // signalled to HttpExchange by length -1.
        byte[] body = (js == null ? "" : new JSONObject().put("js", js).toString()).getBytes(StandardCharsets.UTF_8);
        exchange.sendResponseHeaders(js == null ? 403 : 200, body.length == 0 ? -1 : body.length);
        try (OutputStream out = exchange.getResponseBody()) {
            out.write(body);
        }
    }

    /** The "js" payload for action, or null (403) when the account may not have it. */
    private Object answer(Session session, String action, Map<String, String> query) throws JSONException {
        // An unknown MAC, or an account without a status, counts as status 1. Status 2 reads as 0
        // only in a session whose do_auth succeeded.
        JSONObject account = account(session.mac);
        int status = account.optInt("status", 1);
        if (status == 2 && session.loggedIn) {
            status = 0;
        }
        // get_profile and do_auth are answered whatever the status; every action after the status
        // check below needs status 0.
        if (action.equals("get_profile")) {
            return new JSONObject().put("status", status).put("parent_password", account.optString("parent_password"));
        }
        if (action.equals("do_auth")) {
            // A failed do_auth clears an earlier success, and an account without a login can never
            // log in.
            session.loggedIn = account.has("login") && account.optString("login").equals(query.get("login"))
                    && account.optString("password").equals(query.get("password"));
            return session.loggedIn;
        }
        if (status != 0) {
            return null;
        }
        switch (action) {
            case "get_genres":
                // The "All" entry with id "*" is put first; get_ordered_list treats genre "*" as
                // every channel.
                JSONArray genres = new JSONArray().put(new JSONObject().put("id", "*").put("title", "All").put("censored", 0));
                for (int i = 0; i < data.getJSONArray("genres").length(); i++) {
                    genres.put(data.getJSONArray("genres").get(i));
                }
                return genres;
            case "get_ordered_list":
                List<JSONObject> listed = new ArrayList<>();
                for (JSONObject ch : channels()) {
                    if (query.get("genre").equals("*") || query.get("genre").equals(ch.optString("tv_genre_id"))) {
                        listed.add(ch);
                    }
                }
                // Page p holds items (p-1)*14 up to p*14, cut at the list's end: with 30 channels,
                // p=3 starts at 28 and gives 2 items, and p=4 starts at 30 and gives none.
                int page = Integer.parseInt(query.get("p"));
                int from = Math.min((page - 1) * PAGE_SIZE, listed.size());
                return new JSONObject().put("total_items", listed.size()).put("max_page_items", PAGE_SIZE)
                        .put("cur_page", page).put("data", new JSONArray(listed.subList(from, Math.min(from + PAGE_SIZE, listed.size()))));
            case "create_link":
                String link = "";
                for (JSONObject ch : channels()) {
                    String cmd = ch.optString("cmd");
                    // The address is what follows the first space, or the whole cmd when it has
                    // none, since indexOf gives -1 and -1+1 is 0.
                    String address = cmd.substring(cmd.indexOf(' ') + 1);
                    // A request may give either the full cmd or only its address. When several
                    // channels match, the last one wins and the counter advances once per match;
                    // with no match the link is "". For cmd "ffmpeg X" and counter 4 the answer is
                    // "ffmpeg X?play_token=5".
                    if (cmd.equals(query.get("cmd")) || address.equals(query.get("cmd"))) {
                        link = "ffmpeg " + address + "?play_token=" + links.incrementAndGet();
                    }
                }
                return new JSONObject().put("cmd", link);
            case "get_short_epg":
                // Programmes are keyed by channel id as text; an unknown or missing ch_id gives an
                // empty array.
                JSONArray programmes = data.getJSONObject("programmes").optJSONArray(String.valueOf(query.get("ch_id")));
                return programmes == null ? new JSONArray() : programmes;
            case "get_all_fav_channels":
                JSONArray favs = new JSONArray();
                // Favourites come back in stored order, each id expanded to the channels that
                // carry it; an id no channel has is left out.
                for (String id : favourites.getOrDefault(session.mac, Collections.<String>emptyList())) {
                    for (JSONObject ch : channels()) {
                        if (ch.optString("id").equals(id)) {
                            favs.put(ch);
                        }
                    }
                }
                return new JSONObject().put("data", favs);
            case "set_fav":
                // Empty pieces are removed, so "1,,2" stores [1, 2] and an empty value clears the
                // list.
                List<String> ids = new ArrayList<>(Arrays.asList(String.valueOf(query.get("fav_ch")).split(",")));
                ids.removeAll(Collections.singleton(""));
                favourites.put(session.mac, ids);
                return true;
            case "log":
                return 1;
            // Any action not listed here gets 403.
            default:
                return null;
        }
    }

    private JSONObject account(String mac) throws JSONException {
        JSONArray accounts = data.getJSONArray("accounts");
        for (int i = 0; i < accounts.length(); i++) {
            // MACs are compared without regard to case.
            if (accounts.getJSONObject(i).optString("mac").equalsIgnoreCase(mac)) {
                return accounts.getJSONObject(i);
            }
        }
        // An unknown MAC gets status 1, so only get_profile and a do_auth that returns false
        // answer it.
        return new JSONObject().put("status", 1);
    }

    private List<JSONObject> channels() throws JSONException {
        List<JSONObject> channels = new ArrayList<>();
        // A new list in file order is built on each call.
        for (int i = 0; i < data.getJSONArray("channels").length(); i++) {
            channels.add(data.getJSONArray("channels").getJSONObject(i));
        }
        return channels;
    }
}
