package com.zenrenix.taxophone.view.view.main_menu;

import android.content.Context;
import android.util.AttributeSet;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.zenrenix.taxophone.provider.crew_types_provider.models.CrewType;

import java.util.List;

import va.CrewListStorage;

/**
 * The crew types of the current city, one line each, as the menu shows them when it moves to the
 * crew types.
 */
public class CrewListView extends LinearLayout {

    public CrewListView(Context context) {
        this(context, null);
    }

    public CrewListView(Context context, AttributeSet attrs) {
        super(context, attrs);
        setOrientation(VERTICAL);
    }

    /**
     * Fills the list again from the crew types known now; called when the list comes back on show.
     */
    public void refreshOnResume() {
        removeAllViews();
        List<CrewType> crewTypes = CrewListStorage.getInstance().getCrewTypeList();
        for (CrewType crewType : crewTypes) {
            if (crewType == null) {
                continue;
            }
            TextView line = new TextView(getContext());
            line.setText(crewType.getName());
            addView(line, new LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.WRAP_CONTENT));
        }
    }
}
