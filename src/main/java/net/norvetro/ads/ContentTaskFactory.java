/*
 * Starts engine tasks for banner loading, content preloading and statistics sending, each
 * reporting to the callback it is given.
 */
package net.norvetro.ads;

import net.norvetro.EngineTask;

public interface ContentTaskFactory {
    EngineTask startLoad(BannerLoadCallback callback);

    EngineTask startPreload(PreloadCallback callback);

    EngineTask startSend(StatSendCallback callback);
}
