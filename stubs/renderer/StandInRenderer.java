/*
 * Answers UPnP control only for the transport actions it models, and keeps URI, state and position
 * in fields that are read through its getters rather than through UPnP queries.
 */
package renderer;

import org.w3c.dom.Element;
import org.w3c.dom.NodeList;

import java.io.ByteArrayInputStream;
import java.io.IOException;
import java.net.DatagramPacket;
import java.net.DatagramSocket;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.util.HashMap;
import java.util.Map;
import java.util.UUID;

import javax.xml.parsers.DocumentBuilderFactory;

import fi.iki.elonen.NanoHTTPD;

/**
 * Stands in for a DLNA TV (a UPnP media renderer) on 127.0.0.1: a UDP socket on a port of its own
 * answers M-SEARCH for media renderers with the LOCATION of its description, and an HTTP server
 * serves that description and the AVTransport control, keeping the state the actions set
 * (URI, PLAYING / PAUSED_PLAYBACK / STOPPED, position). Point the search there with
 * {@code System.setProperty("dlna.search.address", renderer.getSearchAddress())}.
 */
public class StandInRenderer extends NanoHTTPD {

    private static final String RENDERER = "urn:schemas-upnp-org:device:MediaRenderer:1";
    private static final String AV_TRANSPORT = "urn:schemas-upnp-org:service:AVTransport:1";

    private final String mName;
    private final String mUdn = "uuid:" + UUID.randomUUID();
    private final DatagramSocket mSsdp;
    private volatile String mUri = "";
    private volatile String mState = "NO_MEDIA_PRESENT";
    private volatile String mPosition = "00:00:00";

    private StandInRenderer(String name) throws IOException {
        super("127.0.0.1", 0);
        mName = name;
        mSsdp = new DatagramSocket(new InetSocketAddress(InetAddress.getByName("127.0.0.1"), 0));
    }

    public static StandInRenderer start(String name) throws IOException {
        final StandInRenderer renderer = new StandInRenderer(name);
        renderer.start(NanoHTTPD.SOCKET_READ_TIMEOUT, true);
        Thread ssdp = new Thread(new Runnable() {
            @Override
            public void run() {
                renderer.answerSearches();
            }
        }, "StandInRenderer");
        ssdp.setDaemon(true);
        ssdp.start();
        return renderer;
    }

    @Override
    public void stop() {
        mSsdp.close();
        super.stop();
    }

    /** host:port where it hears M-SEARCH. */
    public String getSearchAddress() {
        return "127.0.0.1:" + mSsdp.getLocalPort();
    }

    public String getName() {
        return mName;
    }

    public String getUdn() {
        return mUdn;
    }

    public String getUri() {
        return mUri;
    }

    public String getState() {
        return mState;
    }

    public String getPosition() {
        return mPosition;
    }

    private void answerSearches() {
        byte[] buffer = new byte[4096];
        try {
            while (true) {
                DatagramPacket packet = new DatagramPacket(buffer, buffer.length);
                mSsdp.receive(packet);
                String request = new String(packet.getData(), 0, packet.getLength(), StandardCharsets.UTF_8);
                if (request.startsWith("M-SEARCH") && (request.contains(RENDERER) || request.contains("ssdp:all"))) {
                    byte[] answer = ("HTTP/1.1 200 OK\r\nCACHE-CONTROL: max-age=1800\r\nEXT:\r\nLOCATION: http://127.0.0.1:"
                            + getListeningPort() + "/dev/description.xml\r\nST: " + RENDERER + "\r\nUSN: " + mUdn
                            + "::" + RENDERER + "\r\n\r\n").getBytes(StandardCharsets.UTF_8);
                    mSsdp.send(new DatagramPacket(answer, answer.length, packet.getSocketAddress()));
                }
            }
        } catch (IOException e) {
            // closed by stop()
        }
    }

    @Override
    public Response serve(IHTTPSession session) {
        if (session.getMethod() == Method.GET && session.getUri().equals("/dev/description.xml")) {
            // The control URL is relative, to be resolved against this description's location.
            return newFixedLengthResponse(Response.Status.OK, "text/xml", "<?xml version=\"1.0\"?>"
                    + "<root xmlns=\"urn:schemas-upnp-org:device-1-0\"><device><deviceType>" + RENDERER
                    + "</deviceType><friendlyName>" + mName + "</friendlyName><UDN>" + mUdn + "</UDN><serviceList>"
                    + "<service><serviceType>urn:schemas-upnp-org:service:RenderingControl:1</serviceType>"
                    + "<controlURL>rc/control</controlURL></service>"
                    + "<service><serviceType>" + AV_TRANSPORT + "</serviceType>"
                    + "<controlURL>avt/control</controlURL></service></serviceList></device></root>");
        }
        // Only the AVTransport control is served here. Posts to rc/control, which the description
        // lists, get 404 in this stub, unlike a real renderer, which answers RenderingControl
        // actions there.
        if (session.getMethod() != Method.POST || !session.getUri().equals("/dev/avt/control")) {
            return newFixedLengthResponse(Response.Status.NOT_FOUND, MIME_PLAINTEXT, "not found");
        }
        String soapAction = session.getHeaders().get("soapaction");
        String action = soapAction == null ? "" : soapAction.substring(soapAction.indexOf('#') + 1).replace("\"", "");
        Element body;
        try {
            Map<String, String> files = new HashMap<>();
            session.parseBody(files);
            body = DocumentBuilderFactory.newInstance().newDocumentBuilder().parse(new ByteArrayInputStream(
                    files.get("postData").getBytes(StandardCharsets.UTF_8))).getDocumentElement();
        } catch (Exception e) {
            return fault(402, "Invalid Args");
        }
        if (action.equals("SetAVTransportURI")) {
            mUri = text(body, "CurrentURI");
            mState = "STOPPED";
            mPosition = "00:00:00";
        } else if (action.equals("Play") && !mUri.isEmpty()) {
            // In this stub the position never advances while PLAYING; only Seek, Stop and
            // SetAVTransportURI change it.
            mState = "PLAYING";
        } else if (action.equals("Pause") && mState.equals("PLAYING")) {
            mState = "PAUSED_PLAYBACK";
        } else if (action.equals("Stop") && !mUri.isEmpty()) {
            mState = "STOPPED";
            mPosition = "00:00:00";
        } else if (action.equals("Seek") && text(body, "Unit").equals("REL_TIME")
                && text(body, "Target").matches("\\d+:\\d\\d:\\d\\d") && !mUri.isEmpty()) {
            mPosition = text(body, "Target");
        } else if (action.matches("Play|Pause|Stop|Seek")) {
            return fault(701, "Transition not available");
        } else {
            // GetTransportInfo, GetPositionInfo and GetMediaInfo also end here with 401 in this
            // stub, unlike the AVTransport service, which requires them.
            return fault(401, "Invalid Action");
        }
        return newFixedLengthResponse(Response.Status.OK, "text/xml; charset=\"utf-8\"", "<?xml version=\"1.0\"?>"
                + "<s:Envelope xmlns:s=\"http://schemas.xmlsoap.org/soap/envelope/\"><s:Body><u:" + action
                + "Response xmlns:u=\"" + AV_TRANSPORT + "\"/></s:Body></s:Envelope>");
    }

    private static Response fault(int code, String description) {
        return newFixedLengthResponse(Response.Status.INTERNAL_ERROR, "text/xml; charset=\"utf-8\"", "<?xml version=\"1.0\"?>"
                + "<s:Envelope xmlns:s=\"http://schemas.xmlsoap.org/soap/envelope/\"><s:Body><s:Fault>"
                + "<faultcode>s:Client</faultcode><faultstring>UPnPError</faultstring><detail>"
                + "<UPnPError xmlns=\"urn:schemas-upnp-org:control-1-0\"><errorCode>" + code + "</errorCode>"
                + "<errorDescription>" + description + "</errorDescription></UPnPError></detail></s:Fault>"
                + "</s:Body></s:Envelope>");
    }

    private static String text(Element element, String tag) {
        NodeList nodes = element.getElementsByTagName(tag);
        return nodes.getLength() == 0 ? "" : nodes.item(0).getTextContent();
    }
}
