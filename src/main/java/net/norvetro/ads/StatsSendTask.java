/*
 * Uploads queued statistics records to the stats server as a background task, in batches of up to
 * 100. onPreExecute records the connection flag and builds the info block, and the background step
 * drains the list the task was started with. Each sent batch reaches callback.onSent through
 * onProgressUpdate, and onPostExecute finally reports failure or completion.
 */
package net.norvetro.ads;

import android.util.Log;

import java.util.ArrayList;
import java.util.Collection;
import java.util.Iterator;
import java.util.List;

import net.norvetro.EngineTask;
import net.norvetro.ApricotEngine;
import net.norvetro.banner.JsonRecord;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

final class StatsSendTask extends EngineTask {

  private DefaultServerApiModule api;
  private StatSendCallback callback;
  private Exception error;
  private boolean noConnection;
  private Collection pending;
  private JSONObject info;

  StatsSendTask(DefaultServerApiModule _api, ApricotEngine _engine, StatSendCallback _callback) {
    super(_engine);
    api = _api;
    callback = _callback;
  }

  /**
   * Removes records from the caller's list as it batches them, so a failed batch isn't put back;
   * later batches are still attempted and error keeps the last failure. For example, 250 records
   * go out as 100, 100 and 50, while an empty list sends nothing and completes.
   */
  private Void sendInBatches(List... _iterators) {
    if (error == null) {
      pending = _iterators[0];
      while (pending.size() > 0) {
        List batch = new ArrayList(100);
        for (Iterator iter = pending.iterator(); iter.hasNext() && batch.size() < 100; ) {
          batch.add(iter.next());
          iter.remove();
        }
        try {
          sendBatch(batch);
          publishProgress(new List[] {new ArrayList(batch)});
        } catch (Exception e) {
          error = e;
        }
      }
    }
    return null;
  }

  /**
   * Each request carries a timestamp, the info block and the payloads of the batch; a non-empty
   * "message" in the reply is logged.
   */
  private void sendBatch(Collection _iterator) throws Exception {
    if (noConnection) throw new Exception("Couldn't send stats: network is not connected");
    JSONArray events = new JSONArray();
    for(JsonRecord ev : (Collection<JsonRecord>) _iterator) events.put(ev.payload);
    JSONObject request = new JSONObject();
    request.put("timestamp", System.currentTimeMillis());
    request.put("info", info);
    request.put("events", events);
    JSONObject reply = api.postJson("https://stats.adsdk.example/stat-2.0.php", request);
    String message = reply.optString("message");
    if (message != null && !"".equals(message)) {
      String TAG = "ADSDK-DefaultServerApiModule";
      Log.i(TAG, message);
    }
  }

  @Override
  protected final Object doInBackground(Object[] _objects) {
    // Expects the task to be started with a List as its first argument.
    return sendInBatches((List[]) _objects);
  }

  @Override
  protected final void onCancelled() {
    callback.onCancelled();
  }

  @Override
  protected final void onPostExecute(Object _o) {
    if (error != null)
      callback.onSendFailed(error);
    else
      callback.onCompleted();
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

  @Override
  protected final void onProgressUpdate(Object[] _values) {
    List[] values = (List[]) _values;
    callback.onSent(values[0]);
  }
}
