/*
 * Loads a banner image off the main thread and hands the result to the owning renderer's listener.
 * doInBackground decodes the image from a stored local file or from an HTTP download. Any failure
 * is kept in loadError instead of being thrown. onPostExecute then reports either that error or
 * the ready ImageView, with a click listener chosen by the layout.
 */
package net.norvetro.ads;

import android.graphics.Bitmap;
import android.graphics.BitmapFactory;

import java.io.IOException;
import java.io.InputStream;

import net.norvetro.ApricotEngine;
import net.norvetro.EngineTask;

import org.apache.http.client.methods.HttpGet;
import org.apache.http.impl.client.DefaultHttpClient;

final class ImageLoadTask extends EngineTask {
    /**
     * Set only during the background work and read afterwards in onPostExecute; a non-null value
     * means the load failed.
     */
    private Exception loadError;
    final ImageBannerRenderer renderer;

    ImageLoadTask(ImageBannerRenderer renderer, ApricotEngine engine) {
        super(engine);
        this.renderer = renderer;
    }

    private Bitmap decodeBitmap() {
        InputStream is = null;
        Bitmap bitmap = null;
        try {
            String filePath;
            // Local layouts are decoded from a resolved local file; external ones are
            // downloaded over HTTP.
            if (!renderer.layout.external) {
                filePath = renderer.factory.contentStorage.getFile(renderer.layout.dataUrl).getAbsolutePath();
                bitmap = BitmapFactory.decodeFile(filePath);
            } else {
                HttpGet get = new HttpGet(renderer.layout.dataUrl);
                is = new DefaultHttpClient().execute(get).getEntity().getContent();
                bitmap = BitmapFactory.decodeStream(is);
            }
            // The decoder answers null, not an error, for data that is no image.
            if (bitmap == null) {
                throw new IOException("Couldn't decode banner image '" + renderer.layout.dataUrl + "'");
            }
            return bitmap;
        } catch (Exception e) {
            // The error is kept for onPostExecute, which checks it before using the returned
            // value.
            this.loadError = e;
        } finally {
            // close failures are ignored, the decoded bitmap is still returned
            if (is != null) {
                try {
                    is.close();
                } catch (Exception e) {
                }
            }
        }
        return bitmap;
    }

    @Override
    protected final Object doInBackground(Object[] params) {
        return decodeBitmap();
    }

    /**
     * A cancelled load reports nothing to the listener from here.
     */
    @Override
    protected final void onCancelled() {
    }

    @Override
    protected final void onPostExecute(Object loaded) {
        Bitmap loadRes = (Bitmap) loaded;
        // Either the error or the ready view is reported, never both.
        if (loadError != null) {
            renderer.listener.onBannerError(loadError);
            return;
        }
        renderer.imageView.setImageBitmap(loadRes);
        // Layouts that neither expand nor link get a click listener that does nothing; all others
        // forward clicks to the slot.
        if (!renderer.layout.expandable && renderer.layout.url == null) {
            renderer.imageView.setOnClickListener(new NoOpClickListener(this));
        } else {
            renderer.imageView.setOnClickListener(new OpenClickListener(this));
        }
        renderer.imageView.setFocusable(false);
        renderer.listener.onBannerReady(renderer.imageView, renderer.layout);
    }
}
