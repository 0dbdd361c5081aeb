/*
 * Talks to the ad and stats servers over HTTP and turns server JSON into banner objects. As a
 * ContentTaskFactory it creates the load and send tasks, which call back into postJson for the
 * network round trip and into buildInfo and parseBanner for request and reply data. update must
 * run before any task prepares, because buildInfo reads the StateInfoCollectorModule that update
 * looks up. Failures in the HTTP helpers leave as the original exception, unwrapped, through
 * rethrow.
 */
package net.norvetro.ads;

import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.StringWriter;
import java.nio.charset.Charset;
import java.util.Arrays;
import java.util.Iterator;

import net.norvetro.EngineTask;
import net.norvetro.Module;
import net.norvetro.banner.Banner;
import net.norvetro.banner.BannerBuilder;
import net.norvetro.banner.BannerSide;
import net.norvetro.banner.ContentData;
import net.norvetro.banner.ContentDataBuilder;
import net.norvetro.banner.ContentType;
import net.norvetro.banner.FullScreenBannerPlace;
import net.norvetro.banner.MediaSource;
import net.norvetro.banner.MediaSourceBuilder;
import net.norvetro.banner.HideTrigger;
import net.norvetro.banner.ScaleMode;
import net.norvetro.banner.SideBannerPlace;
import net.norvetro.banner.StaticBannerPlace;
import net.norvetro.banner.StickMode;
import net.norvetro.banner.StickyBannerPlace;
import net.norvetro.banner.TimedTrigger;

import org.apache.http.HttpResponse;
import org.apache.http.HttpStatus;
import org.apache.http.client.entity.UrlEncodedFormEntity;
import org.apache.http.client.methods.HttpGet;
import org.apache.http.client.methods.HttpPost;
import org.apache.http.impl.client.DefaultHttpClient;
import org.apache.http.message.BasicNameValuePair;
import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class DefaultServerApiModule extends Module implements ContentTaskFactory {

  /**
   * Source of device and connectivity values for buildInfo and the tasks; null until update runs.
   */
  StateInfoCollectorModule stateInfo;
  ContentStorage storage;

  /**
   * Issues a GET and returns the response body stream for a 200 reply. Any other status, and any
   * client failure, leaves as the original exception via rethrow. The caller owns closing the
   * returned stream.
   */
  protected InputStream openStream(String _urlString) {
    try {
      DefaultHttpClient client = new DefaultHttpClient();
      HttpGet request = new HttpGet(_urlString);
      HttpResponse response = client.execute(request);
      if (response.getStatusLine().getStatusCode() != HttpStatus.SC_OK)
        throw new Exception("Error loading data: server returned status '"+response.getStatusLine().getStatusCode()+"'");

      return response.getEntity().getContent();
    } catch (Throwable t) {
      throw rethrow(t);
    }
  }

  /**
   * Each factory method builds a new task tied to this module and the engine without executing it.
   */
  @Override
  public final EngineTask startLoad(BannerLoadCallback _callback) {
    return new BannersLoadTask(this, getEngine(), _callback);
  }

  @Override
  public final EngineTask startPreload(PreloadCallback _callback) {
    return new BannerLoadTask(this, getEngine(), _callback);
  }

  @Override
  public final EngineTask startSend(StatSendCallback _callback) {
    return new StatsSendTask(this, getEngine(), _callback);
  }

  /**
   * Sends _toWrite as one URL-encoded form field named "data" in UTF-8 and accepts only status
   * 200. It parses the body with readJson and treats a top-level "error" object as failure.
   * Because rethrow passes checked exceptions through undeclared, callers must catch Exception, as
   * the tasks do.
   */
  protected JSONObject postJson(String _urlString, JSONObject _toWrite) {
    try {
      DefaultHttpClient client = new DefaultHttpClient();
      HttpPost request = new HttpPost(_urlString);
      request.setEntity(
          new UrlEncodedFormEntity(
              Arrays.asList(new BasicNameValuePair("data", _toWrite.toString())),
              "UTF-8"));
      HttpResponse response = client.execute(request);
      if (response.getStatusLine().getStatusCode() != HttpStatus.SC_OK)
        throw new Exception("Error loading data: server returned status '"+response.getStatusLine().getStatusCode()+"'");

      JSONObject result = readJson(response.getEntity().getContent());
      if (result.has("error")) {
        JSONObject error = result.getJSONObject("error");
        // Missing fields fall back to optInt's 0 and optString's empty string. For example,
        // {"code":403,"message":"denied"} gives "403: denied", and an empty error object gives "0:
        // ".
        throw new Exception(error.optInt("code")+": "+error.optString("message"));
      }
      // Only replies without an error reach here, so the engine sees a CommandsResponseEvent for
      // every successful call before the caller gets the result.
      getEngine().postEvent(new CommandsResponseEvent(result));
      return result;
    } catch (Throwable t) {
      throw rethrow(t);
    }
  }

  /**
   * Reads the stream to its end as UTF-8 text, closes it in finally even when reading fails, and
   * parses the text as one JSON object; a body that is not an object throws JSONException.
   */
  protected static JSONObject readJson(InputStream _stream) throws IOException, JSONException {
    StringWriter writer = new StringWriter(10000);
    char buf[] = new char[2048];
    InputStreamReader reader = new InputStreamReader(_stream, Charset.forName("UTF-8"));
    try {
      for (;;) {
        int read = reader.read(buf);
        if (read == -1) break;
        writer.write(buf, 0, read);
      }
    } finally {
      reader.close();
    }
    return new JSONObject(writer.toString());
  }

  /**
   * Fetches the sibling modules from the engine. The tasks' onPreExecute reaches stateInfo through
   * buildInfo, so this has to have run first.
   */
  @Override
  public void update() {
    stateInfo = (StateInfoCollectorModule) getEngine().getModule(StateInfoCollectorModule.class);
    storage = (ContentStorage) getEngine().getModule(ContentStorage.class);
  }

  /**
   * Builds the device and application description sent as "info" with every banner and stats
   * request, from values StateInfoCollectorModule cached in onStart and collectState.
   * getDeviceType() must be non-null, or .value throws NullPointerException, which the tasks don't
   * catch since they catch only JSONException.
   */
  static JSONObject buildInfo(DefaultServerApiModule module) throws JSONException {
    JSONObject info = new JSONObject();
    info.put("application_id", module.stateInfo.getApplicationId());
    info.put("application_version", module.stateInfo.getApplicationVersion());
    info.put("apricot_version", StateInfoCollectorModule.getSdkVersion());
    info.put("system_name", StateInfoCollectorModule.getSystemName());
    info.put("system_version", module.stateInfo.getOsVersion());
    info.put("device_type", module.stateInfo.getDeviceType().value);
    info.put("device_id", module.stateInfo.getDeviceId());
    info.put("device_model", module.stateInfo.getDeviceModel());
    info.put("device_manufacturer", module.stateInfo.getDeviceManufacturer());
    info.put("advertising_id", module.stateInfo.getAdvertisingId());
    info.put("screen_dpi", module.stateInfo.getScreenDpi());
    info.put("screen_width", module.stateInfo.getScreenWidth());
    info.put("screen_height", module.stateInfo.getScreenHeight());
    info.put("timezone_offset", module.stateInfo.getTimezoneOffset());
    info.put("locale_country", module.stateInfo.getLocaleCountry());
    info.put("locale_lang", module.stateInfo.getLocaleLanguage());
    return info;
  }

  /**
   * Builds one Banner from its server JSON. "id", "sections", "place", "show_on" and "content" are
   * required, and a missing one throws. An unknown place type, stick mode, side, data type or
   * scale mode also throws, and BannersLoadTask then drops only that banner.
   */
  static Banner parseBanner(DefaultServerApiModule module, JSONObject _bannerJson) throws Exception {
    BannerBuilder builder = new BannerBuilder();
    builder.setId(_bannerJson.getString("id"));

    JSONArray sections = _bannerJson.getJSONArray("sections");
    for (int i = 0; i < sections.length(); i++) builder.addSection(sections.getString(i));

    JSONObject placeJson = _bannerJson.getJSONObject("place");
    String placeType = placeJson.getString("type");
    if ("sticky".equals(placeType)) {
      String modeText = placeJson.getString("stick_type");
      if ("begin".equals(modeText)) {
        builder.setPlace(new StickyBannerPlace(StickMode.BEGIN));
      } else if ("end".equals(modeText)) {
        builder.setPlace(new StickyBannerPlace(StickMode.END));
      } else {
        throw new Exception("Unsupported banner stick mode '" + modeText + "'");
      }
    } else if ("static".equals(placeType)) {
      String name = placeJson.optString("container_name");
      if (name == null && !"".equals(name))
        builder.setPlace(new StaticBannerPlace(""));
      else
        builder.setPlace(new StaticBannerPlace(name));
    } else if ("fullscreen".equals(placeType)) {
      builder.setPlace(new FullScreenBannerPlace());
    } else if ("side".equals(placeType)) {
      String sideText = placeJson.getString("side");
      // dont_overlay defaults to false, so a side banner overlays content unless the server says
      // otherwise.
      boolean dontOverlay = placeJson.optBoolean("dont_overlay");
      BannerSide side;
      if ("top".equals(sideText)) {
        side = BannerSide.TOP;
      } else if ("bottom".equals(sideText)) {
        side = BannerSide.BOTTOM;
      } else if ("left".equals(sideText)) {
        side = BannerSide.LEFT;
      } else if ("right".equals(sideText)) {
        side = BannerSide.RIGHT;
      } else {
        throw new Exception("Unsupported banner side '" + sideText + "'");
      }
      builder.setPlace(new SideBannerPlace(side, !dontOverlay));
    } else {
      throw new Exception("Unsupported banner place type '" + placeJson + "'");
    }

    if (_bannerJson.has("max_show_count"))
      builder.setMaxShowCount(_bannerJson.getInt("max_show_count"));

    // optString returns an empty string for a missing key, so the builder's URL stays unset when
    // the server sends none.
    String url = _bannerJson.optString("url");
    if (url != null && !"".equals(url))
      builder.setUrl(url);

    builder.setOnlineOnly(_bannerJson.optBoolean("online_only"));

    // Each show_on key names a trigger whose options object gives delay (default 0) and count
    // (default 1). For example, {"launch":{"delay":3000}} becomes TimedTrigger("launch", 3000, 1).
    // The key "waiting" instead sets the wait-before-showing delay and ignores count.
    JSONObject showOn = _bannerJson.getJSONObject("show_on");
    Iterator keys = showOn.keys();
    while (keys.hasNext()) {
      String key = keys.next().toString();
      JSONObject options = showOn.getJSONObject(key);
      long delay = options.optLong("delay");
      int count = 1;
      if (options.has("count")) count = options.getInt("count");
      if ("waiting".equals(key)) {
        builder.setShowAfterWaitingMillis(delay);
      } else {
        builder.addShowTrigger(new TimedTrigger(key, delay, count));
      }
    }

    // Same key scheme as show_on, except "showing" sets the auto-hide delay, and other keys become
    // a HideTrigger with a count only.
    JSONObject hideOn = _bannerJson.optJSONObject("hide_on");
    if (hideOn != null) {
      keys = hideOn.keys();
      while (keys.hasNext()) {
        String key = keys.next().toString();
        JSONObject options = hideOn.getJSONObject(key);
        int count = 1;
        if (options.has("count")) count = options.getInt("count");
        if ("showing".equals(key)) {
          builder.setHideAfterMillis(options.optLong("delay"));
        } else {
          builder.addHideTrigger(new HideTrigger(key, count));
        }
      }
    }

    builder.setContent(module.parseContent(_bannerJson.getJSONObject("content")));

    JSONObject expandedContent = _bannerJson.optJSONObject("expanded_content");
    if (expandedContent != null) {
      builder.setExpandedContent(module.parseContent(expandedContent));
    }

    return builder.build();
  }

  /**
   * Parses one content block; data_type must be "img" or "html" and sets the content type for both
   * orientations.
   */
  private ContentData parseContent(JSONObject _contentJson) throws Exception {
    ContentDataBuilder builder = new ContentDataBuilder();

    ContentType contentType;
    String contentTypeText = _contentJson.getString("data_type");
    if ("img".equals(contentTypeText)) {
      contentType = ContentType.IMG;
    } else if ("html".equals(contentTypeText)) {
      contentType = ContentType.HTML;
    } else {
      throw new Exception("Unsupported banner data_type '" + contentTypeText + "'");
    }

    // closable and scale_mode are applied only when present, leaving the builder defaults
    // otherwise; a non-empty scale_mode other than the three listed throws.
    if (_contentJson.has("closable"))
      builder.setShowCloseButton(_contentJson.getBoolean("closable"));

    String scaleModeText = _contentJson.optString("scale_mode");
    if (scaleModeText != null && !"".equals(scaleModeText)) {
      if ("fit".equals(scaleModeText)) {
        builder.setScaleMode(ScaleMode.FIT);
      } else if ("crop".equals(scaleModeText)) {
        builder.setScaleMode(ScaleMode.CROP);
      } else if ("distort".equals(scaleModeText)) {
        builder.setScaleMode(ScaleMode.DISTORT);
      } else {
        throw new Exception("Unsupported scale_mode '" + scaleModeText + "'");
      }
    }

    builder.setExternal(_contentJson.optBoolean("is_external"));

    JSONArray knockOnShowUrls = _contentJson.optJSONArray("knock_on_show");
    if (knockOnShowUrls != null) {
      for (int i = 0; i < knockOnShowUrls.length(); i++)
        builder.addKnockOnShowUrl(knockOnShowUrls.getString(i));
    }

    // Either orientation may be absent, in which case its media source is null.
    builder.setPortraitData(parseMediaSource(_contentJson.optJSONObject("portrait"), contentType));
    builder.setLandscapeData(parseMediaSource(_contentJson.optJSONObject("landscape"), contentType));

    return builder.build();
  }

  /**
   * Returns null for a missing media object. Otherwise data_url is required, and a missing
   * aspect_ratio becomes NaN through optDouble.
   */
  private static MediaSource parseMediaSource(JSONObject _mediaJson, ContentType _contentType) throws JSONException {
    return _mediaJson == null ? null :
        new MediaSourceBuilder()
            .setContentType(_contentType)
            .setAspectRatio(_mediaJson.optDouble("aspect_ratio"))
            .setDataUrl(_mediaJson.getString("data_url"))
            .build();
  }

  /**
   * Throws t unchanged: the cast to T is erased at run time, so checked exceptions pass through
   * without being declared or wrapped. The RuntimeException return type only lets callers write
   * throw rethrow(t); the method never returns normally.
   */
  private static <T extends Throwable> RuntimeException rethrow(Throwable t) throws T {
    throw (T) t;
  }
}
