package net.norvetro.engine;

import android.content.Context;

import java.util.ArrayList;
import java.util.List;

import net.norvetro.ApricotEngine;
import net.norvetro.Module;
import net.norvetro.banner.PlaceType;

/**
 * Helper class to instantiate and configure an instance of {@link ApricotEngine}.
 */
public class EngineBuilder
{
    /**
     * Raw list holding Module objects; build casts each one back.
     */
    private final List modules = new ArrayList();
    private Context context;
    private String applicationId;

    /**
     * Maps each place type to an index in an array.
     *
     * @param type A type of place.
     * @return Array index for the type, 3 for any other type.
     */
    public static int getModeIndex(final PlaceType type)
    {
        // Each case assigns a value, so -1 is never returned.
        int index = -1;

        // A null type makes the switch throw NullPointerException.
        switch (type)
        {
            case FULLSCREEN:
                index = 0;
                break;
            case STATIC:
                index = 2;
                break;
            // Sticky and side places share index 1.
            case STICKY:
            case SIDE:
                index = 1;
                break;
            default:
                index = 3;
                break;
        }

        return index;
    }

    /**
     * Sets the mandatory context to use.
     *
     * @param context The context to use.
     * @return The instance it self, for chaining.
     */
    public EngineBuilder setContext(final Context context)
    {
        // Not checked for null here or in build.
        this.context = context;
        return this;
    }

    /**
     * Sets the application id that is passed to the engine.
     *
     * @param applicationId The application id for the engine.
     * @return The instance it self, for chaining.
     */
    public EngineBuilder setApplicationId(final String applicationId)
    {
        this.applicationId = applicationId;
        return this;
    }

    /**
     * Adds a component to the engine.
     *
     * @param module A component to add.
     * @return The instance it self, for chaining.
     */
    public EngineBuilder addModule(final Module module)
    {
        // Null modules are accepted here, and build's cast lets them through to engine.addModule.
        modules.add(module);
        return this;
    }

    /**
     * Modules are added in insertion order before start, so all of them are present when the
     * engine starts. Context may still be null if setContext was never called.
     */
    public ApricotEngine build()
    {
        // The engine gets whatever context and applicationId were set, both null if never set.
        ApricotEngine engine = new ApricotEngine(context, applicationId);

        for (Object module: modules)
        {
            engine.addModule((Module) module);
        }

        // Each call to build creates and starts a new engine, and the same module objects are
        // added to every engine built.
        engine.start();

        return engine;
    }
}
