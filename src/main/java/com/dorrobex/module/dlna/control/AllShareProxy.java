/*
 * Keeps one searcher per process. getInstance returns it and refreshes its application context,
 * startSearch replaces any running Search thread and empties the DeviceOperator, and the thread
 * hands each new renderer to found, which adds it under the lock and then broadcasts. A Search
 * sends its M-SEARCH again whenever three seconds pass with no answer, reads each new LOCATION's
 * description over HTTP, and ends once exitSearch marks it stopped and closes its socket. Holding
 * this object's lock orders list changes against a search being replaced, so a stopped search adds
 * nothing.
 */
package com.dorrobex.module.dlna.control;

import android.content.Context;
import android.content.Intent;

import com.dorrobex.module.upnp.upnp.Device;

import org.w3c.dom.Element;
import org.w3c.dom.NodeList;
import org.xml.sax.SAXException;

import java.io.IOException;
import java.io.InputStream;
import java.net.DatagramPacket;
import java.net.DatagramSocket;
import java.net.HttpURLConnection;
import java.net.InetSocketAddress;
import java.net.SocketException;
import java.net.SocketTimeoutException;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.util.HashSet;
import java.util.Set;

import javax.xml.parsers.DocumentBuilderFactory;
import javax.xml.parsers.ParserConfigurationException;

/**
 * Finds media renderers with SSDP: an M-SEARCH goes to the search address every few seconds
 * from a background thread, every answer's LOCATION is fetched once and read for the friendly
 * name, the UDN and the AVTransport control URL. Each change of the device list is broadcast
 * with {@link #ACTION_DEVICE_CHANGE}.
 */
public class AllShareProxy {

    /** System property, host:port, where the M-SEARCH goes; the standard SSDP group by default. */
    public static final String SEARCH_ADDRESS = "dlna.search.address";
    public static final String ACTION_DEVICE_CHANGE = "com.dorrobex.module.dlna.action.DMR_DEVICE_CHANGE";

    private static final String RENDERER = "urn:schemas-upnp-org:device:MediaRenderer:1";
    private static final String AV_TRANSPORT = "urn:schemas-upnp-org:service:AVTransport:";
    private static final int TIMEOUT = 3000;

    private static AllShareProxy sInstance;

    /**
     * Volatile because the search thread reads it in sendChange while getInstance may replace it.
     */
    private volatile Context mContext;
    private final DeviceOperator mDeviceOperator = new DeviceOperator();
    private Search mSearch;

    private AllShareProxy() {
    }

    public static synchronized AllShareProxy getInstance(Context context) {
        if (sInstance == null) {
            sInstance = new AllShareProxy();
        }
        // Each call replaces the context with the latest caller's application context.
        sInstance.mContext = context.getApplicationContext();
        return sInstance;
    }

    public DeviceOperator getmDeviceOperator() {
        return mDeviceOperator;
    }

    /** Starts a new search; the devices of an earlier one are dropped and must answer again. */
    public void startSearch() {
        boolean changed;
        synchronized (this) {
            // The old search is stopped inside the same lock, so its late finds fail the stopped
            // check in found.
            exitSearch();
            changed = mDeviceOperator.clear();
            try {
                // If no socket can be opened, no search runs and mSearch stays null until the next
                // start.
                mSearch = new Search(new DatagramSocket());
                mSearch.start();
            } catch (SocketException e) {
            }
        }
        // The broadcast goes out after the lock is released, and only when the list had devices to
        // drop.
        if (changed) {
            sendChange();
        }
    }

    /** Stops the search; answers that come later are not read and find nothing. */
    public synchronized void exitSearch() {
        if (mSearch != null) {
            mSearch.stopped = true;
            // Closing the socket makes a blocked receive throw, which ends the thread at once
            // instead of after the timeout.
            mSearch.socket.close();
            mSearch = null;
        }
    }

    private void found(Search search, Device device) {
        synchronized (this) {
            // A device from a stopped search, or one identical to what the list holds, sends no
            // broadcast.
            if (search.stopped || !mDeviceOperator.put(device)) {
                return;
            }
        }
        sendChange();
    }

    private void sendChange() {
        Context context = mContext;
        Intent intent = new Intent(ACTION_DEVICE_CHANGE);
        intent.setPackage(context.getPackageName());
        context.sendBroadcast(intent);
    }

    private class Search extends Thread {

        final DatagramSocket socket;
        volatile boolean stopped;

        Search(DatagramSocket socket) {
            this.socket = socket;
            setDaemon(true);
        }

        @Override
        public void run() {
            // Read when the thread starts, so a changed property takes effect with the next
            // search.
            String address = System.getProperty(SEARCH_ADDRESS, "239.255.255.250:1900");
            int colon = address.lastIndexOf(':');
            InetSocketAddress to = new InetSocketAddress(address.substring(0, colon),
                    Integer.parseInt(address.substring(colon + 1)));
            // MX 3 asks devices to answer within 3 seconds, the same span as the receive timeout.
            byte[] request = ("M-SEARCH * HTTP/1.1\r\nHOST: " + address + "\r\nMAN: \"ssdp:discover\"\r\nMX: 3\r\nST: "
                    + RENDERER + "\r\n\r\n").getBytes(StandardCharsets.UTF_8);
            Set<String> read = new HashSet<>();
            byte[] buffer = new byte[4096];
            try {
                // Each receive waits at most 3 s; a timeout ends the inner loop and the outer one
                // sends the next M-SEARCH, so a steady stream of answers delays the resend.
                socket.setSoTimeout(TIMEOUT);
                while (!stopped) {
                    socket.send(new DatagramPacket(request, request.length, to));
                    try {
                        while (!stopped) {
                            DatagramPacket answer = new DatagramPacket(buffer, buffer.length);
                            socket.receive(answer);
                            String location = header(new String(answer.getData(), 0, answer.getLength(),
                                    StandardCharsets.UTF_8), "LOCATION");
                            // A location is remembered only after its description gives a device,
                            // so one that failed is fetched again when it next answers.
                            if (location != null && !read.contains(location)) {
                                Device device = readDescription(location);
                                if (device != null) {
                                    read.add(location);
                                    found(this, device);
                                }
                            }
                        }
                    } catch (SocketTimeoutException e) {
                    }
                }
            } catch (IOException e) {
            } finally {
                // Closed on every exit; closing it again after exitSearch has no effect.
                socket.close();
            }
        }
    }

    private static String header(String message, String name) {
        for (String line : message.split("\r?\n")) {
            int colon = line.indexOf(':');
            // Names compare case-insensitively after trimming and the first match wins, so
            // 'Location: <url>' yields the url; the status line has no colon and is skipped.
            if (colon > 0 && line.substring(0, colon).trim().equalsIgnoreCase(name)) {
                return line.substring(colon + 1).trim();
            }
        }
        return null;
    }

    /** The device from the description at location, or null if it has no AVTransport or cannot be read. */
    private static Device readDescription(String location) {
        HttpURLConnection connection = null;
        try {
            connection = (HttpURLConnection) new URL(location).openConnection();
            connection.setConnectTimeout(TIMEOUT);
            connection.setReadTimeout(TIMEOUT);
            Element root;
            try (InputStream in = connection.getInputStream()) {
                root = DocumentBuilderFactory.newInstance().newDocumentBuilder().parse(in).getDocumentElement();
            }
            String base = text(root, "URLBase");
            // An empty URLBase falls back to the description's own URL as the base.
            URL baseUrl = new URL(base.isEmpty() ? location : base);
            NodeList services = root.getElementsByTagName("service");
            for (int i = 0; i < services.getLength(); i++) {
                Element service = (Element) services.item(i);
                // Only the prefix is compared, so any AVTransport version qualifies; the first
                // such service wins.
                if (text(service, "serviceType").startsWith(AV_TRANSPORT)) {
                    // A relative controlURL resolves against the base: one starting with '/'
                    // replaces the base's whole path, any other replaces its last segment.
                    return new Device(text(root, "friendlyName"), text(root, "UDN"),
                            new URL(baseUrl, text(service, "controlURL")).toString());
                }
            }
        } catch (IOException | ParserConfigurationException | SAXException e) {
        } finally {
            if (connection != null) {
                connection.disconnect();
            }
        }
        return null;
    }

    private static String text(Element element, String tag) {
        NodeList nodes = element.getElementsByTagName(tag);
        // Searches all descendants and takes the first in document order; a missing tag gives an
        // empty string, never null.
        return nodes.getLength() == 0 ? "" : nodes.item(0).getTextContent().trim();
    }
}
