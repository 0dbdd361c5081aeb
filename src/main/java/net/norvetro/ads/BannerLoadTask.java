/*
 * Makes sure the images of each banner are in the host's storage before the banner is handed on.
 * For both normal and expanded content, any portrait or landscape image that is not external and
 * is missing from storage is downloaded. Banners are taken five at a time. Each batch's ready
 * banners go to the callback through publishProgress, and at the end the callback gets either the
 * last recorded error or onFinished. The offline flag is read in onPreExecute, before loading
 * starts, and an error in one batch does not stop later batches.
 */
package net.norvetro.ads;

import android.util.Log;

import java.io.IOException;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Iterator;
import java.util.List;

import net.norvetro.ApricotEngine;
import net.norvetro.EngineTask;
import net.norvetro.banner.Banner;
import net.norvetro.banner.MediaSource;

final class BannerLoadTask extends EngineTask {

	private DefaultServerApiModule mHost;
	/**
	 * Holds the most recent error from either loading method and is never cleared; if it is
	 * non-null at the end, onPostExecute reports failure instead of calling onFinished.
	 */
	private Exception mLoadError;
	private PreloadCallback mCallback;

	private boolean mOffline;
	/**
	 * This is the caller's collection itself, not a copy; banners are removed from it as they are
	 * batched, so a full run leaves it empty.
	 */
	private Collection mPendingBanners;

	BannerLoadTask(DefaultServerApiModule host, ApricotEngine engine, PreloadCallback callback) {
		super(engine);
		mHost = host;
		mCallback = callback;
	}

	@Override
	protected final Object doInBackground(Object[] params) {
		return loadInBatches((List[]) params);
	}
	@Override
	protected final void onPreExecute() {
		// loadBatch throws when mOffline is true, that is while disconnected.
		mOffline = mHost.stateInfo.isDisconnected();
	}
	@Override
	protected final void onProgressUpdate(Object[] values) {
		// Progress values have the shape built in loadInBatches: a one-element List array whose
		// index 0 holds one batch's ready banners.
		List[] finishedBanners = (List[]) values;
		mCallback.onLoaded(finishedBanners[0]);
	}
	@Override
	protected final void onPostExecute(Object result) {
		if (mLoadError != null) {
			mCallback.onLoadFailed(mLoadError);
		}
		else mCallback.onFinished();
	}
	@Override
	protected final void onCancelled() {
		mCallback.onCancelled();
	}

	private Void loadInBatches(List[] params) {
		// Example: 12 pending banners are loaded as batches of 5, 5 and 2.
		final int maxInBatch = 5;

		// An error left from an earlier run of this same object skips loading entirely.
		if (mLoadError != null) return null;

		mPendingBanners = params[0];

		while (mPendingBanners.size() > 0) {
			List batch = new ArrayList(maxInBatch);

			{
				Iterator it = mPendingBanners.iterator();
				// Banners moved into the batch are removed from the pending collection, which is
				// what lets the outer loop end.
				while (it.hasNext() && batch.size() < maxInBatch) {
					batch.add(it.next());
					it.remove();
				}
			}

			try {
				List receivedBanners = loadBatch(batch);
				// A batch that ends up empty, for instance because every download in it failed, is
				// not reported.
				if (!receivedBanners.isEmpty()) {
					publishProgress(new List[] { receivedBanners });
				}
			} catch (Exception e) {
				mLoadError = e;
			}
		}

		return null;
	}

	private List loadBatch(Collection banners) throws Exception {
		if (mOffline) {
			throw new Exception("Couldn't load banners content: network is not connected");
		}

		List loadedBanners = new ArrayList(banners.size());
		Iterator it = banners.iterator();
		while (it.hasNext()) {
			// A banner counts as loaded only if every local image it has is already in storage;
			// external content and absent image data are not checked.
			boolean loaded = true;
			Banner banner = (Banner) it.next();

			if (!banner.content.external) {
				if (banner.content.portraitData != null) {
					loaded &= mHost.storage.getFile(banner.content.portraitData.dataUrl) != null;
				}
				if (banner.content.landscapeData != null) {
					loaded &= mHost.storage.getFile(banner.content.landscapeData.dataUrl) != null;
				}
			}

			if (banner.expandedContent != null && !banner.expandedContent.external) {
				if (banner.expandedContent.portraitData != null) {
					loaded &= mHost.storage.getFile(banner.expandedContent.portraitData.dataUrl) != null;
				}
				if (banner.expandedContent.landscapeData != null) {
					loaded &= mHost.storage.getFile(banner.expandedContent.landscapeData.dataUrl) != null;
				}
			}

			// A banner whose download fails is left out of the result but does not stop the rest
			// of the batch; its error is kept for onPostExecute.
			if (loaded) {
				loadedBanners.add(banner);
			} else {
				try {
					downloadBannerImages(banner);
					loadedBanners.add(banner);
				} catch (Exception e) {
					mLoadError = e;
					Log.e("APRICOT-DefaultServerApiModule", "Could not load some banners", e);
				}
			}
		}
		return loadedBanners;
	}

	private void downloadBannerImages(Banner banner) throws IOException {
		// There are at most four sources: portrait and landscape, for normal and expanded content.
		List<MediaSource> urls = new ArrayList<MediaSource>(4);

		if (!banner.content.external) {
			if (banner.content.portraitData != null) {
				urls.add(banner.content.portraitData);
			}
			if (banner.content.landscapeData != null) {
				urls.add(banner.content.landscapeData);
			}
		}

		if (banner.expandedContent != null && !banner.expandedContent.external) {
			if (banner.expandedContent.portraitData != null) {
				urls.add(banner.expandedContent.portraitData);
			}
			if (banner.expandedContent.landscapeData != null) {
				urls.add(banner.expandedContent.landscapeData);
			}
		}

		for (MediaSource source : urls) {
			// Only sources still missing from storage are fetched, so images stored by an earlier
			// partial attempt are not downloaded again.
			if (mHost.storage.getFile(source.dataUrl) == null) {
				mHost.storage.store(source.dataUrl, source.contentType, mHost.openStream(source.dataUrl));
			}
		}
	}
}
