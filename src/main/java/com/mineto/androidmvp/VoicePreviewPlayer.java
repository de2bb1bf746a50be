/*
 * Plays short audio previews tagged by a voice key, either from in-memory bytes written to a temp
 * cache file on one background thread, or from an existing file played where it is. A generation
 * counter is the shared guard: each new request, stop, finish and release increments it, and each
 * asynchronous callback (write result, prepared, completion, error, timeout) compares the
 * generation it captured and returns quietly when stale. One MediaPlayer and one audio file are
 * held at a time, and the listener hears LOADING, then PLAYING, then IDLE with an empty or failure
 * message. Fields are not synchronized; the background task only touches its local file and hands
 * results back through mainHandler.
 */
package com.mineto.androidmvp;

import android.content.Context;
import android.media.MediaPlayer;
import android.os.Handler;
import android.os.Looper;

import java.io.File;
import java.io.FileOutputStream;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

final class VoicePreviewPlayer {
    /**
     * 5 * 1024 * 1024 = 5,242,880 bytes; larger arrays are rejected before any file is written.
     */
    static final int MAX_AUDIO_BYTES = 5 * 1024 * 1024;
    /**
     * Values passed as the state argument of Listener.onStateChanged.
     */
    static final int STATE_IDLE = 0;
    static final int STATE_LOADING = 1;
    static final int STATE_PLAYING = 2;
    private File audioFile;
    private final Context context;
    /**
     * True only for temp files created by play, so deleteAudioFile never removes a file a caller
     * passed to playFile.
     */
    private boolean deleteAudioFileOnRelease;
    private MediaPlayer mediaPlayer;
    private final Handler mainHandler = new Handler(Looper.getMainLooper());
    /**
     * Single thread, so temp-file writes run one at a time in submission order. release shuts it
     * down, so play must not be called after release: execute on a shut-down executor throws
     * RejectedExecutionException.
     */
    private final ExecutorService fileExecutor = Executors.newSingleThreadExecutor();
    /**
     * Empty when nothing is loading or playing; stop reads it to decide whether to notify.
     */
    private String activeVoiceKey = "";
    private int generation = 0;
    private Runnable prepareTimeoutRunnable;

    interface Listener {
        void onStateChanged(String voiceKey, int state, String message);
    }

    VoicePreviewPlayer(Context context) {
        this.context = context.getApplicationContext();
    }

    /**
     * Any earlier preview is torn down silently first. Null, empty or oversized input gets STATE_IDLE
     * with a message and no playback.
     */
    void play(String voiceKey, byte[] audioBytes, String mimeType, Listener listener) {
        stopInternal(false, listener);
        if (audioBytes != null && audioBytes.length != 0 && audioBytes.length <= MAX_AUDIO_BYTES) {
            String key = voiceKey == null ? "" : voiceKey;
            this.activeVoiceKey = key;
            // Captured by every callback of this request; any later play, stop or release raises
            // the counter, and those callbacks then do nothing.
            int requestGeneration = ++this.generation;
            listener.onStateChanged(key, STATE_LOADING, "");
            // The bytes are written to a cache file off the main thread, then played from there.
            this.fileExecutor.execute(() -> {
                File file = null;
                try {
                    // A null mimeType, or any type without "wav" in it, gets the .mp3 suffix.
                    file = File.createTempFile("voice-preview-", mimeType != null && mimeType.contains("wav") ? ".wav" : ".mp3", this.context.getCacheDir());
                    try (FileOutputStream stream = new FileOutputStream(file)) {
                        stream.write(audioBytes);
                    }
                    File writtenFile = file;
                    // prepare runs on the main looper and deletes this file itself if the
                    // generation has moved on meanwhile.
                    this.mainHandler.post(() -> prepare(key, requestGeneration, writtenFile, true, listener));
                } catch (Exception e) {
                    if (file != null) {
                        file.delete();
                    }
                    this.mainHandler.post(() -> {
                        if (requestGeneration != this.generation) {
                            return;
                        }
                        this.activeVoiceKey = "";
                        listener.onStateChanged(key, STATE_IDLE, "试听音频准备失败");
                    });
                }
            });
            return;
        }
        // Unlike the success path, a null voiceKey reaches the listener as null here.
        listener.onStateChanged(voiceKey, STATE_IDLE, "试听音频无效或过大");
    }

    void playFile(String voiceKey, File file, Listener listener) {
        stopInternal(false, listener);
        // The file is checked only after the earlier preview was stopped, so a missing file still
        // ends the old one.
        if (file == null || !file.isFile() || file.length() <= 0) {
            listener.onStateChanged(voiceKey, STATE_IDLE, "试听音频不存在");
            return;
        }
        if (voiceKey == null) {
            voiceKey = "";
        }
        this.activeVoiceKey = voiceKey;
        int requestGeneration = ++this.generation;
        listener.onStateChanged(voiceKey, STATE_LOADING, "");
        // deleteOnRelease is false, so the caller's file is kept after playback ends.
        prepare(voiceKey, requestGeneration, file, false, listener);
    }

    void stop(Listener listener) {
        // Unlike the silent stops inside play and playFile, this reports IDLE with an empty
        // message for the active key; nothing is sent when idle.
        stopInternal(true, listener);
    }

    /**
     * Final teardown that notifies no listener. shutdownNow interrupts a pending write, and any
     * result it still posts is stale, so prepare deletes that temp file.
     */
    void release() {
        this.generation++;
        releaseMediaPlayer();
        deleteAudioFile();
        this.activeVoiceKey = "";
        this.fileExecutor.shutdownNow();
    }

    private void prepare(String voiceKey, int requestGeneration, File file, boolean deleteOnRelease, Listener listener) {
        // A stale temp file is deleted here because no field refers to it yet; the file only
        // becomes owned by audioFile after this check.
        if (requestGeneration != this.generation) {
            if (deleteOnRelease) {
                file.delete();
            }
            return;
        }
        this.audioFile = file;
        this.deleteAudioFileOnRelease = deleteOnRelease;
        try {
            this.mediaPlayer = new MediaPlayer();
            this.mediaPlayer.setDataSource(file.getAbsolutePath());
            this.mediaPlayer.setOnPreparedListener(player -> {
                if (requestGeneration != this.generation) {
                    return;
                }
                cancelPrepareTimeout();
                player.start();
                listener.onStateChanged(voiceKey, STATE_PLAYING, "");
            });
            this.mediaPlayer.setOnCompletionListener(player -> finishPlayback(voiceKey, requestGeneration, listener, ""));
            this.mediaPlayer.setOnErrorListener((player, what, extra) -> {
                finishPlayback(voiceKey, requestGeneration, listener, "试听播放失败");
                // Returning true marks the error as handled, so MediaPlayer does not also call the
                // completion listener.
                return true;
            });
            // prepareAsync returns at once and the listeners fire later. If it or setDataSource
            // throws, the catch ends the request before the 8000 ms timeout is posted; once
            // prepared, the timeout is cancelled.
            this.mediaPlayer.prepareAsync();
            this.prepareTimeoutRunnable = () -> finishPlayback(voiceKey, requestGeneration, listener, "试听音频解析超时");
            this.mainHandler.postDelayed(this.prepareTimeoutRunnable, 8000L);
        } catch (Exception e) {
            finishPlayback(voiceKey, requestGeneration, listener, "试听播放失败");
        }
    }

    /**
     * Shared end for completion, error, timeout and setup failure. It raises the generation
     * itself, so it runs at most once per request.
     */
    private void finishPlayback(String voiceKey, int requestGeneration, Listener listener, String message) {
        if (requestGeneration != this.generation) {
            return;
        }
        this.generation++;
        releaseMediaPlayer();
        deleteAudioFile();
        this.activeVoiceKey = "";
        listener.onStateChanged(voiceKey, STATE_IDLE, message);
    }

    private void stopInternal(boolean notify, Listener listener) {
        // Read before it is cleared, so the IDLE callback still carries the key that was playing.
        String voiceKey = this.activeVoiceKey;
        this.generation++;
        releaseMediaPlayer();
        deleteAudioFile();
        this.activeVoiceKey = "";
        if (notify && !voiceKey.isEmpty() && listener != null) {
            listener.onStateChanged(voiceKey, STATE_IDLE, "");
        }
    }

    /**
     * The timeout is cancelled first so it cannot fire on a released player. stop, reset and
     * release each have their own try, since stop can throw IllegalStateException in states such
     * as Idle or Error, and that must not skip release.
     */
    private void releaseMediaPlayer() {
        cancelPrepareTimeout();
        if (this.mediaPlayer == null) {
            return;
        }
        try {
            this.mediaPlayer.stop();
        } catch (Exception ignored) {
        }
        try {
            this.mediaPlayer.reset();
        } catch (Exception ignored) {
        }
        try {
            this.mediaPlayer.release();
        } catch (Exception ignored) {
        }
        this.mediaPlayer = null;
    }

    private void cancelPrepareTimeout() {
        if (this.prepareTimeoutRunnable == null) {
            return;
        }
        this.mainHandler.removeCallbacks(this.prepareTimeoutRunnable);
        this.prepareTimeoutRunnable = null;
    }

    private void deleteAudioFile() {
        File file = this.audioFile;
        if (file != null && this.deleteAudioFileOnRelease) {
            file.delete();
        }
        // Both fields are reset even when the file is kept, so the next request starts with no
        // file owned.
        this.audioFile = null;
        this.deleteAudioFileOnRelease = false;
    }

}
