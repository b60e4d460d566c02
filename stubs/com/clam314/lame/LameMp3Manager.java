/*
 * Small working replacement for the clam314 LAME MP3 recorder library, which no registry here
 * serves: records 16-bit PCM with android.media.AudioRecord at the configured rate and channels,
 * reports the level of each read as decibels x 100, and encodes MP3 with the served jump3r encoder
 * into the given file. Listener calls arrive on the main thread.
 */
package com.clam314.lame;

import android.media.AudioFormat;
import android.media.AudioRecord;
import android.media.MediaRecorder;
import android.os.Handler;
import android.os.Looper;

import de.sciss.jump3r.lowlevel.LameEncoder;

import java.io.File;
import java.io.FileOutputStream;
import java.io.OutputStream;

public class LameMp3Manager {
    public static final LameMp3Manager instance = new LameMp3Manager();

    private static final int BIT_RATE = 128;

    private int sampleRate = 44100;
    private int channels = 2;
    private volatile boolean recording = false;
    private volatile boolean pauseing = false;
    private volatile Recording current;
    private MediaRecorderListener listener;

    /** One recording's run: its stop and cancel flags belong to it alone. */
    private static class Recording {
        volatile boolean stop = false;
        volatile boolean cancel = false;
    }

    public boolean isRecording() {
        return recording;
    }

    public boolean isPauseing() {
        return pauseing;
    }

    public void setConfig(int sampleRate, int channels) {
        this.sampleRate = sampleRate;
        this.channels = channels;
    }

    public void setMediaRecorderListener(MediaRecorderListener listener) {
        this.listener = listener;
    }

    public void startRecorder(final String path) {
        final Recording run = new Recording();
        final int rate = sampleRate;
        final int channelCount = channels == 1 ? 1 : 2;
        current = run;
        recording = true;
        pauseing = false;
        new Thread("LameMp3Recorder") {
            @Override
            public void run() {
                record(run, path, rate, channelCount);
            }
        }.start();
    }

    public void pauseRecord() {
        pauseing = true;
    }

    public void resumeRecord() {
        pauseing = false;
    }

    /** Finishes the file; onRecorderFinish follows once it is written. */
    public void stopRecorder() {
        end(false);
    }

    /** Drops the recording and its file; nothing is reported. */
    public void cancelRecorder() {
        end(true);
    }

    private void end(boolean cancel) {
        Recording run = current;
        if (run != null) {
            run.cancel = cancel;
            run.stop = true;
        }
        current = null;
        recording = false;
        pauseing = false;
    }

    private void record(Recording run, String path, int rate, int channelCount) {
        AudioRecord audioRecord = null;
        LameEncoder encoder = null;
        File file = new File(path);
        boolean failed = false;
        try {
            int channelConfig = channelCount == 1 ? AudioFormat.CHANNEL_IN_MONO : AudioFormat.CHANNEL_IN_STEREO;
            // One read is a tenth of a second of sound, or the device's minimum buffer if larger.
            int frameSize = channelCount * 2;
            int bufferSize = Math.max(AudioRecord.getMinBufferSize(rate, channelConfig, AudioFormat.ENCODING_PCM_16BIT),
                    rate / 10 * frameSize) / frameSize * frameSize;
            audioRecord = new AudioRecord(MediaRecorder.AudioSource.MIC, rate, channelConfig,
                    AudioFormat.ENCODING_PCM_16BIT, bufferSize);
            encoder = new LameEncoder(new javax.sound.sampled.AudioFormat(rate, 16, channelCount, true, false),
                    BIT_RATE, channelCount == 1 ? LameEncoder.CHANNEL_MODE_MONO : LameEncoder.CHANNEL_MODE_JOINT_STEREO,
                    LameEncoder.QUALITY_MIDDLE, false);
            if (file.getParentFile() != null) {
                file.getParentFile().mkdirs();
            }
            byte[] pcm = new byte[bufferSize];
            byte[] mp3 = new byte[encoder.getMP3BufferSize()];
            try (OutputStream out = new FileOutputStream(file)) {
                audioRecord.startRecording();
                while (!run.stop) {
                    int read = audioRecord.read(pcm, 0, pcm.length);
                    if (read < 0) {
                        throw new IllegalStateException("AudioRecord read " + read);
                    }
                    if (read == 0 || pauseing || run.stop) {
                        continue;
                    }
                    postDecibels(decibels(pcm, read));
                    int pcmChunk = encoder.getPCMBufferSize();
                    for (int offset = 0; offset < read; offset += pcmChunk) {
                        int bytes = encoder.encodeBuffer(pcm, offset, Math.min(pcmChunk, read - offset), mp3);
                        out.write(mp3, 0, bytes);
                    }
                }
                out.write(mp3, 0, encoder.encodeFinish(mp3));
            }
        } catch (Exception e) {
            e.printStackTrace();
            failed = true;
        } finally {
            if (encoder != null) {
                encoder.close();
            }
            if (audioRecord != null) {
                if (audioRecord.getRecordingState() == AudioRecord.RECORDSTATE_RECORDING) {
                    audioRecord.stop();
                }
                audioRecord.release();
            }
        }
        if (run.cancel || failed) {
            file.delete();
        }
        if (failed) {
            if (current == run) {
                current = null;
                recording = false;
                pauseing = false;
            }
            post(new Runnable() {
                @Override
                public void run() {
                    if (listener != null) {
                        listener.onRecorderError();
                    }
                }
            });
        } else if (!run.cancel) {
            final String finished = file.getAbsolutePath();
            post(new Runnable() {
                @Override
                public void run() {
                    if (listener != null) {
                        listener.onRecorderFinish(0, finished);
                    }
                }
            });
        }
    }

    /** The level of little-endian 16-bit samples: 20 log10 of their root mean square, 0 for silence. */
    static int decibels(byte[] pcm, int length) {
        double sum = 0;
        int count = length / 2;
        for (int i = 0; i + 1 < length; i += 2) {
            short sample = (short) ((pcm[i] & 0xff) | (pcm[i + 1] << 8));
            sum += sample * (double) sample;
        }
        if (count == 0 || sum == 0) {
            return 0;
        }
        double rms = Math.sqrt(sum / count);
        return (int) Math.max(0, Math.round(20 * Math.log10(rms) * 100));
    }

    private void postDecibels(final int volume) {
        post(new Runnable() {
            @Override
            public void run() {
                if (listener != null) {
                    listener.onRecorderDecibels(volume);
                }
            }
        });
    }

    private static void post(Runnable runnable) {
        new Handler(Looper.getMainLooper()).post(runnable);
    }
}
