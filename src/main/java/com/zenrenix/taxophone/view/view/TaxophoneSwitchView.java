/*
 * Wraps a SwitchCompat in a frame and passes its checked changes on through one replaceable
 * listener, dropping the button argument; enabled and clickable states set on the frame are copied
 * onto the inner switch.
 */
package com.zenrenix.taxophone.view.view;

import android.content.Context;
import android.util.AttributeSet;
import android.widget.FrameLayout;

import androidx.appcompat.widget.SwitchCompat;

/**
 * The app's on/off switch. A change made by the user or by setChecked is passed to the listener
 * with the new state.
 */
public class TaxophoneSwitchView extends FrameLayout {

    public interface OnCheckedChangeListener {
        void onCheckedChanged(boolean isChecked);
    }

    private final SwitchCompat switchView;
    private OnCheckedChangeListener listener;

    public TaxophoneSwitchView(Context context) {
        this(context, null);
    }

    public TaxophoneSwitchView(Context context, AttributeSet attrs) {
        super(context, attrs);
        switchView = new SwitchCompat(context);
        addView(switchView, new LayoutParams(LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT));
        // Set once; it reads the listener field at each change, so a listener set later or cleared
        // with null takes effect at once.
        switchView.setOnCheckedChangeListener((button, isChecked) -> {
            if (listener != null) {
                listener.onCheckedChanged(isChecked);
            }
        });
    }

    public boolean isChecked() {
        return switchView.isChecked();
    }

    public void setChecked(boolean checked) {
        // Setting the state it already has does not reach the listener, as CompoundButton fires
        // only on a real change.
        switchView.setChecked(checked);
    }

    /**
     * Null stops passing the changes on.
     */
    public void setOnCheckedChangeListener(OnCheckedChangeListener listener) {
        this.listener = listener;
    }

    @Override
    public void setEnabled(boolean enabled) {
        // A frame's enabled state does not reach its children on its own.
        super.setEnabled(enabled);
        switchView.setEnabled(enabled);
    }

    @Override
    public void setClickable(boolean clickable) {
        super.setClickable(clickable);
        switchView.setClickable(clickable);
    }
}
