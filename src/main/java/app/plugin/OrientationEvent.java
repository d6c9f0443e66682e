/*
 * An EventBus event; a value of 1 turns the orientation plugin's enabled flag on.
 */
package app.plugin;

public class OrientationEvent {
	public int value;

	public OrientationEvent(int value) {
		this.value = value;
	}
}
