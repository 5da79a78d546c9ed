/*
 * Holds the process-wide application context in a static field and gives static access to its
 * logger. Any subclass's constructor registers itself, so the latest one created wins. Code with
 * no reference to a context reaches it through getInstance or logger().
 */
package com.evbetia.player.app.conf;

import com.evbetia.player.app.event.RemoteEventPropertiesStore;
import com.evbetia.player.app.log.ILogger;
import com.evbetia.player.app.sound.SoundService;
import com.evbetia.player.app.store.SharedStore;

/**
 * The application's context. The latest one created is the process-wide instance.
 */
public abstract class AppContext implements IAppContext {
    /**
     * volatile, so a context created on one thread is seen by getInstance on others.
     */
    private static volatile AppContext instance;

    protected AppContext() {
        instance = this;
    }

    public static AppContext getInstance() {
        return instance;
    }

    /**
     * Needs an AppContext to have been constructed already; before that, the instance is null.
     */
    public static ILogger logger() {
        return instance.getLogger();
    }

    public abstract SharedStore getSharedStore();

    public abstract SoundService getSoundService();

    public abstract RemoteEventPropertiesStore getRemoteEventPropertiesStore();
}
