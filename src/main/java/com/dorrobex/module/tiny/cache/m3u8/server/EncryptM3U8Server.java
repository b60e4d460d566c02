package com.dorrobex.module.tiny.cache.m3u8.server;

import com.dorrobex.module.tiny.cache.m3u8.M3U8DownloaderConfig;

import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;

import fi.iki.elonen.NanoHTTPD;

/**
 * Serves the saved playlists, keys and segments on 127.0.0.1, so a player can play a download
 * (encrypted ones too, since the local playlists name their key files by relative path). Only
 * files under the downloader's save dir are served; a URL path is the file's path below it.
 */
public class EncryptM3U8Server extends NanoHTTPD {

    public EncryptM3U8Server() {
        super("127.0.0.1", 0);
    }

    /** Starts the server on a free port, serving on daemon threads. */
    public void execute() {
        try {
            start(SOCKET_READ_TIMEOUT, true);
        } catch (IOException e) {
        }
    }

    /** URL on this server of a file under the save dir; null if it lies elsewhere. */
    public String createLocalHttpUrl(String path) {
        try {
            String root = rootDir().getCanonicalPath() + File.separator;
            String file = new File(path).getCanonicalPath();
            if (!file.startsWith(root)) {
                return null;
            }
            return "http://127.0.0.1:" + getListeningPort() + "/"
                    + file.substring(root.length()).replace(File.separatorChar, '/');
        } catch (IOException e) {
            return null;
        }
    }

    @Override
    public Response serve(IHTTPSession session) {
        try {
            File root = rootDir().getCanonicalFile();
            File file = new File(root, session.getUri()).getCanonicalFile();
            if (file.getPath().startsWith(root.getPath() + File.separator) && file.isFile()) {
                return newFixedLengthResponse(Response.Status.OK, getMimeTypeForFile(file.getName()),
                        new FileInputStream(file), file.length());
            }
        } catch (IOException e) {
        }
        return newFixedLengthResponse(Response.Status.NOT_FOUND, MIME_PLAINTEXT, "Not Found");
    }

    private static File rootDir() {
        return new File(M3U8DownloaderConfig.getSaveDir());
    }
}
