/*
 * Renders an HTML banner in a new WebView with JavaScript and DOM storage turned on. The
 * constructor starts the page load, and WebPageClient reports the finished page or a load error to
 * the listener. cancel detaches the page client before stopping, so the client's callbacks no
 * longer reach the listener.
 */
package net.norvetro.ads;

import android.content.Context;
import android.webkit.WebChromeClient;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.webkit.WebViewClient;

import net.norvetro.banner.ResolvedBanner;

final class WebBannerRenderer implements BannerRenderer {
    private final WebViewClient pageClient;
    final BannerListener listener;
    final BannerSlot slot;
    final ResolvedBanner layout;
    final WebView webView;

    public WebBannerRenderer(BannerViewFactory factory, ResolvedBanner layout, Context context, BannerSlot slot, BannerListener listener) {
        pageClient = new WebPageClient(this);
        this.listener = listener;
        this.slot = slot;
        this.layout = layout;
        webView = new WebView(context);
        // The page client is set before loading so that it sees the page's first finish or error.
        webView.setWebViewClient(pageClient);
        WebSettings webSettings = webView.getSettings();
        webSettings.setJavaScriptEnabled(true);
        webSettings.setDomStorageEnabled(true);
        webView.setWebChromeClient(new WebChromeClient());
        try {
            // External layouts load their data URL directly; others are resolved to a local
            // file and loaded by file URI.
            if (this.layout.external) {
                webView.loadUrl(this.layout.dataUrl);
            } else {
                webView.loadUrl(factory.contentStorage.getFile(this.layout.dataUrl).toURI().toString());
            }
        } catch (Exception e) {
            // When starting the load throws, the listener hears of the error during construction,
            // before the caller holds this renderer.
            webView.setWebViewClient(null);
            webView.stopLoading();
            this.listener.onBannerError(e);
        }
    }

    @Override
    public final void cancel() {
        webView.setWebViewClient(null);
        webView.stopLoading();
        BannerListener bannerListener = listener;
        ResolvedBanner resolvedbanner = layout;
    }
}
