/*
 * Answers ad requests from local test resources: the banner URL yields the banners resource, the
 * stats URL yields a message counting the posted events, and any other URL throws. Each reply gets
 * the current timestamp and is posted to the engine as a server reply would be.
 */
package net.norvetro.ads;

import java.io.InputStream;

import lombok.SneakyThrows;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * Answers banner and stats requests from local test resources instead of the network.
 */
public final class FakeAdsStatsClient extends DefaultServerApiModule
		implements ContentTaskFactory {
	private BannerResources assets;
	@Override
	protected final InputStream openStream(String url) {
		return assets.openTestResource(url);
	}
	@Override
	@SneakyThrows
	protected final JSONObject postJson(String url, JSONObject content) {
		JSONObject response;
		if ("https://ads.adsdk.example/banner-2.0.php".equals(url)) {
			response = readJson(assets.openTestResource("banners.json"));
		} else if ("https://stats.adsdk.example/stat-2.0.php".equals(url)) {
			JSONArray events = content.getJSONArray("events");
			response = new JSONObject();
			// E.g. three events give "3 stat record(s) inserted successfully".
			response.put("message", events.length() + " stat record(s) inserted successfully");
		} else {
			throw new IllegalArgumentException("Unsupported URL '" + url + "'");
		}
		response.put("timestamp", System.currentTimeMillis());
		// Like a server reply, it is broadcast for its commands.
		getEngine().postEvent(new CommandsResponseEvent(response));
		return response;
	}
	@Override
	public final void update() {
		super.update();
		// The resource module is fetched only here, so update must run before any request, or
		// assets is still null.
		assets = (BannerResources) getEngine().getModule(BannerResources.class);
	}
}
