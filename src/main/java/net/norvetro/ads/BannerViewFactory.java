package net.norvetro.ads;

import android.content.Context;

import net.norvetro.ApricotEngine;
import net.norvetro.Module;
import net.norvetro.banner.ResolvedBanner;

public class BannerViewFactory extends Module {

    ContentStorage renderer;

    /**
     * Create banner's view
     * @param banner - banner to create view from
     * @param activity - context 
     * @param render_pool - where current render process is belongs to
     * @param actionListener - action listener
     * @return view
     */
    public final BannerRenderer createView(ResolvedBanner banner, 
            Context activity, BannerSlot render_pool, BannerListener actionListener) {
        BannerRenderer viewPart = null;
        // Any content type other than HTML or IMG returns null.
        switch(banner.contentType) {
        case HTML:
            viewPart  = new WebBannerRenderer(this, 
            		banner, activity, render_pool, actionListener);
            break;
            
        case IMG:
            viewPart  = new ImageBannerRenderer(this, 
                    banner, activity, render_pool, actionListener);
            break;
        }
        
        return viewPart; 
    }

    @Override
    public final void update() {
        ApricotEngine engine = getEngine();
        renderer = (ContentStorage)engine.getModule(ContentStorage.class);
    }
}
