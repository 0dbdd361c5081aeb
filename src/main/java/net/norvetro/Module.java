package net.norvetro;

/**
 * Base class for engine modules.
 */
public abstract class Module {
	
	/**
	 * Linked engine instance, set once by setEngine(engine).
	 */
	private ApricotEngine engine;
	
	/**
	 * Get the linked engine instance.
	 * @return linked engine, or null if not registered yet
	 */
	public final ApricotEngine getEngine() {
		return this.engine;
	}
	
	/**
	 * Link an engine instance. Can be done only once.
	 * @param e - engine
	 */
	public final void setEngine(ApricotEngine e) {
		// A null engine is refused so that getEngine returning null always means the module is
		// unregistered.
		if (e == null) {
			throw new IllegalArgumentException("Argument 'engine' must not be null");
		}
		// Registration happens once; a second call throws even with the same engine.
		if (this.engine != null) {
			throw new IllegalStateException("Module is already registered");
		}
		// Engine is stored before onRegister so the hook can already call getEngine.
		this.engine = e;
		// onRegister runs inside setEngine, so if it throws, the engine stays linked and a retry
		// throws IllegalStateException.
		this.onRegister();
	}
	
	/**
	 * Perform start logic via onStart().
	 */
	public final void start() {
		// Final wrappers let the engine drive the lifecycle while subclasses override only the
		// protected hooks.
		this.onStart();
	}
	
	/**
	 * Perform stop logic via onStop().
	 */
	public final void stop() {
		// The hook runs on every call, so calling stop twice invokes onStop twice.
		this.onStop();
	}
	
	/**
	 * Perform destroy logic via onDestroy().
	 */
	public final void destroy() {
		// Destroy does not unlink the engine, so the module cannot be registered again.
		this.onDestroy();
	}
	
	/**
	 * Update hook. Does nothing by default.
	 */
	public void update() {
	}
	
	/**
	 * Perform module's register logic. Called once the engine is linked.
	 */
	protected void onRegister() {
	}
	
	/**
	 * Perform start logic.
	 */
	protected void onStart() {
	}
	
	/**
	 * Perform stop logic.
	 */
	protected void onStop() {
	}
	
	/**
	 * Perform destroy logic.
	 */
	protected void onDestroy() {
	}
}
