/*
 * Stand-in for the native downloader. It fetches the url over http(s) into the save path on the
 * calling thread, returning once the download has completed, stopped or failed, and reports as
 * the native one does: (9, 26, 13) start, (9, 24) progress, (9, 26, 16) m3u8 index,
 * (9, 26, 12) completion, (9, 26, 14) stop and (9, 25, code) error. An m3u8 playlist is saved at
 * the save path, its segments in a folder named by setSaveM3u8Path. The source key is kept but
 * nothing is decrypted.
 */
package com.alivc.player.downloader;

import org.json.JSONException;
import org.json.JSONObject;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.List;

public class Downloader {
    private final IDownloadHandler handler;
    private String sourceKey;
    private String savePath;
    private String m3u8Name;
    private String m3u8Dir;
    private volatile boolean stopped;

    public Downloader(IDownloadHandler handler) {
        this.handler = handler;
    }

    public void setDownloadSourceKey(String key, int circleCount) {
        sourceKey = key;
    }

    public void setSaveMp4Path(String path) {
        savePath = path;
    }

    public void setSaveM3u8Path(String name, String dir) {
        m3u8Name = name;
        m3u8Dir = dir;
    }

    /**
     * For m3u8, the segments below maxIndex are taken as saved already.
     */
    public synchronized int startDownloadMedia(String url, String format, int maxIndex) {
        stopped = false;
        download(url, "m3u8".equalsIgnoreCase(format), maxIndex);
        return 0;
    }

    public void stopDownloadMedia() {
        stopped = true;
    }

    /**
     * Stops the download and, once it has ended, deletes what it saved.
     */
    public void clearDownloadMedias() {
        stopped = true;
        synchronized (this) {
            clearSaved();
        }
    }

    private void clearSaved() {
        if (savePath != null) {
            new File(savePath).delete();
        }
        if (m3u8Name != null) {
            File dir = new File(m3u8Dir, m3u8Name);
            File[] segments = dir.listFiles();
            if (segments != null) {
                for (File segment : segments) {
                    segment.delete();
                }
            }
            dir.delete();
        }
    }

    private void download(String url, boolean m3u8, int maxIndex) {
        handler.onStatus(9, 26, 13, url);
        try {
            boolean done = m3u8 ? saveM3u8(url, maxIndex) : save(url, new File(savePath), true);
            if (done) {
                handler.onStatus(9, 26, 12, url);
            } else {
                handler.onStatus(9, 26, 14, url);
            }
        } catch (IOException e) {
            handler.onStatus(9, 25, 1, json(url, "msg", e.getMessage()));
        }
    }

    /**
     * False when stopped before the end.
     */
    private boolean save(String url, File file, boolean reportProgress) throws IOException {
        HttpURLConnection conn = (HttpURLConnection) new URL(url).openConnection();
        try {
            if (conn.getResponseCode() != 200) {
                throw new IOException("HTTP " + conn.getResponseCode() + " for " + url);
            }
            long total = conn.getContentLengthLong();
            long read = 0;
            int lastPercent = -1;
            try (InputStream in = conn.getInputStream(); OutputStream out = new FileOutputStream(file)) {
                byte[] buffer = new byte[16384];
                int n;
                while ((n = in.read(buffer)) != -1) {
                    if (stopped) {
                        return false;
                    }
                    out.write(buffer, 0, n);
                    read += n;
                    int percent = total > 0 ? (int) (read * 100 / total) : 0;
                    if (reportProgress && percent != lastPercent) {
                        lastPercent = percent;
                        handler.onStatus(9, 24, 0, json(url, "progress", percent));
                    }
                }
            }
            return true;
        } finally {
            conn.disconnect();
        }
    }

    private boolean saveM3u8(String url, int maxIndex) throws IOException {
        File playlistFile = new File(savePath);
        if (!save(url, playlistFile, false)) {
            return false;
        }
        List<String> lines = new ArrayList<>();
        List<String> segments = new ArrayList<>();
        for (String line : new String(java.nio.file.Files.readAllBytes(playlistFile.toPath()), StandardCharsets.UTF_8).split("\n")) {
            if (!line.isEmpty() && !line.startsWith("#")) {
                segments.add(line);
                String name = line.substring(line.lastIndexOf('/') + 1);
                line = m3u8Name + "/" + name;
            }
            lines.add(line);
        }
        File dir = new File(m3u8Dir, m3u8Name);
        dir.mkdirs();
        for (int i = maxIndex; i < segments.size(); i++) {
            String segment = segments.get(i);
            String segmentUrl = new URL(new URL(url), segment).toString();
            if (!save(segmentUrl, new File(dir, segment.substring(segment.lastIndexOf('/') + 1)), false)) {
                return false;
            }
            handler.onStatus(9, 24, 0, json(url, "progress", (i + 1) * 100 / segments.size()));
            handler.onStatus(9, 26, 16, json(url, "index", i + 1));
        }
        java.nio.file.Files.write(playlistFile.toPath(), String.join("\n", lines).getBytes(StandardCharsets.UTF_8));
        return true;
    }

    private static String json(String url, String key, Object value) {
        try {
            return new JSONObject().put("url", url).put(key, value).toString();
        } catch (JSONException e) {
            throw new IllegalStateException(e);
        }
    }
}
