/*
 * Decides which banner appears in which active place and when. Live banners sit in a stack where
 * later entries are in front, and placements wait in an ordered slot queue. Engine listeners feed
 * both lists, plus a trigger history, into the module. For a place, showForPlace first reuses a
 * closed live banner; otherwise findCandidate picks a slot and the place gets one PendingShow,
 * which RefreshTimerTask on the main handler places through tryPlaceBanner once it is due. Banner
 * callbacks free their place and rerun this selection, and update must run before onStart.
 */
package net.norvetro.ads;

import android.content.ActivityNotFoundException;
import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.util.Log;

import net.norvetro.ApricotEngine;
import net.norvetro.EventListener;
import net.norvetro.Module;
import net.norvetro.SectionContext;
import net.norvetro.banner.BannerPlace;
import net.norvetro.banner.BannerSide;
import net.norvetro.banner.PlaceType;
import net.norvetro.banner.Section;
import net.norvetro.banner.SideBannerPlace;
import net.norvetro.banner.StaticBannerPlace;
import net.norvetro.banner.StickMode;
import net.norvetro.banner.StickyBannerPlace;
import net.norvetro.banner.TimedTrigger;
import net.norvetro.event.BannerShowEvent;
import net.norvetro.event.BannerExpandEvent;
import net.norvetro.event.BannerLinkOpenEvent;
import net.norvetro.event.BannerInnerLinkEvent;
import net.norvetro.event.CustomEvent;
import net.norvetro.event.BannerCancelEvent;
import net.norvetro.event.BannersLoadRequestEvent;
import net.norvetro.engine.EngineBuilder;
import net.norvetro.util.Presets;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.ListIterator;
import java.util.Map;
import java.util.Set;
import java.util.WeakHashMap;
import java.util.regex.Pattern;

/**
 * Module responsible for displaying banners in the active places.
 */
public class BannerModule extends Module {
	
    static final Pattern apricotUrlPattern = Pattern.
            compile("^apricot:(.*)$", Pattern.CASE_INSENSITIVE);
    
    /**
     * Context of the places added last; PlacesAddedListener compares against it to notice that the
     * places belong to a new context.
     */
    Context context = null;
	private PlaceTracker placeTracker;
	BannerViewFactory viewFactory;
	StateInfoCollectorModule stateInfo;
	
	/**
	 * Places that can currently host banners; filled in onStart and by the places listeners, and
	 * walked by rebuildPending.
	 */
	final Set<SectionContext> activePlaces = new HashSet<SectionContext>();
	/**
	 * Live banners as a stack: the last entry is the front-most, which is why showForPlace and
	 * reshowAll walk it backwards.
	 */
	final List<BannerSlot> banners = new ArrayList<BannerSlot>();
	/**
	 * Placement queue whose order breaks ties in findCandidate; ReorderListener and
	 * BannersPreloadedListener move deferred slots to its end.
	 */
	final List<BannerQueueSlot> slots = new ArrayList<BannerQueueSlot>();
	
	/**
	 * Fallback enter time for places with no entry of their own; -1 until it is first set.
	 */
	long sectionStartTime = -1;
	/**
	 * Per-place start of a slot's plain wait; weak keys let a place that is no longer referenced
	 * elsewhere drop out of the map.
	 */
	final Map<SectionContext, Long> enterTimes = new WeakHashMap<SectionContext, Long>();
	/**
	 * Trigger history by event name, written by recordTriggerEvent and read by findCandidate and
	 * RefreshTimerTask.
	 */
	final Map<String, TriggerState> triggerStates = new HashMap<String, TriggerState>();
	/**
	 * At most one waiting show per place, since the place is the key; the keys are weak, as in
	 * enterTimes.
	 */
	final Map<SectionContext, PendingShow> pendingShows = new WeakHashMap<SectionContext, PendingShow>();
	
	/**
	 * A place's own enter time, else sectionStartTime, which may still be -1.
	 */
	long getEnterTime(SectionContext place) {
	    Long time = enterTimes.get(place);
	    return time == null ? sectionStartTime : time;
	}
	
	/**
	 * Picks the slot for a place and the trigger key it waits on, or null. With honorShowCount
	 * false, deferred and used-up slots count too, which lets showForPlace tell a show limit apart
	 * from no match. A slot already pending for any place is never chosen.
	 */
	BannerChoice findCandidate(SectionContext context, boolean honorShowCount) {
	    boolean disconnected = stateInfo.isDisconnected();
        BannerQueueSlot first = null; 
        // Keeps the matching slot with the shortest plain wait, the earlier one in the slot list on
        // a tie. That gives the baseline time that triggered shows must beat.
        for (BannerQueueSlot slot: slots) {
            if (!context.matches(slot.getLayout()) || 
                    slot.bannerData.showAfterWaitingMillis == null ||
                    (slot.bannerData.onlineOnly && disconnected) ||
                    !slot.bannerData.hasContentFor(!stateInfo.isPortrait()) ||
                    (honorShowCount && slot.deferred) ||
                    (honorShowCount && slot.remainingShows <= 0) ||
                    isSlotPending(slot)) {
                
                continue;
            }
            if (first == null || slot.bannerData.showAfterWaitingMillis < first.bannerData.showAfterWaitingMillis) {
                first = slot;
            }
        }
        
        String firstKey = null;
        // With no plain-wait slot the baseline is Long.MAX_VALUE, so any usable trigger wins.
        long firstTime = first == null ? Long.MAX_VALUE : 
                getEnterTime(context) + first.bannerData.showAfterWaitingMillis; 

        // Second pass: a slot without a plain wait can still win through a trigger.
        for (BannerQueueSlot slot: slots) {
            if (!context.matches(slot.getLayout()) ||
                    (slot.bannerData.onlineOnly && disconnected) ||
                    !slot.bannerData.hasContentFor(!stateInfo.isPortrait()) ||
                    (honorShowCount && slot.deferred) ||
                    (honorShowCount && slot.remainingShows <= 0) ||
                    isSlotPending(slot)) {
                
                continue;
            }
            
            for (Map.Entry<String, TriggerState> pair: triggerStates.entrySet()) {
                TimedTrigger trigger = slot.bannerData.showTriggers.get(pair.getKey());
                // A trigger is usable once its event has fired at least trigger.count times and
                // the value Presets.getBehaviorFor gives for the slot's place is not yet in
                // shownPlaces.
                if (trigger == null || pair.getValue().firedCount < trigger.count || 
                        pair.getValue().shownPlaces.contains(
                                Presets.getBehaviorFor(slot.bannerData.place))) {
                    continue;
                }
                
                // Example: an enter time of 10000 and a 5000 ms plain wait give a baseline of
                // 15000; a trigger fired at 12000 with delay 1000 gives 13000, so its slot and key
                // replace the baseline. Only strictly earlier times win, so a tie keeps the
                // earlier choice.
                long time = pair.getValue().lastFiredTime + trigger.delay; 
                firstKey = time < firstTime ? trigger.triggerKey : firstKey;
                first = time < firstTime ? slot : first;
                firstTime = time < firstTime ? time : firstTime;
            }
        }
        
        // firstKey stays null when the plain wait wins, and RefreshTimerTask then counts from the
        // enter time.
        return first == null ? null : 
            new BannerChoice(first, firstKey, firstTime);
	}
	
	/**
	 * Removing the callback first keeps a single refreshTask queued, and the new delay replaces
	 * any earlier one; a delay of 0 runs the check on the next main handler turn.
	 */
	void scheduleCheck(long time) {
	    getEngine().getMainHandler().removeCallbacks(refreshTask);
        getEngine().getMainHandler().postDelayed(refreshTask, time);    
	}
	
	/**
	 * Banners for which countCommand returns true are gathered first and released after the loop.
	 * The state is created on the first firing; its shown places are cleared and its count grows
	 * by one, so a trigger with count 3 becomes usable on the third firing. Every pending show is
	 * then rebuilt with the new history.
	 */
	void recordTriggerEvent(String name, long time) {
	    List<BannerSlot> unattachedBanners = new ArrayList<BannerSlot>();
        for (BannerSlot banner: banners) {
            if (banner.countCommand(name)) {
                unattachedBanners.add(banner);
            }
        }
        for (BannerSlot banner: unattachedBanners) {
            banner.release();
        }
	    
	    TriggerState triggerState = triggerStates.get(name);
        if (triggerState == null) {
            triggerState = new TriggerState();
            triggerStates.put(name, triggerState);
        }
        triggerState.shownPlaces.clear();
        triggerState.lastFiredTime = time;
        triggerState.firedCount++;
        rebuildPending();
	}
	
	/**
	 * Linear scan over all pending shows, comparing slots by identity.
	 */
	private boolean isSlotPending(BannerQueueSlot slot) {
	    for (Map.Entry<SectionContext, PendingShow> pair: pendingShows.entrySet()) {
            if (pair.getValue().slot == slot) {
                return true;
            }
        }
	    return false;
	}
	
	/**
	 * Attaches banner to render pool
	 * @param context - section context to attach banner to
	 * @param banner - banner to attach
	 * @return true - if attached
	 */
	boolean tryPlaceBanner(SectionContext context, BannerSlot banner) {
        if (context.isActive()) {
            return false;
        }
        
        List<BannerSlot> toDown = new ArrayList<BannerSlot>();
        boolean shouldSkip = false;
        
        // Only open banners can collide with the new one.
        for (BannerSlot aBanner: banners) {
            if (aBanner.isClosed()) {
                continue;
            }

            BannerPlace place = banner.bannerData.place;
            BannerPlace otherPlace = aBanner.bannerData.place;
            boolean intersects;
            // Overlap rules: full screen overlaps everything, static overlaps nothing else, two
            // places of the same type overlap, and side against sticky is decided below.
            if (place.type == PlaceType.FULLSCREEN || otherPlace.type == PlaceType.FULLSCREEN) {
                intersects = true;
            } else if (place.type == PlaceType.STATIC || otherPlace.type == PlaceType.STATIC) {
                intersects = false;
            } else if (place.type == otherPlace.type) {
                intersects = true;
            } else {
                // a side banner and a sticky banner overlap depending on side and stick mode
                SideBannerPlace sidePlace;
                if (place.type == PlaceType.SIDE) {
                    sidePlace = (SideBannerPlace)place;
                } else if (otherPlace.type == PlaceType.SIDE) {
                    sidePlace = (SideBannerPlace)otherPlace;
                } else {
                    sidePlace = null;
                }
                StickyBannerPlace stickyPlace;
                if (place.type == PlaceType.STICKY) {
                    stickyPlace = (StickyBannerPlace)place;
                } else if (otherPlace.type == PlaceType.STICKY) {
                    stickyPlace = (StickyBannerPlace)otherPlace;
                } else {
                    stickyPlace = null;
                }
                if (sidePlace != null && stickyPlace != null) {
                    // Left and right sides always overlap a sticky banner; a top side overlaps
                    // only one stuck at BEGIN, and a bottom side only one stuck at END.
                    intersects = sidePlace.side == BannerSide.LEFT
                            || sidePlace.side == BannerSide.RIGHT
                            || (sidePlace.side == BannerSide.TOP && stickyPlace.stickMode == StickMode.BEGIN)
                            || (sidePlace.side == BannerSide.BOTTOM && stickyPlace.stickMode == StickMode.END);
                } else {
                    Log.w("APRICOT-BannerPlaceUtils", "Unknown banner place encountered");
                    intersects = true;
                }
            }

            if (intersects) {
                // On overlap the new banner wins only with a lower mode index, and the other
                // banner is then queued to stop; an equal or higher index refuses the new banner.
                // Stops wait until every banner has been checked, so a refusal leaves all running
                // banners untouched.
                if (EngineBuilder.getModeIndex(
                        banner.bannerData.place
                                .type)
                        < EngineBuilder.getModeIndex(
                                aBanner.bannerData.place
                                        .type)) {
                    toDown.add(aBanner);
                } else {
                    shouldSkip = true;
                }
            }
        }
        
        if (shouldSkip) {
            return false;
        }
        
        for (BannerSlot aBanner: toDown) {
            aBanner.stopRender();
        }
        banner.startRender(context);
        return true;
	}

	/**
	 * A closed banner found here goes to tryPlaceBanner and the method returns whatever the
	 * result, so no slot is looked up in that call.
	 */
	final void showForPlace(SectionContext context) {
        // When disconnected, online-only banners are skipped.
        boolean disconnected = stateInfo.isDisconnected();
        BannerSlot toRender = null;
        // iterate banner stack in reverse order (from front to back)
        ListIterator<BannerSlot> iterator = banners.listIterator(banners.size());
        while (iterator.hasPrevious()) {
            BannerSlot next = iterator.previous();
            // Only closed banners can be reused; open ones are passed over.
            if (!next.isClosed() || 
                    (next.bannerData.onlineOnly && disconnected) ||
                    !next.bannerData.hasContentFor(!stateInfo.isPortrait())) {    
                continue;
            }
            
            // a banner that was attached to this place before is taken back first
            if (context.equals(next.placeRef.get())) {
                toRender = next;
                break;
            }
            
            // otherwise the front-most banner that isn't placed and fits the place
            if (!next.placed && toRender == null && 
                    context.matches(next.layoutFor())) {
                toRender = next;
            }
        }
            
        if (toRender != null) {
            tryPlaceBanner(context, toRender);
            return;
        }
        
        BannerChoice choice = findCandidate(context, true);
        if (choice == null) {
            // candidates exist that are held back only by show limits
            if (findCandidate(context, false) != null) {
                // A banners load request is posted only when show limits alone block a candidate.
                getEngine().postEvent(new BannersLoadRequestEvent());
            }
        } else {
            // schedule the chosen slot for this place
            pendingShows.put(context, new PendingShow(
                    choice.slot, context, choice.key));
            // A zero delay lets RefreshTimerTask decide at once whether the new show is already
            // due.
            scheduleCheck(0);
        }
    }
	
	/**
	 * Dropping the place's pending show first frees its slot, which isSlotPending would otherwise
	 * keep out of the new choice.
	 */
	final void refreshPlace(SectionContext context) {
        pendingShows.remove(context);
        showForPlace(context);
    }
	
	/**
	 * Also moves the shared sectionStartTime, so places without an entry of their own restart
	 * their wait too.
	 */
	final void markEnterTime(SectionContext place) {
        sectionStartTime = System.currentTimeMillis();
        enterTimes.put(place, sectionStartTime);
	}
	
	/**
	 * All pending shows are dropped before the loop, so the first places in set order claim slots
	 * that later places then no longer get.
	 */
	final void rebuildPending() {
        pendingShows.clear();
        for (SectionContext place: activePlaces) {
            showForPlace(place);
        }
	}
	
	/**
	 * Will try to place reserve banners again
	 */
	final void reshowAll() {
        // Gathers closed banners that have a layout and whose previous place is still active,
        // front to back, and then tries each in its old place, so tryPlaceBanner runs outside the
        // loop over banners.
        List<BannerSlot> unattached = new ArrayList<BannerSlot>();
        for (ListIterator<BannerSlot> iterator = 
                banners.listIterator(banners.size()); iterator.hasPrevious();) {
            BannerSlot tempSlot = iterator.previous();
            if (tempSlot.layoutFor() == null || !tempSlot.isClosed() ||
                    tempSlot.placeRef.get() == null || 
                    !activePlaces.contains(tempSlot.placeRef.get())) {
                    
                continue;
            }
            unattached.add(tempSlot);
        }
        
        for (BannerSlot slot: unattached) {
            tryPlaceBanner(slot.placeRef.get(), slot);
        }
	}

	/*
	 * Callbacks of the banner slots
	 */
	private static String sectionOf(SectionContext place) {
	    // Section name for events, or null when the place is unknown.
	    return place == null ? null : place.getSection().name;
	}

	/**
	 * A place left free looks for its next banner.
	 */
	private void freePlace(SectionContext place) {
	    // Places that are no longer active are ignored. Otherwise the enter time restarts before
	    // the reshow and refresh, so a new plain wait counts from now.
	    if (place != null && activePlaces.contains(place)) {
	        markEnterTime(place);
	        reshowAll();
	        refreshPlace(place);
	    }
	}

	final void bannerShown(BannerSlot slot, SectionContext place) {
	    // Besides posting the show event, each knock-on-show URL of the layout is handed to the
	    // engine executor as a UrlPinger.
	    getEngine().postEvent(new BannerShowEvent(slot.bannerData, sectionOf(place), stateInfo.isDisconnected()));
	    for (Object url : slot.layoutFor().knockOnShowUrls) {
	        getEngine().getExecutor().execute(new UrlPinger(this, (String) url));
	    }
	}

	/**
	 * A failed banner frees its place the same way a closed one does, and neither posts an event.
	 */
	final void bannerFailed(BannerSlot slot, SectionContext place) {
	    freePlace(place);
	}

	final void closeBanner(BannerSlot slot, SectionContext place) {
	    freePlace(place);
	}

	/**
	 * A cancelled banner is not counted as shown.
	 */
	final void cancelBanner(BannerSlot slot, SectionContext place) {
	    getEngine().postEvent(new BannerCancelEvent(slot.bannerData, sectionOf(place), false));
	    freePlace(place);
	}

	/**
	 * Opens a link of the banner's page.
	 */
	final void onSlotCommand(BannerSlot slot, SectionContext place, String url) {
	    getEngine().postEvent(new BannerInnerLinkEvent(slot.bannerData, sectionOf(place), stateInfo.isDisconnected(), url));
	    openUrl(place, url);
	}

	/**
	 * Opens the banner's own link.
	 */
	final void onLinkOpenRequested(BannerSlot slot, SectionContext place) {
	    getEngine().postEvent(new BannerLinkOpenEvent(slot.bannerData, sectionOf(place), stateInfo.isDisconnected()));
	    // The link comes from the banner data; openUrl ignores a null link.
	    openUrl(place, slot.bannerData.url);
	}

	/**
	 * Replaces the banner by its expanded content in a full screen place of the same section.
	 */
	final void onExpandRequested(BannerSlot slot, SectionContext place) {
	    getEngine().postEvent(new BannerExpandEvent(slot.bannerData, sectionOf(place), stateInfo.isDisconnected()));
	    // The expanded copy is built with true and goes to the first active place whose layout
	    // matches; only then is the original released. When no place matches, the original stays
	    // and only the event has been posted.
	    BannerSlot expanded = new BannerSlot(this, slot.bannerData, true);
	    for (SectionContext target: activePlaces) {
	        if (target.matches(expanded.layoutFor())) {
	            slot.release();
	            tryPlaceBanner(target, expanded);
	            return;
	        }
	    }
	}

	private void openUrl(SectionContext place, String url) {
	    // A null place or URL does nothing. Only ActivityNotFoundException is caught and logged;
	    // other exceptions from startActivity reach the caller.
	    if (place == null || url == null) {
	        return;
	    }
	    try {
	        place.getContext().startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse(url)));
	    } catch (ActivityNotFoundException e) {
	        Log.w("APRICOT-BannerModule", "No activity to open '" + url + "'", e);
	    }
	}

	/*
	 * Internal events 
	 */
	private final EventListener appStartListener = new AppStartTriggerListener(this);

    private final EventListener sectionEnterListener = new SectionEnterTriggerListener(this);

    private final EventListener sectionLeaveListener = new SectionLeaveTriggerListener(this);

    private final EventListener customEventListener = new CustomEventTriggerListener(this);
    
    private final EventListener placesAddedListener = new PlacesAddedListener(this);
    
    private final EventListener placesRemovedListener = new PlacesRemovedListener(this);
    
    private final EventListener bannersPreloadedListener = new BannersPreloadedListener(this);
    private final EventListener reorderListener = new ReorderListener(this);
    
    private final EventListener forceHideListener = new ForceHideListener(this);
    
    private final EventListener flushListener = new FlushBannersListener(this);
    
    /**
     * One shared Runnable lets scheduleCheck cancel and repost it.
     */
    private final Runnable refreshTask = new RefreshTimerTask(this);

    /**
     * Checks whether a static banner is available for the given section and container
     */
    public final boolean hasBannerFor(Section section, String container) {
        // A null section or container answers false.
        if (section == null || container == null) {
            return false;
        }
        
        // A slot counts only if it is not deferred, has shows left, is a static placement in this
        // container, fits the connection state and is not pending. The section name, or any of the
        // section's tags, must then be among the banner's sections.
        for (BannerQueueSlot banner: slots) {
            if (banner.deferred || banner.remainingShows <= 0) {
                continue;
            }
            
            if (banner.bannerData.place.type != PlaceType.STATIC || 
                    !container.equals(((StaticBannerPlace)banner.bannerData.place).containerName)) {
                continue;
            }
            
            if (banner.bannerData.onlineOnly && stateInfo.isDisconnected()) {
                continue;
            }
            
            if (isSlotPending(banner)) {
                continue;
            }
            
            if (banner.bannerData.sections.contains(section.name)) {
                return true;
            }
            
            for (String tag: section.tags) {
                if (banner.bannerData.sections.contains(tag)) {
                    return true;
                }
            }
        }
        return false;
    }
	
	@Override
	protected final void onRegister() {
        // Each listener is bound to one event class; onDestroy removes the same listeners.
        ApricotEngine engine = getEngine();
        engine.addListener(BannersPreloadedEvent.class, bannersPreloadedListener);
        engine.addListener(BannersNotLoadedEvent.class, reorderListener);
        engine.addListener(AppStartedEvent.class, appStartListener);
        engine.addListener(SectionEnteredEvent.class, sectionEnterListener);
        engine.addListener(SectionLeftEvent.class, sectionLeaveListener);
        engine.addListener(CustomEvent.class, customEventListener);
        engine.addListener(PlacesAddedEvent.class, placesAddedListener);
        engine.addListener(PlacesRemovedEvent.class, placesRemovedListener);
        engine.addListener(CommandAvailableEvent.class, flushListener);
        
        engine.addListener(ForceHideEvent.class, forceHideListener);
	}
	
	@Override
	public final void update() {
        // Looks up the modules this one uses; onStart depends on placeTracker being set here.
        ApricotEngine engine = getEngine();
        placeTracker = (PlaceTracker)engine
                .getModule(PlaceTracker.class);
        viewFactory = (BannerViewFactory)engine
                .getModule(BannerViewFactory.class);
        stateInfo = (StateInfoCollectorModule)engine
                .getModule(StateInfoCollectorModule.class);
    }
	
	@Override
	protected final void onStart() {
	    // Must run after update(), because placeTracker is assigned there.
	    activePlaces.addAll(placeTracker.getPlaces());
	}
	
	@Override
	protected final void onDestroy() {
        ApricotEngine engine = getEngine();
        engine.removeListener(bannersPreloadedListener);
        engine.removeListener(reorderListener);
        engine.removeListener(appStartListener);
        engine.removeListener(sectionEnterListener);
        engine.removeListener(sectionLeaveListener);
        engine.removeListener(customEventListener);
        engine.removeListener(placesAddedListener);
        engine.removeListener(placesRemovedListener);
        engine.removeListener(flushListener);
        engine.removeListener(forceHideListener);
	}
	
	/**
	 * Clears ALL banners from app.
	 */
	public final void clearBanners() {
	    // Release runs on a copy of the list, and the list is emptied afterwards whatever release
	    // did.
	    ArrayList<BannerSlot> activeBanners = new ArrayList<BannerSlot>(banners);
        for (BannerSlot banner: activeBanners) {
            banner.release();
        }
	    banners.clear();
	}
}
