/*
 * Callback through which a renderer reports either a ready banner view or a render failure.
 */
package net.norvetro.ads;

import android.view.View;

import net.norvetro.banner.ResolvedBanner;

public interface BannerListener {
    void onBannerReady(View view, ResolvedBanner layout);
    void onBannerError(Exception e);
}
