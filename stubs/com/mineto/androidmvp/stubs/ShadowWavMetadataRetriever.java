package com.mineto.androidmvp.stubs;

import android.media.MediaMetadataRetriever;

import java.io.File;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;

/**
 * Stand-in for the platform's metadata retriever, which Robolectric cannot run: reads the duration
 * of a WAV file from its header, and reports none for any other file.
 */
@Implements(MediaMetadataRetriever.class)
public class ShadowWavMetadataRetriever {
    private String path = "";

    @Implementation
    protected void setDataSource(String path) {
        this.path = path == null ? "" : path;
    }

    @Implementation
    protected String extractMetadata(int keyCode) {
        if (keyCode != MediaMetadataRetriever.METADATA_KEY_DURATION) return null;
        long duration = WavFiles.durationMs(new File(path));
        return duration > 0 ? String.valueOf(duration) : null;
    }

    @Implementation
    protected void release() {
        path = "";
    }
}
