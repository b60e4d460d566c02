/*
 * Sends UPnP AVTransport control actions to a renderer as SOAP POST requests and reports each
 * outcome. Each public command becomes one or two action and argument pairs handed to send. send
 * queues them on a single shared daemon thread, so commands from all instances run one at a time
 * in the order issued. The callback is taken when a command is issued, and the result is posted to
 * the main looper, where report maps the command kind to one callback method. A chain stops at its
 * first failed action, so a failed SetAVTransportURI means Play is never sent.
 */
package com.dorrobex.module.dlna.control.rendercontrol;

import android.os.Handler;
import android.os.Looper;

import com.dorrobex.module.upnp.upnp.Device;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.util.Locale;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.ThreadFactory;

/**
 * Drives a renderer's AVTransport with SOAP actions. The actions run one after another on a
 * background thread; each result goes to the registered callback on the main thread.
 */
public class RemotePlayer {

    private static final String AV_TRANSPORT = "urn:schemas-upnp-org:service:AVTransport:1";
    private static final int TIMEOUT = 5000;
    /**
     * Command kinds carried from send to report to pick the callback method; any other value falls
     * to the seek branch there.
     */
    private static final int PLAY = 0, REPLAY = 1, PAUSE = 2, STOP = 3, SEEK = 4;

    /**
     * Static, so every RemotePlayer shares one queue; the thread is a daemon and does not keep the
     * process alive.
     */
    private static final ExecutorService ACTIONS = Executors.newSingleThreadExecutor(new ThreadFactory() {
        @Override
        public Thread newThread(Runnable runnable) {
            Thread thread = new Thread(runnable, "RemotePlayer");
            thread.setDaemon(true);
            return thread;
        }
    });

    /**
     * Bound to the main looper, so callbacks run on the UI thread whichever thread issued the
     * command.
     */
    private final Handler mHandler = new Handler(Looper.getMainLooper());
    /**
     * Volatile so a value set on one thread is seen by send when it is called on another.
     */
    private volatile IRemotePlayback.Callback mCallback;

    public void registerCallback(IRemotePlayback.Callback callback) {
        mCallback = callback;
    }

    /** Actions sent before still report to it, so a stop sent just before is heard. */
    public void unregisterCallback() {
        mCallback = null;
    }

    public void play(Device device, String url) {
        // Sets the URI with empty metadata, then plays at normal speed; the URL is XML-escaped
        // because it goes inside the SOAP body.
        send(device, PLAY, "SetAVTransportURI", "<CurrentURI>" + escape(url)
                + "</CurrentURI><CurrentURIMetaData></CurrentURIMetaData>", "Play", "<Speed>1</Speed>");
    }

    public void play(Device device) {
        // Resumes whatever URI the renderer already holds, without setting one.
        send(device, REPLAY, "Play", "<Speed>1</Speed>");
    }

    public void pause(Device device) {
        send(device, PAUSE, "Pause", "");
    }

    public void stop(Device device) {
        send(device, STOP, "Stop", "");
    }

    /** Seeks to ms from the start of the track (REL_TIME, whole seconds). */
    public void seekTo(Device device, int ms) {
        // Integer division drops the milliseconds: 3725400 ms gives s = 3725, sent as 01:02:05.
        int s = ms / 1000;
        send(device, SEEK, "Seek", "<Unit>REL_TIME</Unit><Target>"
                + String.format(Locale.US, "%02d:%02d:%02d", s / 3600, s / 60 % 60, s % 60) + "</Target>");
    }

    /** Runs the actions (name, arguments, name, arguments...) until one fails, then reports. */
    private void send(final Device device, final int what, final String... actions) {
        // Read now on the caller's thread, not when the queued task finishes.
        final IRemotePlayback.Callback callback = mCallback;
        ACTIONS.execute(new Runnable() {
            @Override
            public void run() {
                // A null device fails at once, with no network call, and failure is still
                // reported.
                boolean ok = device != null;
                // The varargs alternate name and arguments, so the loop steps by two; each public
                // method passes an even count.
                for (int i = 0; ok && i < actions.length; i += 2) {
                    // The control URL is read for each action, at run time on the background
                    // thread.
                    ok = soap(device.getControlURL(), actions[i], actions[i + 1]);
                }
                final boolean success = ok;
                mHandler.post(new Runnable() {
                    @Override
                    public void run() {
                        report(callback, what, success);
                    }
                });
            }
        });
    }

    private void report(IRemotePlayback.Callback callback, int what, boolean success) {
        // No callback registered at issue time means the result is dropped.
        if (callback == null) {
            return;
        }
        switch (what) {
            case PLAY:
                callback.onPlayComplete(success);
                break;
            case REPLAY:
                callback.onRePlayComplete(success);
                break;
            case PAUSE:
                callback.onPauseComplete(success);
                break;
            case STOP:
                callback.onStopComplete(success);
                break;
            default:
                callback.onSeekComplete(success);
                break;
        }
    }

    private static boolean soap(String controlURL, String action, String arguments) {
        // Builds the envelope with InstanceID 0 ahead of the arguments; arguments are inserted as
        // given, so callers escape any text in them.
        String body = "<?xml version=\"1.0\" encoding=\"utf-8\"?>"
                + "<s:Envelope xmlns:s=\"http://schemas.xmlsoap.org/soap/envelope/\""
                + " s:encodingStyle=\"http://schemas.xmlsoap.org/soap/encoding/\"><s:Body>"
                + "<u:" + action + " xmlns:u=\"" + AV_TRANSPORT + "\"><InstanceID>0</InstanceID>" + arguments
                + "</u:" + action + "></s:Body></s:Envelope>";
        // The byte length, not the string length, sets the streaming length, since UTF-8 may use
        // several bytes per character.
        byte[] data = body.getBytes(StandardCharsets.UTF_8);
        HttpURLConnection connection = null;
        try {
            connection = (HttpURLConnection) new URL(controlURL).openConnection();
            // Five seconds for connecting and for each read, so an unreachable renderer fails an
            // action in bounded time instead of holding the queue.
            connection.setConnectTimeout(TIMEOUT);
            connection.setReadTimeout(TIMEOUT);
            connection.setRequestMethod("POST");
            connection.setDoOutput(true);
            connection.setFixedLengthStreamingMode(data.length);
            connection.setRequestProperty("Content-Type", "text/xml; charset=\"utf-8\"");
            // The quoted header names the service type and action, matching the body element.
            connection.setRequestProperty("SOAPACTION", "\"" + AV_TRANSPORT + "#" + action + "\"");
            try (OutputStream out = connection.getOutputStream()) {
                out.write(data);
            }
            // Only HTTP 200 counts as success; a SOAP fault normally comes back as 500 and fails
            // the action.
            boolean ok = connection.getResponseCode() == HttpURLConnection.HTTP_OK;
            // The answer (or the fault) is read to its end before the connection is dropped.
            try (InputStream in = ok ? connection.getInputStream() : connection.getErrorStream()) {
                // The request bytes are reused as the read buffer, since they were already
                // written.
                while (in != null && in.read(data) != -1) {
                }
            }
            return ok;
        } catch (IOException e) {
            // Any I/O error, including a malformed URL or a timeout, fails the action.
            return false;
        } finally {
            if (connection != null) {
                // Runs on success and on failure alike.
                connection.disconnect();
            }
        }
    }

    private static String escape(String text) {
        // The ampersand is replaced first so the entities added after it are not escaped again:
        // a&b<c becomes a&amp;b&lt;c.
        return text.replace("&", "&amp;").replace("<", "&lt;").replace(">", "&gt;").replace("\"", "&quot;");
    }
}
