package com.zenrenix.taxophone.provider.order_provider.models.order_models;

import com.zenrenix.taxophone.R;
import com.zenrenix.taxophone.TaxophoneApplication;

/**
 * A quick choice of pre-order time: so many minutes from now.
 */
public class PreOrderTemplate {

    private final int time;
    private boolean selected;

    /**
     * @param time minutes from now
     */
    public PreOrderTemplate(int time) {
        this.time = time;
    }

    /**
     * Minutes from now.
     */
    public int getTime() {
        return time;
    }

    /**
     * Only a positive number of minutes makes a usable template.
     */
    public boolean isCorrect() {
        return time > 0;
    }

    public boolean isSelected() {
        return selected;
    }

    public void setSelected(boolean selected) {
        this.selected = selected;
    }

    /**
     * "in 15 min", "in 1 h", "in 1 h 30 min".
     */
    public String getTimeString() {
        int hours = time / 60;
        int minutes = time % 60;
        if (hours == 0) {
            return TaxophoneApplication.instance().getString(R.string.pre_order_template_minutes, minutes);
        }
        if (minutes == 0) {
            return TaxophoneApplication.instance().getString(R.string.pre_order_template_hours, hours);
        }
        return TaxophoneApplication.instance().getString(R.string.pre_order_template_hours_minutes, hours, minutes);
    }
}
