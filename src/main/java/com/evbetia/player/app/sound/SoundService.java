/*
 * Plays a queue of file names one at a time, with a single MediaPlayer live at once. Each player's
 * completion or error starts the next name, so the queue drains on its own until it is empty or
 * stop is called. A failed file is passed to the error callback and skipped.
 */
package com.evbetia.player.app.sound;

import android.content.Context;
import android.media.MediaPlayer;
import android.net.Uri;

import com.evbetia.player.app.conf.IAppContext;

import java.io.File;
import java.util.ArrayDeque;
import java.util.List;
import java.util.function.Consumer;

/**
 * Plays sound files from the storage folder "sounds" one after another on MediaPlayer. Call it on
 * a thread with a looper (the UI thread): the player's events come back on it.
 */
public class SoundService {
    private static final String SOUNDS_DIR = "sounds";

    private final IAppContext appContext;
    private final Context context;
    private final ArrayDeque<String> queue = new ArrayDeque<>();
    /**
     * The player now playing or preparing; null when nothing plays.
     */
    private MediaPlayer player;
    private Consumer<String> onError;

    public SoundService(IAppContext appContext, Context context) {
        this.appContext = appContext;
        this.context = context;
    }

    /**
     * Stops what plays now, then plays the files named in order. A file that can't be played is
     * reported to onError and skipped.
     */
    public void playSoundFilesSequentially(List<String> names, Consumer<String> onError) {
        // Clears whatever is queued from an earlier call, so a new list replaces the old one
        // instead of being appended.
        stop();
        queue.addAll(names);
        this.onError = onError;
        playNext();
    }

    public void stop() {
        queue.clear();
        release();
    }

    private void playNext() {
        // The previous player is released before the next one is made, so only one player holds
        // media resources.
        release();
        String name = queue.poll();
        if (name == null) {
            return;
        }
        File file = new File(new File(appContext.getStorageDirectory(), SOUNDS_DIR), name);
        MediaPlayer mp = new MediaPlayer();
        player = mp;
        mp.setOnPreparedListener(MediaPlayer::start);
        // Each completion starts the next name, so a list of [a, b] plays a and then b.
        mp.setOnCompletionListener(p -> playNext());
        mp.setOnErrorListener((p, what, extra) -> {
            fail(name, "error " + what + "/" + extra, null);
            // Returning true marks the error as handled, so MediaPlayer doesn't also call the
            // completion listener. fail has already moved on.
            return true;
        });
        try {
            mp.setDataSource(context, Uri.fromFile(file));
            mp.prepareAsync();
        }
        catch (Exception e) {
            fail(name, e.getMessage(), e);
        }
    }

    private void fail(String name, String reason, Throwable t) {
        String message = "Can't play sound " + name + ": " + reason;
        appContext.getLogger().warning(this, message, t);
        // The callback from playSoundFilesSequentially must be non-null. Example: a missing
        // "a.mp3" reports "Can't play sound a.mp3: …" and then b plays.
        onError.accept(message);
        playNext();
    }

    private void release() {
        if (player != null) {
            player.release();
            player = null;
        }
    }
}
