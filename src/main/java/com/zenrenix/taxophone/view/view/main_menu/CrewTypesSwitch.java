package com.zenrenix.taxophone.view.view.main_menu;

import android.content.Context;
import android.util.AttributeSet;
import android.view.Gravity;
import android.view.View;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.zenrenix.taxophone.R;

/**
 * The switch over the map between the kinds of transport the client may order: usual taxi
 * classes, special transport and route buses. Only the kinds that are offered show; a tap selects
 * one and tells the listener.
 */
public class CrewTypesSwitch extends LinearLayout {

    /**
     * The kind the switch starts on: AUTO shows the usual taxi classes.
     */
    public enum Mode {
        AUTO,
        BUS,
        SPECIAL
    }

    /**
     * The kind the user picked.
     */
    public enum Selection {
        USUAL,
        BUS,
        SPECIAL
    }

    public interface CrewTypesSwitchListener {
        void onCrewTypeSelected(Selection selection);
    }

    private final TextView usualItem;
    private final TextView specialItem;
    private final TextView busItem;
    private CrewTypesSwitchListener listener;
    private Selection selection = Selection.USUAL;
    private boolean showUsual = true;
    private boolean showSpec;
    private boolean showBus;

    public CrewTypesSwitch(Context context) {
        this(context, null);
    }

    public CrewTypesSwitch(Context context, AttributeSet attrs) {
        super(context, attrs);
        setOrientation(HORIZONTAL);
        usualItem = createItem(context, R.string.crew_types_switch_usual, Selection.USUAL);
        specialItem = createItem(context, R.string.crew_types_switch_special, Selection.SPECIAL);
        busItem = createItem(context, R.string.crew_types_switch_bus, Selection.BUS);
        refresh();
    }

    private TextView createItem(Context context, int titleRes, Selection itemSelection) {
        TextView item = new TextView(context);
        item.setText(titleRes);
        item.setGravity(Gravity.CENTER);
        item.setOnClickListener(view -> onItemClick(itemSelection));
        addView(item, new LayoutParams(0, LayoutParams.WRAP_CONTENT, 1f));
        return item;
    }

    private void onItemClick(Selection itemSelection) {
        if (listener != null) {
            listener.onCrewTypeSelected(itemSelection);
        }
    }

    public void setListener(CrewTypesSwitchListener listener) {
        this.listener = listener;
    }

    public Selection getSelection() {
        return selection;
    }

    public void setSelection(Selection selection) {
        if (selection != null) {
            this.selection = selection;
        }
    }

    /**
     * AUTO selects the usual taxi classes.
     */
    public void setSelection(Mode mode) {
        if (mode == Mode.BUS) {
            selection = Selection.BUS;
        } else if (mode == Mode.SPECIAL) {
            selection = Selection.SPECIAL;
        } else {
            selection = Selection.USUAL;
        }
    }

    public void setShowUsual(boolean showUsual) {
        this.showUsual = showUsual;
    }

    public void setShowSpec(boolean showSpec) {
        this.showSpec = showSpec;
    }

    public void setShowBus(boolean showBus) {
        this.showBus = showBus;
    }

    /**
     * Shows the offered kinds and marks the selected one.
     */
    public void refresh() {
        usualItem.setVisibility(showUsual ? View.VISIBLE : View.GONE);
        specialItem.setVisibility(showSpec ? View.VISIBLE : View.GONE);
        busItem.setVisibility(showBus ? View.VISIBLE : View.GONE);
        usualItem.setSelected(selection == Selection.USUAL);
        specialItem.setSelected(selection == Selection.SPECIAL);
        busItem.setSelected(selection == Selection.BUS);
    }

    /**
     * The selection may have changed from outside (a suggested route): the switch moves to the
     * bus kind when buses are offered, and is drawn again.
     */
    public void refreshSwitch() {
        if (showBus) {
            selection = Selection.BUS;
        }
        refresh();
    }
}
