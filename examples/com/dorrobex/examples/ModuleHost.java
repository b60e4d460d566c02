/*
 * Runs one JSON script against a module under Robolectric. run reads the script and builds an
 * activity holding a UZWebView whose widget folder sits beside the script. It installs the
 * media-duration and microphone providers, optionally starts a renderer and puts its search
 * address in a system property, then creates the module by reflection and calls jsmethod_<name>
 * for each call entry. Every call gets a context whose callback prints the reply, and runFor
 * advances the main looper and real time between calls so late replies print too. An optional
 * screenshot, onClean unless clean is false, and a renderer report come last.
 */
package com.dorrobex.examples;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.os.Looper;
import android.view.View;

import com.uzmap.pkg.uzcore.UZWebView;
import com.uzmap.pkg.uzcore.uzmodule.UZModule;
import com.uzmap.pkg.uzcore.uzmodule.UZModuleContext;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowAudioRecord;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.util.DataSource;

import renderer.StandInRenderer;

import java.io.File;
import java.io.FileOutputStream;
import java.io.OutputStream;
import java.io.RandomAccessFile;
import java.io.UnsupportedEncodingException;
import java.lang.reflect.Field;
import java.lang.reflect.Method;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.time.Duration;
import java.util.Iterator;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

/**
 * The start: plays the APICloud engine's part for one JSON script. Run it with
 * {@code mvn -q test -Dtest=ModuleHost -Dscript=examples/recorder.json}.
 *
 * <pre>
 * { "module": "com.dorrobex.audio.zhaofei.AudioRecordPlusModule",
 *   "media": { "http://host/a.mp4": 30000 },          durations in ms that the platform reports
 *   "microphone": { "frequency": 440, "amplitude": 0.5 },   a tone the microphone hears
 *   "screenshot": "target/window.png",                 optional, written at the end
 *   "renderer": { "name": "Stand-in TV" },             optional, a DLNA TV the search finds
 *   "calls": [ { "method": "startRecord", "args": { ... }, "wait": 1000 } ] }
 * </pre>
 *
 * Every reply is printed as one line, {@code <method> success {...}} or
 * {@code <method> error {...} {...}}, late ones (events) included.
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
@Config(qualifiers = "w360dp-h640dp-mdpi")
public class ModuleHost {

    @Test
    public void run() throws Exception {
        // Without -Dscript the test prints a hint and returns, so a plain test run passes without
        // doing anything.
        String scriptPath = System.getProperty("script", "");
        if (scriptPath.isEmpty()) {
            System.out.println("ModuleHost: give a script with -Dscript=FILE");
            return;
        }
        File scriptFile = new File(scriptPath).getAbsoluteFile();
        // The whole script is read as UTF-8 and parsed up front; a malformed file throws here,
        // before any activity exists.
        JSONObject script = new JSONObject(new String(Files.readAllBytes(scriptFile.toPath()), StandardCharsets.UTF_8));

        // setup() takes the activity through create, start and resume, so it has a window to draw
        // later; the Config qualifiers give it a 360 by 640 pixel screen at mdpi.
        final Activity activity = Robolectric.buildActivity(Activity.class).setup().get();
        // Widget paths resolve against the script's folder, not the working directory.
        UZWebView webView = new UZWebView(activity, new File(scriptFile.getParentFile(), "widget"));
        activity.setContentView(webView);
        // Both providers are installed before the module exists and before any call, so every
        // player and recorder it makes sees them.
        setMedia(activity, script.optJSONObject("media"));
        setMicrophone(script.optJSONObject("microphone"));
        JSONObject rendererArgs = script.optJSONObject("renderer");
        StandInRenderer renderer = rendererArgs == null ? null : StandInRenderer.start(rendererArgs.optString("name", "Stand-in TV"));
        if (renderer != null) {
            // AllShareProxy's search thread reads this property each time a search starts, so it
            // must be set before the first call that searches.
            System.setProperty("dlna.search.address", renderer.getSearchAddress());
        }

        // The module class needs a public constructor taking a UZWebView; any other shape fails
        // here with a reflection exception.
        UZModule module = (UZModule) Class.forName(script.getString("module"))
                .getConstructor(UZWebView.class).newInstance(webView);
        JSONArray calls = script.optJSONArray("calls");
        for (int i = 0; calls != null && i < calls.length(); i++) {
            JSONObject call = calls.getJSONObject(i);
            final String method = call.getString("method");
            // A reply may come long after the call returns, from a looper task or another thread;
            // the callback keeps method, so each line still names its call.
            UZModuleContext context = new UZModuleContext(webView, call.optJSONObject("args"),
                    new UZModuleContext.Callback() {
                        @Override
                        public void onReply(JSONObject ret, JSONObject err) {
                            System.out.println(method + (err == null ? " success " + ret : " error " + ret + " " + err));
                        }
                    });
            // startRecord becomes jsmethod_startRecord, a public method taking a UZModuleContext.
            // An unknown name throws NoSuchMethodException, and an exception from the method
            // arrives wrapped in InvocationTargetException; either ends the run.
            module.getClass().getMethod("jsmethod_" + method, UZModuleContext.class).invoke(module, context);
            // A missing wait is 0, which still gives one 10 ms slice and a final idle, so replies
            // posted to the main looper print before the next call.
            runFor(call.optLong("wait", 0));
        }
        String screenshot = script.optString("screenshot", "");
        if (!screenshot.isEmpty()) {
            // Taken after all calls and waits, so it shows the window's final state.
            saveScreenshot(activity.getWindow().getDecorView(), new File(screenshot));
        }
        if (script.optBoolean("clean", true)) {
            // onClean is looked up on UZModule because it is not public there; invoke still
            // dispatches to the module's own override if it has one.
            Method onClean = UZModule.class.getDeclaredMethod("onClean");
            onClean.setAccessible(true);
            onClean.invoke(module);
            // Gives work started by onClean time to finish and print before the renderer is
            // reported.
            runFor(200);
        }
        if (renderer != null) {
            System.out.println("renderer " + renderer.getState() + " " + renderer.getPosition() + " " + renderer.getUri());
            renderer.stop();
        }
    }

    /** Lets the main looper and the background threads run for about this many milliseconds. */
    public static void runFor(long millis) throws InterruptedException {
        // Alternating 10 ms of looper time with 10 ms of real sleep keeps the main looper's clock
        // close to real time while other threads run. 1000 ms gives about 100 slices, and the
        // do-while runs at least one slice even for 0.
        long end = System.currentTimeMillis() + millis;
        do {
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(10));
            Thread.sleep(10);
        } while (System.currentTimeMillis() < end);
        shadowOf(Looper.getMainLooper()).idle();
    }

    /** Durations by URL from the script; files that the app wrote are measured (MP3 frames). */
    public static void setMedia(final Activity activity, final JSONObject media) {
        ShadowMediaPlayer.setMediaInfoProvider(new ShadowMediaPlayer.MediaInfoProvider() {
            @Override
            public ShadowMediaPlayer.MediaInfo get(DataSource source) {
                DataSource origin = originOf(source);
                if (media != null) {
                    for (Iterator<String> it = media.keys(); it.hasNext(); ) {
                        String url = it.next();
                        // A script URL matches whether the player got it directly or through the
                        // local proxy; the first matching key wins, with a preparation delay of
                        // 100 ms.
                        if (source.equals(DataSource.toDataSource(url)) || origin.equals(DataSource.toDataSource(url))) {
                            return new ShadowMediaPlayer.MediaInfo(media.optInt(url), 100);
                        }
                    }
                }
                // A source not in the script may be a file the app wrote under its files folder;
                // it is found by path and measured, with no delay. With no match the provider
                // returns null.
                File file = find(activity.getFilesDir(), source);
                return file == null ? null : new ShadowMediaPlayer.MediaInfo(mp3Duration(file), 0);
            }
        });
    }

    /**
     * Group 1 is everything after the port's slash, still URL-encoded.
     */
    private static final Pattern PROXIED = Pattern.compile("http://127\\.0\\.0\\.1:\\d+/(.+)");

    /** A caching proxy's http://127.0.0.1:PORT/<URL-encoded url> stands for the url behind it. */
    private static DataSource originOf(DataSource source) {
        try {
            // DataSource keeps its string in a private field; reading it by reflection lets the
            // proxied form be recognized.
            Field field = DataSource.class.getDeclaredField("dataSource");
            field.setAccessible(true);
            Matcher proxied = PROXIED.matcher((String) field.get(source));
            // Decoding turns %3A and %2F back into ':' and '/', so the encoded path yields the URL
            // the script lists; a source that does not match is returned as it is.
            return proxied.matches() ? DataSource.toDataSource(URLDecoder.decode(proxied.group(1), "UTF-8")) : source;
        } catch (ReflectiveOperationException | UnsupportedEncodingException e) {
            // Only reflection or encoding failures reach here; they stop the run.
            throw new IllegalStateException(e);
        }
    }

    /**
     * Depth first, returning the first file whose absolute path is the same data source; null for
     * an unreadable folder or no match.
     */
    private static File find(File dir, DataSource source) {
        File[] files = dir.listFiles();
        for (int i = 0; files != null && i < files.length; i++) {
            File found = files[i].isDirectory() ? find(files[i], source)
                    : source.equals(DataSource.toDataSource(files[i].getAbsolutePath())) ? files[i] : null;
            if (found != null) {
                return found;
            }
        }
        return null;
    }

    /**
     * Kilobits per second by the header's 4-bit bitrate index, one row for MPEG-1 and one for
     * MPEG-2 and 2.5 layer III; indexes 0 and 15 are rejected before lookup.
     */
    private static final int[] BITRATES_V1 = {0, 32, 40, 48, 56, 64, 80, 96, 112, 128, 160, 192, 224, 256, 320};
    private static final int[] BITRATES_V2 = {0, 8, 16, 24, 32, 40, 48, 56, 64, 80, 96, 112, 128, 144, 160};
    /**
     * Sample rates by the 2-bit index for MPEG-1; MPEG-2 halves them and MPEG-2.5 quarters them.
     */
    private static final int[] RATES_V1 = {44100, 48000, 32000};

    /** Milliseconds of an MPEG layer III file, counted frame by frame. */
    static int mp3Duration(File file) {
        try (RandomAccessFile in = new RandomAccessFile(file, "r")) {
            byte[] data = new byte[(int) in.length()];
            in.readFully(data);
            double seconds = 0;
            int pos = 0;
            // Each position is tried as a 4-byte header; one that is not a valid layer III header
            // moves on by a single byte, which steps over tags and other bytes between frames.
            while (pos + 4 <= data.length) {
                int h = ((data[pos] & 0xff) << 24) | ((data[pos + 1] & 0xff) << 16) | ((data[pos + 2] & 0xff) << 8) | (data[pos + 3] & 0xff);
                int version = (h >> 19) & 3;
                int bitrateIndex = (h >> 12) & 15;
                int rateIndex = (h >> 10) & 3;
                // Rejects a missing 11-bit sync, a layer other than III, the reserved version, a
                // free or bad bitrate index and the reserved rate index.
                if ((h >>> 21) != 0x7ff || ((h >> 17) & 3) != 1 || version == 1 || bitrateIndex == 0 || bitrateIndex == 15 || rateIndex == 3) {
                    pos++;
                    continue;
                }
                boolean v1 = version == 3;
                int rate = RATES_V1[rateIndex] / (v1 ? 1 : version == 2 ? 2 : 4);
                int bitrate = (v1 ? BITRATES_V1 : BITRATES_V2)[bitrateIndex] * 1000;
                int samples = v1 ? 1152 : 576;
                // Frame length is samples/8 times bitrate over rate, plus the padding bit: at 128
                // kbit/s and 44100 Hz, 144*128000/44100 is 417 in integer division, 418 with
                // padding.
                pos += samples / 8 * bitrate / rate + ((h >> 9) & 1);
                // Each MPEG-1 frame at 44100 Hz adds 1152/44100 s, about 26.1 ms.
                seconds += samples / (double) rate;
            }
            return (int) Math.round(seconds * 1000);
        } catch (Exception e) {
            // An unreadable file gives a duration of 0 instead of an exception.
            return 0;
        }
    }

    /** The microphone hears a sine tone, delivered at the pace of real time. */
    public static void setMicrophone(JSONObject microphone) {
        if (microphone == null) {
            return;
        }
        final double frequency = microphone.optDouble("frequency", 440);
        // Amplitude is a share of full 16-bit scale: 0.5 gives about 16383.
        final double amplitude = microphone.optDouble("amplitude", 0.5) * Short.MAX_VALUE;
        ShadowAudioRecord.setSourceProvider(record -> new ShadowAudioRecord.AudioRecordSource() {
            // The frame counter runs on across reads, so the tone's phase is continuous between
            // buffers.
            private long frame = 0;

            @Override
            public int readInByteArray(byte[] data, int offset, int size, boolean blocking) {
                int channels = record.getChannelCount();
                int rate = record.getSampleRate();
                // Samples are 16-bit, so a frame is 2 bytes per channel; trailing bytes that do
                // not make a whole frame are neither written nor counted.
                int frames = size / (2 * channels);
                for (int f = 0; f < frames; f++, frame++) {
                    short sample = (short) (amplitude * Math.sin(2 * Math.PI * frequency * frame / rate));
                    for (int c = 0; c < channels; c++) {
                        int at = offset + (f * channels + c) * 2;
                        // Little-endian, low byte first, with the same sample in every channel.
                        data[at] = (byte) sample;
                        data[at + 1] = (byte) (sample >> 8);
                    }
                }
                try {
                    // Sleeping for the length of the audio just delivered paces reads at real
                    // time: 3200 bytes mono at 16000 Hz is 1600 frames, or 100 ms.
                    Thread.sleep(frames * 1000L / rate);
                } catch (InterruptedException e) {
                    Thread.currentThread().interrupt();
                }
                return frames * 2 * channels;
            }
        });
    }

    static void saveScreenshot(View root, File file) throws Exception {
        // The view must already be laid out, since a zero width or height makes createBitmap
        // throw; NATIVE graphics mode makes draw produce real pixels.
        Bitmap bitmap = Bitmap.createBitmap(root.getWidth(), root.getHeight(), Bitmap.Config.ARGB_8888);
        root.draw(new Canvas(bitmap));
        if (file.getAbsoluteFile().getParentFile() != null) {
            file.getAbsoluteFile().getParentFile().mkdirs();
        }
        try (OutputStream out = new FileOutputStream(file)) {
            // PNG is lossless, so the quality argument has no effect.
            bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
        }
        System.out.println("screenshot " + file.getPath());
    }
}
