/*
 * Supplies the content cache. IAppContext extends this, so every app context provides one.
 */
package com.evbetia.player.app.conf;

public interface IDependenciesProvider {
    IContentCacheManager getCacheManager();
}
