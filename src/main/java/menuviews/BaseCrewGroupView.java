package menuviews;

import android.content.Context;
import android.util.AttributeSet;

import menu.BaseMenuView;

/**
 * Base of the views that show the taxi service's crew groups (tariffs) and let the client pick
 * one: holds the listener and tells it about the choice.
 */
public abstract class BaseCrewGroupView extends BaseMenuView {

    public interface CrewGroupListener {
        /**
         * Another crew group was picked.
         */
        void onCrewSelectionUpdated();

        /**
         * The view switched between showing one group in detail and the list of groups.
         */
        void onDisplayTypeChanged();

        /**
         * The view's background (the picked group's colour or picture) changed.
         */
        void onBackgroundUpdate();
    }

    private CrewGroupListener listener;

    public BaseCrewGroupView(Context context) {
        super(context);
    }

    public BaseCrewGroupView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public void setListener(CrewGroupListener listener) {
        this.listener = listener;
    }

    protected void notifySelectionUpdated() {
        if (listener != null) {
            listener.onCrewSelectionUpdated();
        }
    }

    protected void notifyDisplayTypeChanged() {
        if (listener != null) {
            listener.onDisplayTypeChanged();
        }
    }

    protected void notifyBackgroundUpdate() {
        if (listener != null) {
            listener.onBackgroundUpdate();
        }
    }
}
