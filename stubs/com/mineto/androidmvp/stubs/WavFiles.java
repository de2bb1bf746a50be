package com.mineto.androidmvp.stubs;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.RandomAccessFile;
import java.lang.reflect.Field;
import java.nio.ByteBuffer;
import java.nio.ByteOrder;

import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.util.DataSource;

/**
 * Stand-in for the media decoders Robolectric lacks: writes 8-bit mono PCM WAV tones and reads a
 * WAV file's duration from its RIFF header. {@link #mediaInfo} is the media-info provider that
 * gives Robolectric's MediaPlayer the duration of the file it is handed; a file whose header
 * can't be read never finishes preparing, as a broken file on a device may hang.
 */
public final class WavFiles {
    static final int SAMPLE_RATE = 8000;

    private WavFiles() {
    }

    public static byte[] tone(int frequencyHz, int durationMs) {
        int samples = SAMPLE_RATE * durationMs / 1000;
        ByteBuffer header = ByteBuffer.allocate(44).order(ByteOrder.LITTLE_ENDIAN);
        header.put("RIFF".getBytes()).putInt(36 + samples).put("WAVE".getBytes())
                .put("fmt ".getBytes()).putInt(16).putShort((short) 1).putShort((short) 1)
                .putInt(SAMPLE_RATE).putInt(SAMPLE_RATE).putShort((short) 1).putShort((short) 8)
                .put("data".getBytes()).putInt(samples);
        ByteArrayOutputStream output = new ByteArrayOutputStream(44 + samples);
        output.write(header.array(), 0, 44);
        for (int index = 0; index < samples; index++) {
            output.write(128 + (int) (90 * Math.sin(2 * Math.PI * frequencyHz * index / SAMPLE_RATE)));
        }
        return output.toByteArray();
    }

    /** Duration from the fmt chunk's byte rate and the data chunk's size; -1 when unreadable. */
    public static long durationMs(File file) {
        try (RandomAccessFile input = new RandomAccessFile(file, "r")) {
            byte[] bytes = new byte[(int) Math.min(input.length(), 4096)];
            input.readFully(bytes);
            ByteBuffer buffer = ByteBuffer.wrap(bytes).order(ByteOrder.LITTLE_ENDIAN);
            if (bytes.length < 12 || !"RIFF".equals(new String(bytes, 0, 4)) || !"WAVE".equals(new String(bytes, 8, 4))) return -1;
            int byteRate = 0;
            int position = 12;
            while (position + 8 <= bytes.length) {
                String chunk = new String(bytes, position, 4);
                int size = buffer.getInt(position + 4);
                if ("fmt ".equals(chunk)) byteRate = buffer.getInt(position + 16);
                if ("data".equals(chunk)) return byteRate > 0 ? size * 1000L / byteRate : -1;
                position += 8 + size;
            }
            return -1;
        } catch (Exception e) {
            return -1;
        }
    }

    public static ShadowMediaPlayer.MediaInfo mediaInfo(DataSource source) {
        long duration = durationMs(new File(path(source)));
        return duration > 0 ? new ShadowMediaPlayer.MediaInfo((int) duration, 20) : new ShadowMediaPlayer.MediaInfo(0, -1);
    }

    /** DataSource keeps its path private; it is the string it was made from. */
    private static String path(DataSource source) {
        try {
            Field field = DataSource.class.getDeclaredField("dataSource");
            field.setAccessible(true);
            return String.valueOf(field.get(source));
        } catch (ReflectiveOperationException e) {
            return "";
        }
    }
}
