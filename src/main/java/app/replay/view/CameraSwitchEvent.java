/*
 * EventBus event carrying a camera position: 0 selects the back camera and 1 the front.
 */
package app.replay.view;

public class CameraSwitchEvent {
    public int cameraPosition;

    public CameraSwitchEvent(int position) {
        cameraPosition = position;
    }
}
