/*
 * Adds tap handling and link interception to a loaded banner web view. attachTo installs one
 * instance as both the touch listener and the web view client, first detaching it from any view it
 * held before. onTouch reports a tap to the slot when the layout is clickable. A tap is a down
 * followed by an up, with no drag and no second pointer in between. URL loads inside the view are
 * always blocked, and for layouts that are not clickable they are passed to the slot as commands.
 */
package net.norvetro.ads;

import android.view.MotionEvent;
import android.view.View;
import android.webkit.WebView;
import android.webkit.WebViewClient;

import net.norvetro.banner.ResolvedBanner;

final class BannerTouchClient extends WebViewClient implements View.OnTouchListener {
    private final ResolvedBanner layout;
    private final BannerSlot slot;
    private final boolean clickable;
    private boolean touchStarted;
    private WebView webView;
    private float startX;
    private float startY;

    public BannerTouchClient(BannerSlot slot, ResolvedBanner layout) {
        this.slot = slot;
        this.layout = layout;
        // Clickable when the layout expands or has a link; this decides both the tap handling and
        // whether URLs become commands.
        clickable = layout.expandable || layout.url != null;
    }

    public final void attachTo(WebView webView) {
        if (this.webView != null) {
            this.webView.setOnTouchListener(null);
            this.webView.setWebViewClient(null);
            this.webView = null;
        }
        this.webView = webView;
        this.webView.setOnTouchListener(this);
        this.webView.setWebViewClient(this);
    }

    @Override
    public final boolean onTouch(View v, MotionEvent event) {
        boolean consumed = false;
        if (event.getAction() == MotionEvent.ACTION_DOWN) {
            // A down starts a candidate tap and records where it began.
            touchStarted = true;
            startX = event.getX();
            startY = event.getY();
        } else if (event.getAction() == MotionEvent.ACTION_UP) {
            if (touchStarted) {
                // For layouts that are not clickable, returning false lets the web view handle the
                // up itself.
                consumed = clickable;
                if (clickable) {
                    slot.onBannerClicked(layout);
                    return true;
                }
            }
            return consumed;
        } else if (event.getPointerCount() > 1) {
            // A second pointer cancels the tap.
            touchStarted = false;
        } else {
            // Example: a move of 3 px right and 3 px down gives 18, still a tap; a move of 4 and 3
            // gives 25, a drag.
            float x = event.getX();
            float y = event.getY();
            // a move beyond this squared distance is a drag, not a tap
            if ((x - startX) * (x - startX) + (y - startY) * (y - startY) > 20.0F) {
                consumed = true;
            }
            if (consumed) {
                touchStarted = false;
                return false;
            }
        }
        return false;
    }

    @Override
    public final boolean shouldOverrideUrlLoading(WebView view, String url) {
        if (!clickable) {
            slot.handleCommand(url);
        }
        // Returning true stops the web view from loading the URL itself, for clickable layouts as
        // well.
        return true;
    }
}
