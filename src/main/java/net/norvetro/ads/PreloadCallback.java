/*
 * Receives a preload task's failure or loaded list, then its finish or cancellation.
 */
package net.norvetro.ads;

import java.util.List;

public interface PreloadCallback {
    void onLoadFailed(Exception e);

    void onLoaded(List result);

    void onFinished();

    void onCancelled();
}
