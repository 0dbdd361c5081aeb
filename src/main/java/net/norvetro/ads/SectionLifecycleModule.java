package net.norvetro.ads;

import android.content.Context;
import android.os.PowerManager;
import android.util.Log;

import net.norvetro.EventListener;
import net.norvetro.Module;
import net.norvetro.StoreNamespace;
import net.norvetro.banner.Section;
import net.norvetro.event.ConfigurationChangeEvent;
import net.norvetro.event.SectionEvent;
import net.norvetro.event.SectionDeactivateEvent;

/**
 * Tracks entering and leaving of sections. A section session ends when another section is
 * entered or the same section is entered again after a long enough break; the ended session
 * is then reported together with its duration.
 */
public class SectionLifecycleModule extends Module {

	/** Break after which re-entering the same section starts a new session (screen was on). */
	private static final long SECTIONCHANGE_INTERVAL = 300000L;
	/** Break after which re-entering the same section starts a new session (screen was off). */
	private static final long SECTIONCHANGE_INTERVAL_SCREENOFF = 1200000L;

	private StoreNamespace runInfo;
	private String sectionName = null;

	private long enterTime = -1;
	private long leaveTime = -1;

	private boolean screenWasOff = false;
	private PowerManager powerManager;

	Section section;
	Context context;

	private final EventListener sectionEnterListener = new SectionEventListener(this);
	private final EventListener sectionLeaveListener = new LeaveSectionHandler(this);
	private final EventListener reenterListener = new ReenterSectionHandler(this);

	/**
	 * Activates the given section in the given context.
	 *
	 * @param context context the section is entered in
	 * @param section section being entered
	 */
	final void enterSection(Context context, Section section) {
		// Only one section can be active at a time, and a second enter without a leave throws.
		if (isInSection()) {
			throw new IllegalStateException("Section '" + this.section.name + "' is already activated");
		}
		if (context == null) {
			throw new IllegalArgumentException("Argument 'context' must not be null");
		}
		if (section == null) {
			throw new IllegalArgumentException("Argument 'section' must not be null");
		}
		this.context = context;
		this.section = section;

		boolean mustBreakCurrentSection;
		boolean mustEnterNewSection;

		long currentTimestamp = System.currentTimeMillis();

		// An enterTime of zero or less means no section has been entered yet.
		if (enterTime <= 0) {
			// Enter the section from scratch
			mustBreakCurrentSection = false;
			mustEnterNewSection = true;
		} else {
			// Check whether current flow section is the same as last activated and activate if needed
			if (!section.name.equals(sectionName)) {
				// These sections are not the same, so break the last section and activate the new section
				mustBreakCurrentSection = true;
				mustEnterNewSection = true;
			} else {
				// We've activated the same section, but we need to check whether it was far
				// far away in the past or the instances are on some short distance in time by each other
				if (leaveTime > enterTime) {
					// We're entering section for the next time
					if ((leaveTime + SECTIONCHANGE_INTERVAL < currentTimestamp) && !screenWasOff) {
						// If condition is satisfied, then state the previous session has ended and
						// we're entering the next same section again
						mustBreakCurrentSection = true;
						mustEnterNewSection = true;
					} else {
						if ((leaveTime + SECTIONCHANGE_INTERVAL_SCREENOFF < currentTimestamp) && screenWasOff) {
							// If condition is satisfied, then state the previous session has ended and
							// we're entering the next same section again
							mustBreakCurrentSection = true;
							mustEnterNewSection = true;
						} else {
							// Leaving and entering again
							mustBreakCurrentSection = false;
							mustEnterNewSection = false;
						}
					}
				} else {
					// This is very strange state: leaveTime can't be less(equals) than enterTime...
					Log.w("APRICOT-SectionLifecycleControllerModule", "Strange: mLastSectionDeactivatedTimestamp ≤ mLastSectionEnteredTimestamp");
					mustBreakCurrentSection = false;
					mustEnterNewSection = false;
				}
			}
		}

		if (mustBreakCurrentSection && (sectionName!= null)) {
			// Report the duration of the ended session
			getEngine().postEvent(new SectionLeftEvent(leaveTime, sectionName, leaveTime - enterTime));
		}

		if (mustEnterNewSection) {
			// Save the time of activating current section for the first time since last descending
			enterTime = currentTimestamp;
			getEngine().postEvent(new SectionEnteredEvent(currentTimestamp, section));
		}

		// Remember the entered section
		sectionName = section.name;
		// leaveTime is reset so that leaveSection can record a fresh time. A -1 stored in storage
		// marks a session still open.
		leaveTime = -1;

		// Save run info in the persistent storage
		runInfo.putString("sectionName", section.name);
		runInfo.putLong("enterTime", enterTime);
		runInfo.putLong("leaveTime", leaveTime);

		// Post section resumed event
		getEngine().postEvent(new ResumeEvent(section, context));
	}

	/**
	 * Leaves the current section and enters it again in the same context.
	 */
	void reenterSection() {
		// Leaving first clears the section, because enterSection throws while one is active.
		if (isInSection()) {
			Context currentContext = context;
			Section currentSection = section;
			leaveSection();
			enterSection(currentContext, currentSection);
		}
	}

	final boolean isInSection() {
		return (section != null);
	}

	/**
	 * Leaves the current section.
	 * Sets leaveTime to the current time (used later as a break time separator)
	 */
	final void leaveSection() {
		if (isInSection()) {
			// The screen state is recorded at leave time, and it picks the break interval used on
			// the next enter.
			screenWasOff = !powerManager.isScreenOn();
			leaveTime = System.currentTimeMillis();
			runInfo.putLong("leaveTime", leaveTime);

			// The values are copied before the fields are cleared, so the posted event still
			// carries them.
			final Section sectionCopy = section;
			final Context contextCopy = context;
			context = null;
			section = null;

			// Post section paused event
			getEngine().postEvent(new PauseEvent(sectionCopy.name, contextCopy));
		}
	}

	@Override
	protected final void onRegister() {
		runInfo = getEngine().forNamespace("SectionLifecycleControllerModule-RunInfo");
		powerManager = (PowerManager) getEngine().getAppContext().getSystemService(Context.POWER_SERVICE);

		getEngine().addListener(SectionEvent.class, sectionEnterListener);
		getEngine().addListener(SectionDeactivateEvent.class, sectionLeaveListener);
		getEngine().addListener(ConfigurationChangeEvent.class, reenterListener);
	}

	@Override
	protected final void onStart() {
		// Each saved value is read and then removed, so a stale session is reported at most once.
		long savedEnterTime = runInfo.getLong("enterTime", -1);
		runInfo.remove("enterTime");
		long savedLeaveTime = runInfo.getLong("leaveTime", -1);
		runInfo.remove("leaveTime");
		String savedSectionName = runInfo.getString("sectionName");
		runInfo.remove("sectionName");

		// Check saved section name is correct
		if ((savedSectionName != null) && (savedEnterTime > 0) && (savedLeaveTime > savedEnterTime)) {
			getEngine().postEvent(new SectionLeftEvent(
				savedLeaveTime, savedSectionName, savedLeaveTime - savedEnterTime));
		}
	}

	@Override
	protected final void onDestroy() {
		getEngine().removeListener(sectionEnterListener);
		getEngine().removeListener(sectionLeaveListener);
		getEngine().removeListener(reenterListener);
	}

	/**
	 * Returns current section.
	 *
	 * @return current section.
	 */
	public final Section getCurrentSection() {
		return section;
	}
}
