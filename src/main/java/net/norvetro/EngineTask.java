package net.norvetro;

import android.os.AsyncTask;
import android.os.Build;

/**
 * AsyncTask tied to an engine and started through executeTask, which uses the engine's executor
 * where the platform allows.
 */
public abstract class EngineTask extends AsyncTask {

    private final ApricotEngine engine;

    public EngineTask(ApricotEngine engine) {
        if (engine == null) {
            throw new IllegalArgumentException("Argument 'engine' must not be null");
        }

        this.engine = engine;
    }

    public final EngineTask executeTask(final Object... params) {
        // From Honeycomb on, tasks run on the engine's HandlerExecutor; older versions fall back
        // to AsyncTask's default execute.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.HONEYCOMB) {
            this.executeOnExecutor(this.engine.getExecutor(), params);
        } else {
            execute(params);
        }
        return this;
    }

}
