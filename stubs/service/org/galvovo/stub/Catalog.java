/*
 * Part of the service stand-in (see ServiceStandIn): its own small data set of posted files and
 * the search over it, computed from the request's filters, sorts and page.
 */
package org.galvovo.stub;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.math.BigInteger;
import java.nio.charset.StandardCharsets;
import java.util.zip.CRC32;
import java.util.zip.Deflater;
import java.util.zip.DeflaterOutputStream;
import java.security.MessageDigest;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Random;
import java.util.Set;
import java.util.TimeZone;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class Catalog {

    public static class Item {
        public String hash, type, name, ext, poster, subject, vcodec, acodec;
        public String[] groups, langs;
        public long size, postedMs;
        public int runtime, width, height, abr, hz, expiresDays;
        public double fps;

        byte[] picture() {
            try {
                return png(width / 8, height / 8, Integer.parseInt(hash.substring(0, 6), 16));
            } catch (IOException e) {
                throw new IllegalStateException(e);
            }
        }

        /** The file's bytes: the same every time for the same item; an image is a real picture. */
        public byte[] bytes() {
            if ("IMAGE".equals(type))
                return picture();
            // The bytes come from a Random seeded with the hash, so each item gives the same bytes
            // every time but not the content of a posted file as the real service serves it; size
            // must fit in an int.
            byte[] b = new byte[(int) size];
            Random r = new Random(hash.hashCode());
            r.nextBytes(b);
            return b;
        }
    }

    private static final String[] TITLES = {"Silent Harbor", "Red Canyon", "Night Train", "Blue Planet", "Iron Garden",
            "Paper Moon", "Cold River", "Golden Field"};
    private static final String[] SHOWS = {"Space Patrol", "Kitchen Wars", "Old Town", "Deep Sea"};
    private static final String[] ARTISTS = {"Jazz Trio", "Rock Band", "Piano Solo", "Folk Duo", "Jazz Quartet"};
    private static final String[] PICTURES = {"Sunset Beach", "Mountain Lake", "City Lights", "Forest Path", "Snow Peak"};
    private static final String[] POSTERS = {"alice@example.invalid (Alice)", "bob@example.invalid (Bob)",
            "carol@example.invalid (Carol)"};
    private static final String[] LANGS = {"eng", "ger", "fre", "dut", "swe", "rus", "tur"};

    public final List<Item> items = new ArrayList<Item>();

    public Catalog(long now) {
        Random r = new Random(42);
        for (int i = 0; i < 32; i++) {
            boolean series = i % 3 == 0;
            String name = series
                    ? SHOWS[i % SHOWS.length].replace(' ', '.') + ".S0" + (1 + i % 4) + "E" + (10 + i) + ".720p"
                    : TITLES[i % TITLES.length].replace(' ', '.') + "." + (1990 + i) + ".1080p";
            Item it = add(r, now, "VIDEO", name, i % 2 == 0 ? ".mkv" : ".avi",
                    new String[]{"alt.binaries.movies", series ? "alt.binaries.tv" : "alt.binaries.hdtv"});
            it.width = i % 2 == 0 ? 1920 : 1280;
            it.height = i % 2 == 0 ? 1080 : 720;
            it.runtime = 1800 + 97 * i;
            it.fps = i % 2 == 0 ? 23.976 : 29.97;
            it.vcodec = "x264";
            it.acodec = "AAC";
            it.abr = 128 + 32 * (i % 3);
            it.hz = 48000;
            it.langs = new String[]{LANGS[i % 2], LANGS[2 + i % 5]};
        }
        for (int i = 0; i < 32; i++) {
            Item it = add(r, now, "AUDIO", ARTISTS[i % ARTISTS.length].replace(' ', '_') + "-Track" + (i + 1), ".mp3",
                    new String[]{"alt.binaries.sounds.mp3"});
            it.runtime = 120 + 13 * i;
            it.acodec = "MP3";
            it.abr = i % 2 == 0 ? 192 : 320;
            it.hz = i % 3 == 0 ? 44100 : 48000;
            it.langs = new String[]{"eng"};
        }
        for (int i = 0; i < 32; i++) {
            Item it = add(r, now, "IMAGE", PICTURES[i % PICTURES.length].replace(' ', '_') + "_" + (i + 1), ".jpg",
                    new String[]{"alt.binaries.pictures"});
            it.width = 640 + 160 * (i % 4);
            it.height = 480 + 120 * (i % 4);
            it.size = it.picture().length;
        }
        for (int i = 0; i < 12; i++) {
            Item it = add(r, now, i % 2 == 0 ? "ARCHIVE" : "DOCUMENT", "Collection_" + (i + 1), i % 2 == 0 ? ".zip" : ".pdf",
                    new String[]{"alt.binaries.misc"});
            // Archives are over 2 MB, past a small size cap away from WiFi.
            if (i % 2 == 0)
                it.size += 2L * 1024 * 1024;
        }
        // The same file posted again in another group: removed by "u".
        Item first = items.get(1);
        Item again = add(r, now, first.type, first.name, first.ext, new String[]{"alt.binaries.repost"});
        again.size = first.size;
        again.width = first.width;
        again.height = first.height;
        again.runtime = first.runtime;
        again.langs = first.langs;
    }

    private Item add(Random r, long now, String type, String name, String ext, String[] groups) {
        Item it = new Item();
        it.hash = md5(items.size() + ":" + name + ext);
        it.type = type;
        it.name = name;
        it.ext = ext;
        it.groups = groups;
        it.poster = POSTERS[items.size() % POSTERS.length];
        it.subject = name.replace('.', ' ').replace('_', ' ') + " & friends <" + (items.size() + 1) + "/1>";
        it.size = 2048 + r.nextInt(60000);
        it.postedMs = now - (long) r.nextInt(150 * 24 * 60) * 60000L;
        it.expiresDays = 1 + r.nextInt(30);
        it.langs = new String[0];
        items.add(it);
        return it;
    }

    public Item byHash(String hash) {
        for (Item it : items)
            if (it.hash.equals(hash))
                return it;
        return null;
    }

    static String md5(String s) {
        try {
            byte[] d = MessageDigest.getInstance("MD5").digest(s.getBytes("UTF-8"));
            return String.format("%032x", new BigInteger(1, d));
        } catch (Exception e) {
            throw new IllegalStateException(e);
        }
    }

    // ---- search

    /** Minutes ago for the date options 1..21 of the search form. */
    private static final long[] DATE_MIN = {0, 15, 30, 60, 240, 720, 1440, 2880, 4320, 5760, 7200, 8640, 10080, 20160,
            30240, 40320, 50400, 60480, 86400, 129600, 172800, 216000};
    private static final long[] SIZE = {0, 1000, 20000, 50000, 75000, 100000, 256000, 512000, 1000000, 5000000,
            15000000, 25000000, 30000000, 40000000, 50000000, 75000000, 100000000, 200000000, 300000000, 400000000,
            500000000, 750000000, 1000000000L, 1500000000L, 2000000000L, 2500000000L, 3000000000L, 3500000000L,
            4000000000L, 5000000000L, 6000000000L, 7000000000L, 8000000000L};
    private static final long[] PIXELS = {0, 96 * 96, 128 * 128, 256 * 256, 320 * 240, 640 * 480, 800 * 600, 1024 * 768,
            1280 * 720, 1600 * 900, 1920 * 1080, 1920 * 1200};
    private static final long[] FPS = {0, 5, 10, 15, 20, 30, 45, 60, 90};
    private static final long[] BPS = {0, 8, 16, 24, 32, 48, 64, 96, 128, 256, 384};
    private static final long[] HZ = {0, 8000, 11025, 12000, 16000, 22050, 24000, 32000, 44100, 48000};
    private static final long[] RUNTIME = {0, 5, 10, 30, 60, 90, 1800, 3600, 7200, 9000};

    private static long option(Map<String, List<String>> q, String key, long[] table, long def) {
        String v = first(q, key);
        try {
            int i = Integer.parseInt(v);
            return i > 0 && i < table.length ? table[i] : def;
        } catch (Exception e) {
            return def;
        }
    }

    private static boolean inRange(Map<String, List<String>> q, String from, String to, long[] table, double value) {
        long lo = option(q, from, table, Long.MIN_VALUE);
        long hi = option(q, to, table, Long.MAX_VALUE);
        return value >= Math.min(lo, hi) && value <= Math.max(lo, hi);
    }

    static String first(Map<String, List<String>> q, String key) {
        List<String> v = q.get(key);
        return v == null || v.isEmpty() ? null : v.get(0);
    }

    private static boolean contains(String text, String part) {
        return part == null || part.trim().isEmpty() || text.toLowerCase(Locale.ROOT).contains(part.trim().toLowerCase(Locale.ROOT));
    }

    private boolean matches(Item it, Map<String, List<String>> q, long now) {
        String gps = first(q, "gps");
        if (gps != null)
            for (String w : gps.trim().split("\\s+"))
                if (!contains(it.subject + " " + it.name + it.ext, w))
                    return false;
        List<String> types = new ArrayList<String>(q.getOrDefault("fty[]", new ArrayList<String>()));
        types.remove("");
        if (!types.isEmpty() && !types.contains(it.type))
            return false;
        if (!contains(String.join(" ", it.groups), first(q, "ns")) || !contains(it.poster, first(q, "from"))
                || !contains(it.subject, first(q, "sbj")) || !contains(it.name, first(q, "fil"))
                || !contains(String.valueOf(it.vcodec), first(q, "vc")) || !contains(String.valueOf(it.acodec), first(q, "ac")))
            return false;
        String fex = first(q, "fex");
        if (fex != null && !fex.trim().isEmpty() && !it.ext.equalsIgnoreCase("." + fex.trim().replaceFirst("^\\.", "")))
            return false;
        long ageMin = (now - it.postedMs) / 60000;
        return inRange(q, "d1t", "d2t", DATE_MIN, ageMin) && inRange(q, "b1t", "b2t", SIZE, it.size)
                && inRange(q, "px1t", "px2t", PIXELS, (double) it.width * it.height) && inRange(q, "fps1t", "fps2t", FPS, it.fps)
                && inRange(q, "bps1t", "bps2t", BPS, it.abr) && inRange(q, "hz1t", "hz2t", HZ, it.hz)
                && inRange(q, "rn1t", "rn2t", RUNTIME, it.runtime);
    }

    private static Comparator<Item> sortBy(String key) {
        if (key == null)
            return null;
        switch (key) {
            case "nrfile": return Comparator.comparing((Item i) -> i.name.toLowerCase(Locale.ROOT));
            case "next": return Comparator.comparing((Item i) -> i.ext);
            case "dsize": return Comparator.comparingLong((Item i) -> i.size);
            case "xtime": case "otime": return Comparator.comparingLong((Item i) -> i.postedMs);
            case "nsubject": return Comparator.comparing((Item i) -> i.subject.toLowerCase(Locale.ROOT));
            case "nfrom": return Comparator.comparing((Item i) -> i.poster);
            case "sgroup": return Comparator.comparing((Item i) -> i.groups[0]);
            case "dpixels": return Comparator.comparingLong((Item i) -> (long) i.width * i.height);
            case "druntime": return Comparator.comparingInt((Item i) -> i.runtime);
            case "dbps": return Comparator.comparingInt((Item i) -> i.abr);
            case "dhz": return Comparator.comparingInt((Item i) -> i.hz);
            case "dfps": return Comparator.comparingDouble((Item i) -> i.fps);
            case "svcodec": return Comparator.comparing((Item i) -> String.valueOf(i.vcodec));
            case "sacodec": return Comparator.comparing((Item i) -> String.valueOf(i.acodec));
            default: return Comparator.comparing((Item i) -> i.hash);
        }
    }

    public JSONObject search(Map<String, List<String>> q, long now, String baseUrl, String thumbUrl) throws JSONException {
        List<Item> found = new ArrayList<Item>();
        Set<String> seen = new LinkedHashSet<String>();
        boolean unique = "1".equals(first(q, "u"));
        for (Item it : items)
            if (matches(it, q, now) && (!unique || seen.add(it.name + it.ext + it.size)))
                found.add(it);
        Comparator<Item> order = null;
        for (int n = 3; n >= 1; n--) {
            Comparator<Item> c = sortBy(first(q, "s" + n));
            if (c == null)
                continue;
            if ("-".equals(first(q, "s" + n + "d")))
                c = c.reversed();
            order = order == null ? c : c.thenComparing(order);
        }
        if (order != null)
            Collections.sort(found, order);

        int pby = Math.max(1, parse(first(q, "pby"), 40));
        int pages = Math.max(1, (found.size() + pby - 1) / pby);
        int pno = Math.max(1, parse(first(q, "pno"), 1));
        JSONObject reply = new JSONObject();
        reply.put("results", found.size());
        reply.put("numPages", pages);
        reply.put("page", pno);
        reply.put("baseURL", baseUrl);
        reply.put("thumbURL", thumbUrl);
        JSONArray data = new JSONArray();
        for (int i = (pno - 1) * pby; i < Math.min(found.size(), pno * pby); i++)
            data.put(toJson(found.get(i)));
        reply.put("data", data);
        return reply;
    }

    private static int parse(String s, int def) {
        try {
            return Integer.parseInt(s);
        } catch (Exception e) {
            return def;
        }
    }

    public static String sizeText(long bytes) {
        if (bytes < 1024)
            return bytes + " B";
        if (bytes < 1024 * 1024)
            return String.format(Locale.US, "%.1f KB", bytes / 1024.0);
        if (bytes < 1024L * 1024 * 1024)
            return String.format(Locale.US, "%.1f MB", bytes / 1048576.0);
        return String.format(Locale.US, "%.2f GB", bytes / 1073741824.0);
    }

    public static String runtimeText(int seconds) {
        return String.format(Locale.US, "%d:%02d:%02d", seconds / 3600, seconds / 60 % 60, seconds % 60);
    }

    static JSONObject toJson(Item it) throws JSONException {
        SimpleDateFormat df = new SimpleDateFormat("yyyy-MM-dd HH:mm", Locale.US);
        df.setTimeZone(TimeZone.getTimeZone("UTC"));
        JSONObject jo = new JSONObject();
        jo.put("0", it.hash);
        jo.put("3", it.width > 0 ? it.width + "x" + it.height : "");
        jo.put("4", sizeText(it.size));
        jo.put("5", df.format(it.postedMs));
        jo.put("6", it.subject.replace("&", "&amp;").replace("<", "&lt;").replace(">", "&gt;"));
        jo.put("7", it.poster);
        jo.put("9", String.join(" ", it.groups));
        jo.put("10", it.name);
        jo.put("11", it.ext);
        jo.put("12", it.vcodec != null ? it.vcodec : "");
        jo.put("14", it.runtime > 0 ? runtimeText(it.runtime) : "");
        jo.put("16", it.abr > 0 ? it.abr + "K" : "");
        jo.put("17", it.fps > 0 ? String.valueOf(it.fps) : "");
        jo.put("18", it.acodec != null ? it.acodec : "");
        jo.put("type", it.type);
        jo.put("expires", "<b>" + it.expiresDays + " days</b>");
        jo.put("rawSize", it.size);
        jo.put("fullres", it.width > 0 ? it.width + " x " + it.height : "");
        jo.put("alangs", new JSONArray(java.util.Arrays.asList(it.langs)));
        return jo;
    }
    /** A solid image in the colour the hash gives. */
    static byte[] png(int w, int h, int rgb) throws IOException {
        ByteArrayOutputStream raw = new ByteArrayOutputStream();
        for (int y = 0; y < h; y++) {
            raw.write(0);
            for (int x = 0; x < w; x++) {
                raw.write(rgb >> 16 & 0xff);
                raw.write(rgb >> 8 & 0xff);
                raw.write(rgb & 0xff);
            }
        }
        ByteArrayOutputStream idat = new ByteArrayOutputStream();
        try (DeflaterOutputStream d = new DeflaterOutputStream(idat, new Deflater())) {
            d.write(raw.toByteArray());
        }
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        out.write(new byte[]{(byte) 0x89, 'P', 'N', 'G', '\r', '\n', 0x1a, '\n'});
        java.nio.ByteBuffer ihdr = java.nio.ByteBuffer.allocate(13).putInt(w).putInt(h).put((byte) 8).put((byte) 2).put((byte) 0).put((byte) 0).put((byte) 0);
        chunk(out, "IHDR", ihdr.array());
        chunk(out, "IDAT", idat.toByteArray());
        chunk(out, "IEND", new byte[0]);
        return out.toByteArray();
    }

    private static void chunk(ByteArrayOutputStream out, String type, byte[] data) throws IOException {
        byte[] t = type.getBytes(StandardCharsets.US_ASCII);
        out.write(java.nio.ByteBuffer.allocate(4).putInt(data.length).array());
        out.write(t);
        out.write(data);
        CRC32 crc = new CRC32();
        crc.update(t);
        crc.update(data);
        out.write(java.nio.ByteBuffer.allocate(4).putInt((int) crc.getValue()).array());
    }
}
