/*
 * Shows a stop's schedule as rows of day label and hours, taken from the list of StopTime values
 * set by setStopDetails. StopTime builds these values in two ways: for a weekday number 1 to 7,
 * using a localized day name from the application's string resources, or for a free-form label. It
 * compares them by day label alone, ignoring case, so collections treat two entries for the same
 * day as one.
 */
package adapters;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

import com.zenrenix.taxophone.R;
import com.zenrenix.taxophone.TaxophoneApplication;

import java.util.List;

import base.AdapterBase;

public class StopDetailAdapter extends AdapterBase {
    /**
     * Raw list expected to hold StopTime values; null means no rows.
     */
    private List stops;

    public StopDetailAdapter() {
        this.stops = null;
    }

    @Override
    public int getItemCount() {
        return stops != null ? stops.size() : 0;
    }

    @Override
    public void onBindViewHolder(RecyclerView.ViewHolder holder, int position) {
        bindStopDetail((StopDetailViewHolder) holder, position);
    }

    public void bindStopDetail(StopDetailViewHolder holder, int position) {
        if (stops != null) {
            holder.bind((StopTime) stops.get(position));
        }
    }

    @Override
    public StopDetailViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        View view = LayoutInflater.from(parent.getContext())
                .inflate(R.layout.list_item_stop_detail, parent, false);
        return new StopDetailViewHolder(view);
    }

    public void setStopDetails(List stops) {
        this.stops = stops;
    }

    static class StopDetailViewHolder extends RecyclerView.ViewHolder {
        private final TextView title;
        private final TextView content;

        public StopDetailViewHolder(View itemView) {
            super(itemView);
            title = itemView.findViewById(R.id.stop_detail_title);
            content = itemView.findViewById(R.id.stop_detail_content);
        }

        void bind(StopTime vm) {
            if (vm != null) {
                title.setText(vm.getDay());
                content.setText(vm.getTime());
            }
        }
    }

    public static class StopTime {
        private final int dayNumber;
        private final String day;
        private String time;

        private StopTime(String day, String time, int dayNumber) {
            // Day and time are trimmed here, but setTime stores its value as given.
            this.day = day != null ? day.trim() : null;
            this.time = time != null ? time.trim() : null;
            this.dayNumber = dayNumber;
        }

        public static StopTime create(String day, String hours) {
            // dayNumber 8 lies outside the weekday range 1 to 7 used by forDay, which marks a
            // free-form label.
            return new StopTime(day, hours, 8);
        }

        public static StopTime forDay(int day, String hours) {
            Context context = TaxophoneApplication.instance();

            switch (day) {
                case 1:
                    return new StopTime(context.getString(R.string.stop_detail_monday), hours, day);
                case 2:
                    return new StopTime(context.getString(R.string.stop_detail_tuesday), hours, day);
                case 3:
                    return new StopTime(context.getString(R.string.stop_detail_wednesday), hours, day);
                case 4:
                    return new StopTime(context.getString(R.string.stop_detail_thursday), hours, day);
                case 5:
                    return new StopTime(context.getString(R.string.stop_detail_friday), hours, day);
                case 6:
                    return new StopTime(context.getString(R.string.stop_detail_saturday), hours, day);
                case 7:
                    return new StopTime(context.getString(R.string.stop_detail_sunday), hours, day);
                default:
                    // Any other number, such as 0 or 8, yields null, which the view holder's bind
                    // skips.
                    return null;
            }
        }

        public String getDay() {
            return day;
        }

        public int getDayNumber() {
            return dayNumber;
        }

        public String getTime() {
            return time;
        }

        @Override
        public boolean equals(Object o) {
            if (this == o) return true;
            if (o == null || getClass() != o.getClass()) return false;
            StopTime timeModel = (StopTime) o;
            // Only the day label counts; hours and dayNumber are ignored, so "Monday" with hours
            // 9-18 equals "monday" with hours 10-20.
            return this.day.equalsIgnoreCase(timeModel.day);
        }

        public void setTime(String time) {
            // The hours do not take part in equals or hashCode, so changing them keeps a
            // StopTime's place in a set.
            this.time = time;
        }

        @Override
        public int hashCode() {
            int h = 0;
            if (day != null) {
                for (int i = 0; i < day.length(); i++) {
                    // Each character is folded through upper case then lower case, so case
                    // variants hash alike, in step with equalsIgnoreCase. For example "Ab" gives
                    // 31*97+98 = 3105, as does "aB". A null day hashes to 0.
                    h = 31 * h + Character.toLowerCase(Character.toUpperCase(day.charAt(i)));
                }
            }
            return h;
        }

        @Override
        public String toString() {
            return "StopTimeViwModel{" +
                    "day='" + day + '\'' +
                    ", time='" + time + '\'' +
                    '}';
        }
    }
}
