/*
 * Holds static, process-wide lists the screens share: the genres, the channels of "All", the
 * favourites and each genre's censored value. updateCategories replaces genres and censored values
 * together and remembers the localized Favourites title, which getCategoriesString places as row
 * 1. The two channel updates only append. Getters return the live Vectors, not copies.
 */
package com.cyritor.primeplustv;

import android.content.Context;

import com.cyritor.primeplustv.Models.Category;
import com.cyritor.primeplustv.Models.Channel;

import java.util.ArrayList;
import java.util.Hashtable;
import java.util.List;
import java.util.Map;
import java.util.Vector;

/** The lists the screens share: genres, the channels of "All" and the favourites. */
public class ChannelManager {
    public static final Vector<Channel> channelList = new Vector<>();
    public static final Vector<Category> categories = new Vector<>();
    /** Each genre's censored value, by genre id. */
    public static final Map<String, Integer> censoredMap = new Hashtable<>();
    public static final Vector<Channel> favoriteChannels = new Vector<>();
    private static String favouritesTitle = "";

    public static Vector<Category> getCategories() {
        return categories;
    }

    /** The category list's rows: categories[0], Favourites, then the other categories. */
    public static List<String> getCategoriesString() {
        List<String> rows = new ArrayList<>();
        for (int i = 0; i < categories.size(); i++) {
            rows.add(categories.get(i).getTitle());
            // Example: genres All, News, Sports give rows All, Favourites, News, Sports. With no
            // genres the list is empty, and before updateCategories the Favourites title is empty.
            if (i == 0) {
                rows.add(favouritesTitle);
            }
        }
        return rows;
    }

    public static Vector<Channel> getChannelList() {
        return channelList;
    }

    public static Vector<Channel> getfavoriteChannels() {
        return favoriteChannels;
    }

    public static void updateChannelList(Vector<Channel> channels) {
        // Appends after the channels already held; nothing is cleared here.
        channelList.addAll(channels);
    }

    public static void updateCategories(Vector<Category> cats, Context context) {
        favouritesTitle = context.getString(R.string.favourites);
        categories.clear();
        categories.addAll(cats);
        // Cleared before refilling so ids of genres no longer listed drop out; a repeated id keeps
        // the last genre's value.
        censoredMap.clear();
        for (Category cat : cats) {
            censoredMap.put(cat.getId(), cat.getCensored());
        }
    }

    public static void updateFavoriteChannels(Vector<Channel> channels) {
        favoriteChannels.addAll(channels);
    }
}
