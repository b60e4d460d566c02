package com.dorrobex.module.tiny.cache;

import android.content.Context;

import java.io.ByteArrayInputStream;
import java.io.DataInputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.FilterInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.io.UnsupportedEncodingException;
import java.net.HttpURLConnection;
import java.net.URL;
import java.net.URLEncoder;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import fi.iki.elonen.NanoHTTPD;

/**
 * The video cache: one local caching proxy on 127.0.0.1 and the cache folder behind it.
 * A cached video is the file named by the MD5 of its url; the url itself sits beside it in
 * "<md5>.url". Downloads go to a temp file that is renamed only when complete.
 */
public class ProxyVideoCacheManager {

    static Proxy sProxy;

    static File getCacheDir(Context context) {
        File base = context.getExternalCacheDir();
        if (base == null) {
            base = context.getCacheDir();
        }
        return new File(base, "video-cache");
    }

    static File getCacheFile(Context context, String url) {
        return new File(getCacheDir(context), md5(url));
    }

    static File getUrlFile(File cacheFile) {
        return new File(cacheFile.getPath() + ".url");
    }

    private static String md5(String s) {
        try {
            byte[] digest = MessageDigest.getInstance("MD5").digest(s.getBytes("UTF-8"));
            StringBuilder sb = new StringBuilder();
            for (byte b : digest) {
                sb.append(String.format("%02x", b & 0xff));
            }
            return sb.toString();
        } catch (NoSuchAlgorithmException | UnsupportedEncodingException e) {
            throw new IllegalStateException(e);
        }
    }

    public static void clearAllCache(Context context) {
        File[] files = getCacheDir(context).listFiles();
        if (files != null) {
            for (File f : files) {
                f.delete();
            }
        }
    }

    /**
     * The complete cached videos, each as {url, path, size}.
     */
    public static JSONArray getCaches(Context context) {
        JSONArray list = new JSONArray();
        File[] files = getCacheDir(context).listFiles();
        if (files == null) {
            return list;
        }
        for (File f : files) {
            String name = f.getName();
            if (!name.endsWith(".url")) {
                continue;
            }
            File video = new File(f.getParentFile(), name.substring(0, name.length() - 4));
            if (!video.isFile()) {
                continue;
            }
            try {
                byte[] url = new byte[(int) f.length()];
                DataInputStream in = new DataInputStream(new FileInputStream(f));
                try {
                    in.readFully(url);
                } finally {
                    in.close();
                }
                JSONObject item = new JSONObject();
                item.put("url", new String(url, "UTF-8"));
                item.put("path", video.getAbsolutePath());
                item.put("size", video.length());
                list.put(item);
            } catch (IOException e) {
            } catch (JSONException e) {
            }
        }
        return list;
    }

    /**
     * http://127.0.0.1:PORT/<URL-encoded original url>. Urls that are not http(s), or when the
     * proxy cannot start, are given back unchanged so they play directly.
     */
    static synchronized String getProxyUrl(Context context, String url) {
        if (url == null || !url.startsWith("http")) {
            return url;
        }
        if (sProxy == null) {
            Proxy proxy = new Proxy(context.getApplicationContext());
            try {
                proxy.start(NanoHTTPD.SOCKET_READ_TIMEOUT, true);
            } catch (IOException e) {
                return url;
            }
            sProxy = proxy;
        }
        try {
            return "http://127.0.0.1:" + sProxy.getListeningPort() + "/" + URLEncoder.encode(url, "UTF-8");
        } catch (UnsupportedEncodingException e) {
            return url;
        }
    }

    static HttpURLConnection connect(String url, String range) throws IOException {
        HttpURLConnection conn = (HttpURLConnection) new URL(url).openConnection();
        conn.setConnectTimeout(15000);
        conn.setReadTimeout(15000);
        conn.setRequestProperty("Accept-Encoding", "identity");
        if (range != null) {
            conn.setRequestProperty("Range", range);
        }
        return conn;
    }

    /**
     * The origin's body, written to a temp file while it is read. When the whole body has been
     * read the url file is written and the temp file renamed to the cache file; closed earlier
     * (or cut short) the temp file is deleted, so no complete entry is left.
     */
    static class CacheStream extends FilterInputStream {
        private final HttpURLConnection mConn;
        private final File mTarget;
        private final File mTemp;
        private final String mUrl;
        private final long mLength;
        private OutputStream mOut;
        private long mWritten;

        CacheStream(HttpURLConnection conn, File target, String url) throws IOException {
            super(conn.getInputStream());
            mConn = conn;
            mTarget = target;
            mUrl = url;
            mLength = conn.getContentLengthLong();
            target.getParentFile().mkdirs();
            mTemp = File.createTempFile(target.getName(), ".tmp", target.getParentFile());
            mOut = new FileOutputStream(mTemp);
        }

        @Override
        public int read() throws IOException {
            byte[] b = new byte[1];
            return read(b, 0, 1) < 0 ? -1 : b[0] & 0xff;
        }

        @Override
        public int read(byte[] b, int off, int len) throws IOException {
            int n = in.read(b, off, len);
            if (mOut != null) {
                if (n > 0) {
                    mOut.write(b, off, n);
                    mWritten += n;
                }
                // The server stops reading once the announced length is sent, so a known
                // length completes without waiting for the end of the stream.
                if (mWritten == mLength || n < 0) {
                    finish(mWritten == mLength || mLength < 0);
                }
            }
            return n;
        }

        private void finish(boolean complete) throws IOException {
            mOut.close();
            mOut = null;
            if (complete) {
                OutputStream out = new FileOutputStream(getUrlFile(mTarget));
                try {
                    out.write(mUrl.getBytes("UTF-8"));
                } finally {
                    out.close();
                }
                if (mTemp.renameTo(mTarget)) {
                    return;
                }
            }
            mTemp.delete();
        }

        @Override
        public void close() throws IOException {
            try {
                if (mOut != null) {
                    finish(false);
                }
                super.close();
            } finally {
                mConn.disconnect();
            }
        }
    }

    static class Proxy extends NanoHTTPD {
        private final Context mContext;

        Proxy(Context context) {
            super("127.0.0.1", 0);
            mContext = context;
        }

        @Override
        public Response serve(IHTTPSession session) {
            // NanoHTTPD hands over the path percent-decoded: the original url after the slash.
            String url = session.getUri().substring(1);
            String range = session.getHeaders().get("range");
            File file = getCacheFile(mContext, url);
            try {
                if (file.isFile()) {
                    return serveFile(file, url, range);
                }
                // Only a whole-file request is cached; other ranges pass through uncached.
                if ("bytes=0-".equals(range)) {
                    range = null;
                }
                HttpURLConnection conn = connect(url, range);
                int code = conn.getResponseCode();
                InputStream body;
                if (code == 200 && range == null) {
                    body = new CacheStream(conn, file, url);
                } else {
                    body = code >= 400 ? conn.getErrorStream() : conn.getInputStream();
                }
                if (body == null) {
                    body = new ByteArrayInputStream(new byte[0]);
                }
                Response.Status status = Response.Status.lookup(code);
                if (status == null) {
                    status = Response.Status.INTERNAL_ERROR;
                }
                String mime = conn.getContentType() != null ? conn.getContentType() : getMimeTypeForFile(url);
                long length = conn.getContentLengthLong();
                Response res = length >= 0 ? newFixedLengthResponse(status, mime, body, length)
                        : newChunkedResponse(status, mime, body);
                if (conn.getHeaderField("Content-Range") != null) {
                    res.addHeader("Content-Range", conn.getHeaderField("Content-Range"));
                }
                res.addHeader("Accept-Ranges", "bytes");
                return res;
            } catch (IOException e) {
                return newFixedLengthResponse(Response.Status.SERVICE_UNAVAILABLE, MIME_PLAINTEXT, e.toString());
            }
        }

        private Response serveFile(File file, String url, String range) throws IOException {
            long size = file.length();
            long start = 0;
            long end = size - 1;
            boolean partial = false;
            if (range != null && range.startsWith("bytes=")) {
                String[] se = range.substring(6).split("-", 2);
                try {
                    long s = Long.parseLong(se[0].trim());
                    long e = se.length > 1 && se[1].trim().length() > 0 ? Long.parseLong(se[1].trim()) : end;
                    start = s;
                    end = Math.min(e, size - 1);
                    partial = true;
                } catch (NumberFormatException e) {
                }
            }
            if (partial && (start >= size || start > end)) {
                Response res = newFixedLengthResponse(Response.Status.RANGE_NOT_SATISFIABLE, MIME_PLAINTEXT, "");
                res.addHeader("Content-Range", "bytes */" + size);
                return res;
            }
            InputStream in = new FileInputStream(file);
            in.skip(start);
            Response res = newFixedLengthResponse(partial ? Response.Status.PARTIAL_CONTENT : Response.Status.OK,
                    getMimeTypeForFile(url), in, end - start + 1);
            if (partial) {
                res.addHeader("Content-Range", "bytes " + start + "-" + end + "/" + size);
            }
            res.addHeader("Accept-Ranges", "bytes");
            return res;
        }
    }
}
