/*
 * Small record written as a JSON string by toString and read back by fromJson; fromJson requires
 * all three keys and throws JSONException when one is missing or has the wrong type.
 */
package net.norvetro.ads;

import android.util.Log;

import org.json.JSONException;
import org.json.JSONObject;

final class ContentRecord {

  public long id;
  public String relativePath;
  public long dateLastRequired;

  ContentRecord() {
    super();
  }

  public static ContentRecord fromJson(String _toParse) throws JSONException {
    JSONObject json = new JSONObject(_toParse);
    ContentRecord record = new ContentRecord();
    record.id = json.getLong("id");
    record.dateLastRequired = json.getLong("dateLastRequired");
    record.relativePath = json.getString("relativePath");
    return record;
  }

  @Override
  public final String toString() {
    JSONObject json = new JSONObject();
    try {
      json.put("id", id);
      json.put("dateLastRequired", dateLastRequired);
      // JSONObject.put drops a null value, so a null relativePath leaves the key out and fromJson
      // on this output throws.
      json.put("relativePath", relativePath);
    } catch (JSONException e) {
      Log.e("ADSDK-ContentStorageModule", "Strange error: couldn't serialize", e);
    }
    return json.toString();
  }
}
