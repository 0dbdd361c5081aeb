/*
 * Static entry point to a single shared ApricotEngine. init builds the engine and rebuilds it only
 * when the test mode or application context changes. The other calls either post events to it or
 * query its SectionLifecycleModule and BannerModule. activateSection, hasBannersReadyToDisplay,
 * both sendCustomEvent calls, sendForceHideEvent and stopAllRunningBanners throw
 * IllegalStateException when no engine exists. deactivateCurrentSection, finish and
 * handleConfigurationChange quietly do nothing in that case. Events go through postEvent, so
 * whether they run immediately depends on the calling thread and the engine's state.
 */
package net.norvetro;

import android.app.Activity;
import android.content.Context;

import net.norvetro.ads.AppStartFinishWatcherModule;
import net.norvetro.ads.BannerModule;
import net.norvetro.ads.BannerPoolModule;
import net.norvetro.ads.BannerResources;
import net.norvetro.ads.BannerViewFactory;
import net.norvetro.ads.CommandReceiverModule;
import net.norvetro.ads.ContentPreloaderModule;
import net.norvetro.ads.ContentStorage;
import net.norvetro.ads.DefaultServerApiModule;
import net.norvetro.ads.FakeAdsStatsClient;
import net.norvetro.ads.PlaceTracker;
import net.norvetro.ads.ScreenOrientationModule;
import net.norvetro.ads.SectionLifecycleModule;
import net.norvetro.ads.StateInfoCollectorModule;
import net.norvetro.ads.StatSendModule;
import net.norvetro.ads.ForceHideEvent;
import net.norvetro.ads.TimerModule;
import net.norvetro.engine.EngineBuilder;
import net.norvetro.event.ConfigurationChangeEvent;
import net.norvetro.event.CustomEvent;
import net.norvetro.event.SectionEvent;
import net.norvetro.event.SectionDeactivateEvent;
import net.norvetro.banner.Section;

/**
 * Apricot SDK main API class.
 */
public final class Apricot {

    /**
     * Null means not running. isRunning checks only this reference, not the engine's own lifecycle
     * state.
     */
    private static ApricotEngine engine = null;
    /**
     * Holds the test mode the current engine was built with; each init compares against it to
     * decide whether to rebuild.
     */
    private static boolean testMode = false;
    /**
     * Static and final, so it survives finish and any later init.
     */
    private static final BannerProviderRegistry registry = new BannerProviderRegistry();

    static ApricotEngine getEngine() {
        return engine;
    }

    /**
     * Requires a running engine; posts a deactivation first, so a null sectionName only ends the
     * current section.
     */
    public static void activateSection(final Activity host, final String sectionName, final String... tags) {
        if (!Apricot.isRunning()) {
            throw new IllegalStateException("Apricot is not running");
        }

        //deactivate current section
        Apricot.deactivateCurrentSection();

        //activate new sectionName
        if (sectionName != null) {
            // The Section pairs the name with the tags, and SectionContext.matches later checks
            // both against each banner's section list.
            Apricot.engine.postEvent(new SectionEvent(host, new Section(sectionName, tags)));
        }
    }

    static BannerProviderRegistry getRegistry() {
        return Apricot.registry;
    }

    public static void deactivateCurrentSection() {
        if (Apricot.isRunning()) {
            Apricot.engine.postEvent(new SectionDeactivateEvent());
        }
    }

    public static void finish() {
        if (Apricot.isRunning()) {
            // The engine's finish posts its own deactivation and stops the modules before the
            // reference is dropped here.
            engine.finish();
            engine = null;
        }
    }

    /**
     * Posts a configuration change event so the current section is entered again after rotation or
     * other configuration changes.
     */
    public static void handleConfigurationChange() {
        if (Apricot.isRunning()) {
            engine.postEvent(new ConfigurationChangeEvent());
        }
    }

    public static boolean hasBannersReadyToDisplay(final String bannerProviderName) {
        if (!Apricot.isRunning()) {
            throw new IllegalStateException("Apricot is not running");
        }

        // getModule returns the first module of the requested class, and init always registers
        // both modules used here. The current section may be null when none is active.
        final Section currentSection = ((SectionLifecycleModule) Apricot.getEngine()
                .getModule(SectionLifecycleModule.class)).getCurrentSection();

        return ((BannerModule) Apricot.getEngine().getModule(BannerModule.class))
                .hasBannerFor(currentSection, bannerProviderName);
    }

    public static void init(final Context context, final boolean testMode) {
        // An existing engine is replaced when the test mode, package name or application context
        // differs; otherwise a repeated init keeps it. For example, init(ctx, false) followed by
        // init(ctx, true) finishes the first engine and builds one with FakeAdsStatsClient.
        if (engine != null && (Apricot.testMode != testMode ||
                !engine.getApplicationId().equals(context.getPackageName()) || engine.getAppContext() != context.getApplicationContext())) {

            engine.finish();
            engine = null;
        }

        if (engine == null) {
            Apricot.testMode = testMode;

            //create engine
            engine = new EngineBuilder()
                    .setContext(context)
                    .setApplicationId(context.getPackageName())
                    .addModule(new TimerModule())
                    .addModule(testMode ? new FakeAdsStatsClient() : new DefaultServerApiModule())
                    .addModule(new StateInfoCollectorModule())
                    .addModule(new ScreenOrientationModule())
                    .addModule(new BannerPoolModule())
                    .addModule(new StatSendModule())
                    .addModule(new SectionLifecycleModule())
                    .addModule(new AppStartFinishWatcherModule())
                    .addModule(new CommandReceiverModule())
                    .addModule(new ContentPreloaderModule())
                    .addModule(new BannerResources())
                    .addModule(new ContentStorage())
                    .addModule(new PlaceTracker())
                    .addModule(new BannerModule())
                    .addModule(new BannerViewFactory()).build();
        }

    }

    public static boolean isRunning() {
        return Apricot.engine != null;
    }

    public static void sendCustomEvent(final String customEventName) {
        if (!Apricot.isRunning()) {
            throw new IllegalStateException("Apricot is not running");
        }

        // When no section is active, the event carries a null section name.
        final Section currentSection = ((SectionLifecycleModule) Apricot.getEngine()
                .getModule(SectionLifecycleModule.class)).getCurrentSection();
        Apricot.getEngine().postEvent(new CustomEvent(customEventName,
                (currentSection == null ? null : currentSection.name), null));
    }

    public static void sendCustomEvent(final String customEventName, final String customEventValue) {
        if (!Apricot.isRunning()) {
            throw new IllegalStateException("Apricot is not running");
        }

        final Section currentSection = ((SectionLifecycleModule) Apricot.getEngine()
                .getModule(SectionLifecycleModule.class)).getCurrentSection();
        Apricot.getEngine().postEvent(new CustomEvent(customEventName,
                (currentSection == null ? null : currentSection.name), customEventValue));
    }

    public static void sendForceHideEvent() {
        if (!Apricot.isRunning()) {
            throw new IllegalStateException("Apricot is not running");
        }

        Apricot.getEngine().postEvent(new ForceHideEvent());
    }

    public static void stopAllRunningBanners() {
        if (!Apricot.isRunning()) {
            throw new IllegalStateException("Apricot is not running");
        }

        ((BannerModule) Apricot.getEngine().getModule(BannerModule.class)).clearBanners();
    }

}
