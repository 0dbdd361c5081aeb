package net.norvetro.ads;

import android.content.Context;

import net.norvetro.ApricotEngine;
import net.norvetro.Module;
import net.norvetro.banner.ResolvedBanner;

public class BannerViewFactory extends Module {

    ContentStorage contentStorage;

    /**
     * Create banner's view
     * @param banner - banner to create view from
     * @param activity - context 
     * @param slot - where current render process is belongs to
     * @param actionListener - action listener
     * @return view
     */
    public final BannerRenderer createView(ResolvedBanner banner, 
            Context activity, BannerSlot slot, BannerListener actionListener) {
        BannerRenderer viewPart = null;
        // Any content type other than HTML or IMG returns null.
        switch(banner.contentType) {
        case HTML:
            viewPart  = new WebBannerRenderer(this, 
            		banner, activity, slot, actionListener);
            break;
            
        case IMG:
            viewPart  = new ImageBannerRenderer(this, 
                    banner, activity, slot, actionListener);
            break;
        }
        
        return viewPart; 
    }

    @Override
    public final void update() {
        ApricotEngine engine = getEngine();
        contentStorage = (ContentStorage)engine.getModule(ContentStorage.class);
    }
}
