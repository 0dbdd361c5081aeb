/*
 * Receives a banner load task's result list, then its finish or cancellation.
 */
package net.norvetro.ads;

import java.util.List;

public interface BannerLoadCallback {
    void onLoaded(List result);

    void onFinished();

    void onCancelled();
}
