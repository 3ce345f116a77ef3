/*
 * Keeps fetched HTML pages as two files per url: a .bin file with the body and a .type file with
 * its content type, both named by the url's SHA-1. save fetches on a new thread, writes both files
 * and then prunes. get reads them back on the caller's thread and touches both files' timestamps,
 * so prune, which deletes the oldest-modified files first, spares recently read pages. Because the
 * folder name includes VERSION_CODE, each build reads and writes only its own folder.
 */
package com.normevex.app;

import android.content.Context;
import android.util.Log;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.security.MessageDigest;
import java.util.Arrays;
import java.util.Comparator;

/**
 * On-disk cache of HTML pages, keyed by the SHA-1 of their url, with the content type stored
 * beside each body. Lives in the cache dir under a folder per app version.
 */
final class OfflineCache {

    private static final String TAG = "PlutoOffline";

    /**
     * 24 MiB is 25,165,824 bytes, counted over the .bin and .type files together.
     */
    private static final long   MAX_BYTES   = 24L * 1024 * 1024;
    private static final int    MAX_ENTRIES = 200;

    private final File dir;

    OfflineCache(Context ctx) {
        dir = new File(ctx.getCacheDir(), "pages_" + BuildConfig.VERSION_CODE);
        //noinspection ResultOfMethodCallIgnored
        if (!dir.exists()) dir.mkdirs();
    }

    /**
     * Holds the content type and body exactly as read from disk.
     */
    static final class Entry {
        final String type;
        final byte[] body;
        Entry(String type, byte[] body) { this.type = type; this.body = body; }
    }

    /** null on anything we do not hold or cannot read. */
    Entry get(String url) {
        // A missing or empty .type file yields "text/html". Any read error is logged and treated
        // as a miss.
        File f = file(url);
        if (!f.exists()) return null;
        try {
            byte[] b = readAll(f);
            String type = "text/html";
            File t = meta(url);
            if (t.exists()) {
                String v = new String(readAll(t), "UTF-8").trim();
                if (!v.isEmpty()) type = v;
            }
            f.setLastModified(System.currentTimeMillis()); // LRU by recency of use, not of save
            t.setLastModified(System.currentTimeMillis());
            return new Entry(type, b);
        } catch (Exception e) {
            Log.w(TAG, "read failed", e);
            return null;
        }
    }

    /**
     * Fetch one page in the background and keep it, sending the given cookie and user agent.
     * Best effort: failures are only logged.
     */
    void save(String url, String cookie, String userAgent) {
        // Each call starts its own thread, so the method returns at once and the caller learns
        // nothing about the outcome.
        new Thread(() -> {
            HttpURLConnection c = null;
            try {
                c = (HttpURLConnection) new URL(url).openConnection();
                c.setConnectTimeout(15000);
                c.setReadTimeout(20000);
                c.setRequestProperty("Accept", "text/html,application/xhtml+xml");
                if (userAgent != null) c.setRequestProperty("User-Agent", userAgent);
                if (cookie != null && !cookie.isEmpty()) c.setRequestProperty("Cookie", cookie);
                int code = c.getResponseCode();
                if (code < 200 || code >= 300) return;
                String type = c.getContentType();
                if (type == null) type = "text/html";
                // A substring test, so "text/html; charset=utf-8" and "application/xhtml+xml" both
                // pass while images or JSON are skipped.
                if (!type.contains("html")) return;        // pages only
                byte[] body = readAll(c.getInputStream());
                // Empty bodies are rejected, as are bodies over 3 MiB (3,145,728 bytes).
                if (body.length == 0 || body.length > 3 * 1024 * 1024) return;
                // The body is written before its type, so if only the first write succeeds, get
                // still serves the body as text/html.
                write(file(url), body);
                write(meta(url), type.getBytes("UTF-8"));
                prune();
            } catch (Exception e) {
                Log.i(TAG, "not cached: " + e.getMessage());
            } finally {
                if (c != null) c.disconnect();
            }
        }).start();
    }

    /** Deletes least recently used files while the folder holds too many files or bytes. */
    private void prune() {
        // Every file counts toward the limit of MAX_ENTRIES pages at two files per page.
        File[] files = dir.listFiles();
        if (files == null) return;
        long total = 0;
        for (File f : files) total += f.length();
        if (files.length <= MAX_ENTRIES * 2 && total <= MAX_BYTES) return;
        Arrays.sort(files, Comparator.comparingLong(File::lastModified));
        // The loop walks the array sorted at the start, oldest first. After each delete the folder
        // is listed again so the count check sees the live number, while total is reduced by hand.
        // A page's .bin and .type files may therefore be removed on different passes.
        for (File f : files) {
            if (files.length <= MAX_ENTRIES * 2 && total <= MAX_BYTES) break;
            total -= f.length();
            //noinspection ResultOfMethodCallIgnored
            f.delete();
            files = dir.listFiles();
            if (files == null) return;
        }
    }

    private File file(String url) {
        return new File(dir, hash(url) + ".bin");
    }

    private File meta(String url) {
        return new File(dir, hash(url) + ".type");
    }

    /**
     * Gives 40 lowercase hex characters from SHA-1. If hashing fails, it falls back to the hex of
     * String.hashCode.
     */
    private static String hash(String url) {
        try {
            byte[] d = MessageDigest.getInstance("SHA-1")
                    .digest(url.getBytes("UTF-8"));
            StringBuilder s = new StringBuilder();
            for (byte x : d) s.append(String.format("%02x", x));
            return s.toString();
        } catch (Exception e) {
            return Integer.toHexString(url.hashCode());
        }
    }

    /** Writes beside the file and renames it over, so a concurrent get never reads a partial body. */
    private static void write(File f, byte[] b) throws Exception {
        File tmp = new File(f.getPath() + ".tmp");
        FileOutputStream o = new FileOutputStream(tmp);
        try { o.write(b); } finally { o.close(); }
        if (!tmp.renameTo(f)) throw new java.io.IOException("rename failed: " + f);
    }

    /**
     * Copies in 8 KiB chunks until read returns 0 or -1, keeping the whole stream in memory.
     */
    private static byte[] readAll(InputStream in) throws Exception {
        ByteArrayOutputStream o = new ByteArrayOutputStream();
        byte[] b = new byte[8192];
        int n;
        while ((n = in.read(b)) > 0) o.write(b, 0, n);
        return o.toByteArray();
    }

    private static byte[] readAll(File f) throws Exception {
        FileInputStream i = new FileInputStream(f);
        try { return readAll(i); } finally { i.close(); }
    }
}
