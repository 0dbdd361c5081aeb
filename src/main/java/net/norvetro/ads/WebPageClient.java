/*
 * Reports the end of a web banner's page load. On finish or error it first removes itself from the
 * view. On finish it then installs a BannerTouchClient and reports the view ready; on error it
 * reports a failure.
 */
package net.norvetro.ads;

import android.webkit.WebView;
import android.webkit.WebViewClient;

final class WebPageClient extends WebViewClient {
    private WebBannerRenderer renderer;

    WebPageClient(WebBannerRenderer renderer) {
        this.renderer = renderer;
    }

    @Override
    public final void onPageFinished(WebView view, String url) {
        // Removed first so that later loads in the same view do not report again; attachTo then
        // sets the touch client as the view's client.
        renderer.webView.setWebViewClient(null);
        BannerTouchClient client = new BannerTouchClient(renderer.slot, renderer.layout);
        client.attachTo(renderer.webView);
        renderer.webView.setFocusable(false);
        renderer.listener.onBannerReady(renderer.webView, renderer.layout);
    }

    @Override
    public final void onReceivedError(WebView view, int errorCode, String description, String failingUrl) {
        renderer.webView.setWebViewClient(null);
        renderer.listener.onBannerError(null);
    }
}
