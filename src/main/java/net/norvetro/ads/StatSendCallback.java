/*
 * Receives a send task's failure or sent records, then its completion or cancellation.
 */
package net.norvetro.ads;

import java.util.List;

public interface StatSendCallback {
    void onSendFailed(Exception e);

    void onSent(List result);

    void onCompleted();

    void onCancelled();
}
