/*
 * Builds the Android services once and hands them out through the AppContext getters, so every
 * caller shares the same store, cache, sound service and event properties. Both toasts and logs go
 * through displaySystemMessage. It posts to the main looper, so any thread may call it. The
 * reporting switch and the HTTP settings used by the report upload come from here: a stored report
 * URL, a 20-second timeout and a user agent built from the Android release.
 */
package com.evbetia.player.app.conf;

import android.content.Context;
import android.graphics.Color;
import android.os.Build;
import android.os.Handler;
import android.os.Looper;
import android.text.SpannableString;
import android.text.Spanned;
import android.text.style.ForegroundColorSpan;
import android.widget.Toast;

import com.evbetia.player.app.event.RemoteEventPropertiesStore;
import com.evbetia.player.app.log.AndroidLogger;
import com.evbetia.player.app.log.ILogger;
import com.evbetia.player.app.sound.SoundService;
import com.evbetia.player.app.store.SharedStore;

import java.io.File;

/**
 * The Android implementation: storage under the app's files folder, the content cache under its
 * cache folder, system messages as toasts.
 */
public class AndroidAppContext extends AppContext {
    /**
     * Milliseconds, used for both the connect and the read timeout: 20000 ms is 20 s.
     */
    private static final int TIMEOUT_MS = 20000;

    private final Context context;
    private final ILogger logger = new AndroidLogger();
    private final SharedStore sharedStore;
    private final IContentCacheManager cacheManager;
    private final SoundService soundService;
    private final RemoteEventPropertiesStore remoteEventPropertiesStore = new RemoteEventPropertiesStore();
    private final Handler mainHandler = new Handler(Looper.getMainLooper());

    /**
     * The superclass constructor runs first and makes this the process-wide instance before any
     * field here is set. SoundService receives this object while it is still being built.
     */
    public AndroidAppContext(Context context) {
        this.context = context;
        sharedStore = new SharedStore(context);
        // The cache lives in a "content" folder under the cache directory, which
        // ContentCacheManager creates if it is missing.
        cacheManager = new ContentCacheManager(new File(context.getCacheDir(), "content"));
        soundService = new SoundService(this, context);
        logger.info(this, "app context created, storage " + getStorageDirectory());
    }

    public static AndroidAppContext getInstance() {
        return (AndroidAppContext) AppContext.getInstance();
    }

    public Context getContext() {
        return context;
    }

    @Override
    public ILogger getLogger() {
        return logger;
    }

    @Override
    public IContentCacheManager getCacheManager() {
        return cacheManager;
    }

    @Override
    public SharedStore getSharedStore() {
        return sharedStore;
    }

    @Override
    public SoundService getSoundService() {
        return soundService;
    }

    @Override
    public RemoteEventPropertiesStore getRemoteEventPropertiesStore() {
        return remoteEventPropertiesStore;
    }

    @Override
    public void reportUnexpectedError(Object source, String message, Throwable t) {
        logger.error(source != null ? source : this, message, t);
        displaySystemMessage(source, message + ": " + t, Color.RED);
    }

    @Override
    public void displaySystemMessage(Object source, String message, int color) {
        logger.info(source != null ? source : this, "system message: " + message);
        SpannableString text = new SpannableString(message);
        // The span covers the whole text, from 0 to its length, so the full toast is drawn in the
        // given ARGB colour.
        text.setSpan(new ForegroundColorSpan(color), 0, text.length(), Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);
        // The toast is posted to the main looper because Toast must be shown from a thread with a
        // looper. This lets worker threads call this method.
        mainHandler.post(() -> Toast.makeText(context, text, Toast.LENGTH_LONG).show());
    }

    @Override
    public File getStorageDirectory() {
        return context.getFilesDir();
    }

    @Override
    public boolean isReportingEnabled() {
        return sharedStore.getReportServerUrl() != null;
    }

    @Override
    public int getConnectionTimeout() {
        return TIMEOUT_MS;
    }

    @Override
    public int getReadTimeout() {
        return TIMEOUT_MS;
    }

    @Override
    public String getUserAgentString() {
        return "SignagePlayer/1.0 (Android " + Build.VERSION.RELEASE + ")";
    }
}
