package com.cyritor.primeplustv.Models;

import org.json.JSONArray;
import org.json.JSONObject;

import java.util.Date;
import java.util.Vector;

/** A channel's short EPG: its next programmes, as fetched at getCreated(). */
public class ChannelEPG {
    public static class Program {
        /** "date time", as the portal gives it. */
        public String time;
        public String name;
    }

    private final Date created = new Date();
    private final Vector<Program> programs = new Vector<>();

    /** Reads the portal's answer: [{"time":"2026-12-16 20:00:00","name":".."}, ..]. */
    public static ChannelEPG fromJson(JSONArray data) {
        ChannelEPG epg = new ChannelEPG();
        for (int i = 0; i < data.length(); i++) {
            JSONObject o = data.optJSONObject(i);
            Program p = new Program();
            p.time = o.optString("time");
            p.name = o.optString("name");
            epg.programs.add(p);
        }
        return epg;
    }

    public Date getCreated() {
        return created;
    }

    public Vector<Program> getPrograms() {
        return programs;
    }
}
