package ef;

import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;

/**
 * One touch on the bundle screen's panels, with the containers a drag moves: the whole screen,
 * the draggable panel, the top, middle and bottom containers and the dimmed background.
 */
public class TouchParams {
    public ViewGroup allContainer;
    public ViewGroup draggableContainer;
    public ViewGroup topContainer;
    public ViewGroup middleContainer;
    public ViewGroup bottomContainer;
    public View background;
    public MotionEvent event;
}
