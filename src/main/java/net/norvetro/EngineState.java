/*
 * Engine lifecycle stages; StartCheckTask completes startup only in STARTING.
 */
package net.norvetro;

enum EngineState {
	NOT_STARTED, STARTING, STARTED, FINISHED;
}
