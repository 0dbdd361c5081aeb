/*
 * Detects app runs from section enter and leave events: a run begins at an enter and ends once no
 * section is entered for more than five minutes after the last leave. On a new start it posts an
 * AppStartedEvent, and first a DurationEvent for the finished run if one was open. Start and stop
 * times are written to a persisted namespace after each change, so onStart can report a run that
 * the stored pair shows as finished. onRegister must run before any handler, since it creates that
 * namespace.
 */
package net.norvetro.ads;

import android.util.Log;

import net.norvetro.ApricotEngine;
import net.norvetro.EventListener;
import net.norvetro.Module;
import net.norvetro.StoreNamespace;

public final class AppStartFinishWatcherModule extends Module {
    StoreNamespace runInfo;
    /**
     * -1 means no run has started yet; stopTimestamp is also -1 while a section is open.
     */
    long startTimestamp = -1;
    long stopTimestamp = -1;
    private final EventListener sectionEnterListener = new SectionEnterHandler(this);
    private final EventListener sectionLeaveListener = new SectionLeaveHandler(this);

    // A new app start is counted when there was none yet, or when the last section
    // was left more than five minutes before this one is entered; the finished run is reported then
    final void onSectionEnter(SectionEnteredEvent event) {
        boolean isNewStart = true;
        if (startTimestamp > 0) {
            if (stopTimestamp > startTimestamp) {
                // Example: start 1000, leave 5000; an enter at 400000 is past 305000, so
                // DurationEvent(5000, 4000) is posted and a new run begins at 400000, while an
                // enter at 200000 continues the run.
                if (stopTimestamp + 300000L < event.timestamp) {
                    getEngine().postEvent(new DurationEvent(stopTimestamp, stopTimestamp - startTimestamp));
                } else {
                    isNewStart = false;
                }
            } else {
                // Reached when no leave came since the last enter, so the run simply continues.
                Log.d("APRICOT-AppStartFinishWatcherModule", "mLastSectionLeftTimestamp \u2264 mStartTimestamp");
                isNewStart = false;
            }
        }

        if (isNewStart) {
            startTimestamp = event.timestamp;
            getEngine().postEvent(new AppStartedEvent(event.timestamp));
        }

        // Reset so a second enter without a leave takes the branch above; the stored -1 also keeps
        // onStart from reading this pair as a finished run.
        stopTimestamp = -1;
        runInfo.putLong("startTime", Long.valueOf(startTimestamp));
        runInfo.putLong("stopTime", Long.valueOf(stopTimestamp));
    }

    final void onSectionLeave(SectionLeftEvent event) {
        stopTimestamp = event.timestamp;
        runInfo.putLong("stopTime", Long.valueOf(stopTimestamp));
    }

    @Override
    protected final void onRegister() {
        runInfo = getEngine().forNamespace("AppStartFinishWatcherModule-RunInfo");
        getEngine().addListener(SectionEnteredEvent.class, sectionEnterListener);
        getEngine().addListener(SectionLeftEvent.class, sectionLeaveListener);
    }

    @Override
    protected final void onStart() {
        long lastStart = runInfo.getLong("startTime", -1);
        runInfo.remove("startTime");

        long lastStop = runInfo.getLong("stopTime", -1);
        runInfo.remove("stopTime");
        // Only a leave later than the start counts as a finished run; the keys are removed first,
        // so the same run is not reported twice.
        if (lastStart > 0 && lastStop > lastStart) {
            getEngine().postEvent(new DurationEvent(lastStop, lastStop - lastStart));
        }
    }

    @Override
    protected final void onDestroy() {
        ApricotEngine engine = getEngine();

        engine.removeListener(sectionEnterListener);
        engine.removeListener(sectionLeaveListener);
    }
}
