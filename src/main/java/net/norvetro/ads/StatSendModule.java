/*
 * Buffers statistics events and sends them in batches. Listeners turn engine events into JSON
 * records through addEvent, which numbers each one, saves it in a persisted namespace and keeps it
 * in pendingEvents. A timer tick starts a send of all buffered records, and onSent removes those
 * that went out from both places. onStart reloads saved records, so events outlive a restart until
 * sent; update must run before the first tick, since it supplies the network state and the task
 * factory.
 */
package net.norvetro.ads;

import android.os.AsyncTask;
import android.util.Log;

import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Set;

import net.norvetro.ApricotEngine;
import net.norvetro.EventListener;
import net.norvetro.Module;
import net.norvetro.StoreNamespace;
import net.norvetro.event.BannerShowEvent;
import net.norvetro.event.BannerExpandEvent;
import net.norvetro.event.BannerLinkOpenEvent;
import net.norvetro.event.BannerInnerLinkEvent;
import net.norvetro.event.CustomEvent;
import net.norvetro.event.BannerCancelEvent;
import net.norvetro.banner.JsonRecord;

import org.json.JSONException;
import org.json.JSONObject;

public final class StatSendModule extends Module implements StatSendCallback {
    private long lastEventId = 0;
    /**
     * Event id to JsonRecord; unsent events stay here and in eventStorage.
     */
    final Map pendingEvents = new HashMap();
    StoreNamespace eventStorage;
    StateInfoCollectorModule network;
    ContentTaskFactory taskFactory;
    AsyncTask sendTask;
    int sendTimerId;
    /**
     * Id of the latest show record, read with shownBanner by the cancel listener; -1 means none.
     */
    long shownBannerEventId = -1;
    BannerShowEvent shownBanner = null;
    private final EventListener sendListener = new StatSendTriggerListener(this);
    private final EventListener appStartListener = new AppStartListener(this);
    private final EventListener appStopListener = new AppStopListener(this);
    private final EventListener sectionEnterListener = new SectionEnterListener(this);
    private final EventListener sectionLeaveListener = new SectionLeaveListener(this);
    private final EventListener bannerShowListener = new BannerShowListener(this);
    private final EventListener bannerCancelListener = new BannerCancelListener(this);
    private final EventListener bannerExpandListener = new BannerExpandListener(this);
    private final EventListener bannerLinkOpenListener = new BannerLinkOpenListener(this);
    private final EventListener bannerInnerLinkListener = new BannerInnerLinkListener(this);
    private final EventListener orientationListener = new OrientationChangeListener(this);
    private final EventListener paramEventListener = new ParamEventListener(this);
    private final EventListener commandPerformListener = new CommandPerformListener(this);

    final long addEvent(String event, long timestamp, Map args) {
        // The check is size > 1000, so up to 1001 events are held: at 1000 one more is taken, at
        // 1001 the event is dropped and -1 returned.
        if (pendingEvents.size() > 1000) {
            Log.w("APRICOT-StatSendModule", "Events buffer size limit reached. Skipping");
            return -1;
        }

        JSONObject json = new JSONObject();

        try {
            json.put("event", event);
            json.put("timestamp", timestamp);

            // Extra fields are put after "event" and "timestamp", so an args key with either name
            // overwrites them.
            for (Object entry : args.entrySet()) {
                Map.Entry entry2 = (Map.Entry) entry;
                json.put((String) entry2.getKey(), entry2.getValue());
            }
        } catch (JSONException e) {
            Log.e("APRICOT-StatSendModule", "Couldn't build json representation of the event", e);
            return -1;
        }

        // Ids count up from 1; a JSON failure above returns before an id is used.
        long eventId = lastEventId + 1;
        lastEventId = eventId;
        // Saved under the id as a string, the same key that onSent and the cancel listener remove.
        eventStorage.putString("" + eventId, json.toString());
        pendingEvents.put(eventId, new JsonRecord(eventId, json));

        return eventId;
    }

    @Override
    public final void onSendFailed(Exception e) {
        // Only the task is cleared; the records stay buffered and go out on a later tick.
        sendTask = null;
        Log.e("APRICOT-StatSendModule", "Error sending stats", e);
    }

    @Override
    public final void onSent(List sent) {
        for (Object o : sent) {
            JsonRecord record = (JsonRecord) o;
            // Each sent record's timestamp field serves as the key for both the buffer and
            // storage.
            pendingEvents.remove(record.timestamp);
            eventStorage.remove("" + record.timestamp);
        }

        // When the buffer empties, ids start again at 1.
        if (pendingEvents.size() == 0) {
            lastEventId = 0;
        }
    }

    @Override
    public final void onCompleted() {
        sendTask = null;
    }

    @Override
    public final void onCancelled() {
        sendTask = null;
    }

    @Override
    protected final void onRegister() {
        // Holds one JSON string per unsent event id.
        eventStorage = getEngine().forNamespace("StatSendModule-Events");

        ApricotEngine engine = getEngine();
        // Ticks of every timer arrive here; the send listener's accepts keeps only this module's
        // ticks.
        engine.addListener(TimerTickEvent.class, sendListener);
        engine.addListener(AppStartedEvent.class, appStartListener);
        engine.addListener(DurationEvent.class, appStopListener);
        engine.addListener(SectionEnteredEvent.class, sectionEnterListener);
        engine.addListener(SectionLeftEvent.class, sectionLeaveListener);
        engine.addListener(BannerShowEvent.class, bannerShowListener);
        engine.addListener(BannerCancelEvent.class, bannerCancelListener);
        engine.addListener(BannerExpandEvent.class, bannerExpandListener);
        engine.addListener(BannerLinkOpenEvent.class, bannerLinkOpenListener);
        engine.addListener(BannerInnerLinkEvent.class, bannerInnerLinkListener);
        engine.addListener(ScreenOrientationEvent.class, orientationListener);
        engine.addListener(CommandPerformedEvent.class, commandPerformListener);
        engine.addListener(CustomEvent.class, paramEventListener);
    }

    @Override
    public final void update() {
        network = (StateInfoCollectorModule) getEngine().getModule(StateInfoCollectorModule.class);
        taskFactory = (ContentTaskFactory) getEngine().getModule(DefaultServerApiModule.class);
    }

    @Override
    protected final void onStart() {
        Set entries = eventStorage.getAll().entrySet();

        Iterator elementsIterator = entries.iterator();
        while (true) {
            if (!elementsIterator.hasNext()) {
                break;
            }
            Map.Entry entry = (Map.Entry) elementsIterator.next();

            try {
                // A key that is not a number or a value that is not JSON is logged and skipped.
                long eventId = Long.parseLong((String) entry.getKey());

                JsonRecord record = new JsonRecord(eventId, new JSONObject((String) entry.getValue()));
                pendingEvents.put(eventId, record);

                // lastEventId rises to the largest stored id, so new ids do not overwrite stored
                // events.
                if (eventId > lastEventId) {
                    lastEventId = eventId;
                }
            } catch (Exception e) {
                Log.e("APRICOT-StatSendModule", "Error loading stored event", e);
            }
        }

        // The timer id is kept so the send trigger reacts only to this timer's ticks.
        sendTimerId = ((TimerModule) getEngine().getModule(TimerModule.class)).schedule(30000L, 3000L);
    }

    @Override
    protected final void onStop() {
        if (sendTask != null) {
            // cancel(true) may interrupt a running send; unsent records stay buffered.
            sendTask.cancel(true);
            sendTask = null;
        }
    }

    @Override
    protected final void onDestroy() {
        ApricotEngine apricotEngine = getEngine();

        // Removes the same thirteen listeners that onRegister added.
        apricotEngine.removeListener(sendListener);
        apricotEngine.removeListener(appStartListener);
        apricotEngine.removeListener(appStopListener);
        apricotEngine.removeListener(sectionEnterListener);
        apricotEngine.removeListener(sectionLeaveListener);
        apricotEngine.removeListener(bannerShowListener);
        apricotEngine.removeListener(bannerCancelListener);
        apricotEngine.removeListener(bannerExpandListener);
        apricotEngine.removeListener(bannerLinkOpenListener);
        apricotEngine.removeListener(bannerInnerLinkListener);
        apricotEngine.removeListener(orientationListener);
        apricotEngine.removeListener(commandPerformListener);
        apricotEngine.removeListener(paramEventListener);
    }
}
