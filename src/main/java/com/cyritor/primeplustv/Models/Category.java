package com.cyritor.primeplustv.Models;

import org.json.JSONObject;

import java.util.HashMap;
import java.util.Map;
import java.util.Vector;

/**
 * A genre of the portal with the pages of its channels loaded so far. Genres are kept by id, so
 * reading the genre list again keeps the pages already loaded.
 */
public class Category {
    private static final Map<String, Category> known = new HashMap<>();

    private String id = "";
    private String title = "";
    private int censored;
    private int totalItems;
    private int maxPageItems;
    private final Vector<Channel> channels = new Vector<>();

    /** Reads a genre of the portal's answer: {"id":"2","title":"News","censored":0}. */
    public static Category fromJson(JSONObject o) {
        String id = o.optString("id");
        Category cat;
        synchronized (known) {
            cat = known.get(id);
            if (cat == null) {
                cat = new Category();
                known.put(id, cat);
            }
        }
        cat.id = id;
        cat.title = o.optString("title");
        cat.censored = o.optInt("censored");
        return cat;
    }

    /** Forgets the genres read so far, with their channels. */
    public static void clear() {
        synchronized (known) {
            known.clear();
        }
    }

    public String getId() {
        return id;
    }

    public String getTitle() {
        return title;
    }

    public int getCensored() {
        return censored;
    }

    /** The channels of the pages loaded so far, in the portal's order. */
    public Vector<Channel> getChannels() {
        return channels;
    }

    public int getTotalItems() {
        return totalItems;
    }

    public int getMaxPageItems() {
        return maxPageItems;
    }

    public void setTotals(int totalItems, int maxPageItems) {
        this.totalItems = totalItems;
        this.maxPageItems = maxPageItems;
    }
}
