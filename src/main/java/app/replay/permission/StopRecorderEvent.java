/*
 * Empty event; receivers react to its type, not to data.
 */
package app.replay.permission;

public class StopRecorderEvent {
}
