/*
 * Event type with no fields; only its class carries meaning.
 */
package app.replay.permission;

public class StartCapturingEvent {
}
