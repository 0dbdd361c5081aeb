/*
 * Handle to a running banner render; cancel stops its loading.
 */
package net.norvetro.ads;

public interface BannerRenderer {
    void cancel();
}
