/*
 * Shows the placement's container in a new fullscreen dialog without a title bar, and dismisses
 * that dialog on hide; the animation flag is ignored both ways.
 */
package net.norvetro.placements;

import android.app.Dialog;
import android.content.Context;
import android.view.Gravity;

import net.norvetro.BannerPlacement;
import net.norvetro.util.Presets;

/**
 * Shows a banner in a fullscreen dialog.
 */
public final class DialogView extends BannerPlacement
{
    private Dialog dialog;

    public DialogView(final Context context)
    {
        super(context, Presets.getFullscreenPreset());
    }

    @Override
    protected final void onShow(final boolean shouldShowAnimation)
    {
        // A new dialog is created on every show; onHide dismisses only the most recent one, so it
        // needs an earlier onShow to have set the field.
        dialog = new Dialog(getContext(), android.R.style.Theme_Black_NoTitleBar_Fullscreen);
        dialog.setContentView(getContainer());
        // Not cancelable, so the back key does not close it; only onHide does.
        dialog.setCancelable(false);
        dialog.show();
    }

    @Override
    protected final void onHide(final boolean shouldShowAnimation)
    {
        dialog.dismiss();
    }

    @Override
    public final boolean equals(final Object another)
    {
        // Every DialogView equals every other, whatever its context.
        return another instanceof DialogView;
    }

    @Override
    protected final int getCloseButtonGravity()
    {
        return Gravity.RIGHT | Gravity.TOP;
    }
}
