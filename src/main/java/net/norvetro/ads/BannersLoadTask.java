/*
 * Loads the banner list from the ad server as a background task and hands it to a
 * BannerLoadCallback. onPreExecute records the connectivity flag and builds the device info block.
 * The background step posts that block through DefaultServerApiModule.postJson and parses each
 * entry with parseBanner. onPostExecute reports onLoaded with the list, or onFinished when any
 * step failed. The error field carries a failure from the preparation step into the background
 * step, and from there to the result.
 */
package net.norvetro.ads;

import android.util.Log;

import java.util.ArrayList;
import java.util.List;

import net.norvetro.EngineTask;
import net.norvetro.ApricotEngine;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

final class BannersLoadTask extends EngineTask {

  private DefaultServerApiModule api;
  private BannerLoadCallback callback;
  private Exception error;
  private boolean noConnection;
  private JSONObject info;

  BannersLoadTask(DefaultServerApiModule _api, ApricotEngine _engine, BannerLoadCallback _callback) {
    super(_engine);
    api = _api;
    callback = _callback;
  }

  /**
   * Skips the request when onPreExecute already failed; any exception from the fetch is kept in
   * error instead of propagating, and the result is then null.
   */
  private List getResult() {
    List ads = null;
    if (error == null) {
      try {
        ads = fetchBanners();
      } catch (Exception e) {
        error = e;
      }
    }
    return ads;
  }

  private List fetchBanners() throws Exception {
    if (noConnection) throw new Exception("Couldn't load banners: network is not connected");
    JSONObject request = new JSONObject();
    request.put("timestamp", System.currentTimeMillis());
    request.put("info", info);
    JSONObject reply = api.postJson("https://ads.adsdk.example/banner-2.0.php", request);
    JSONArray bannerArray = reply.optJSONArray("banners");
    List result = null;
    // A reply without a "banners" array yields null rather than an empty list. A banner that fails
    // to parse is logged and left out, so the list can be shorter than the array.
    if (bannerArray != null) {
      result = new ArrayList(bannerArray.length());
      for (int i = 0; i < bannerArray.length(); i++) {
        try {
          result.add(DefaultServerApiModule.parseBanner(api, bannerArray.getJSONObject(i)));
        } catch (Exception e) {
          String TAG = "ADSDK-DefaultServerApiModule";
          Log.w(TAG, "Malformed or unsupported banner encountered", e);
        }
      }
    }
    return result;
  }

  @Override
  protected final Object doInBackground(Object[] _objects) {
    return getResult();
  }

  @Override
  protected final void onCancelled() {
    callback.onCancelled();
  }

  @Override
  protected final void onPostExecute(Object _o) {
    List result = (List) _o;
    if (error != null) {
      Log.w("ADSDK-DefaultServerApiModule", "Couldn't load banners", error);
      callback.onFinished();
    } else
      callback.onLoaded(result);
  }

  @Override
  protected final void onPreExecute() {
    noConnection = api.stateInfo.isDisconnected();
    try {
      info = DefaultServerApiModule.buildInfo(api);
    } catch (JSONException e) {
      error = e;
    }
  }
}
