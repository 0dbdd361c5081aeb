package net.norvetro;

/**
 * Posted once the engine's modules have started.
 */
public final class EngineStartedEvent extends Event {
}
