/*
 * Keeps the event as a Gson JSON string in the fragment arguments and turns it back into a
 * RoadEvent when the dialog is built. The message joins the comment and a localized "shown until"
 * line. The title falls back to a generic string when the event has no type name.
 */
package app.dialog;

import android.app.Activity;
import android.app.Dialog;
import android.os.Bundle;
import android.text.TextUtils;
import android.text.format.DateFormat;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.appcompat.app.AlertDialog;
import androidx.fragment.app.FragmentManager;

import com.google.gson.Gson;
import com.zenrenix.taxophone.R;
import com.zenrenix.taxophone.provider.road_events_provider.models.RoadEvent;

import java.util.Date;

import fragments.BaseDialogFragment;

/**
 * Shows a road event tapped on the map: its type, the reporter's comment and until when it is
 * shown. The event travels in the arguments, so the dialog survives being recreated.
 */
public class RoadEventViewDialog extends BaseDialogFragment {

    private static final String ARG_ROAD_EVENT = "road_event";

    public void setRoadEvent(RoadEvent roadEvent) {
        // Existing arguments are reused, so any other keys in them are kept; only the event key is
        // replaced.
        Bundle arguments = getArguments() != null ? getArguments() : new Bundle();
        arguments.putString(ARG_ROAD_EVENT, new Gson().toJson(roadEvent));
        setArguments(arguments);
    }

    @Nullable
    public RoadEvent getRoadEvent() {
        Bundle arguments = getArguments();
        String json = arguments != null ? arguments.getString(ARG_ROAD_EVENT) : null;
        // Each call deserializes a new RoadEvent, so changes to the returned object are not stored
        // back.
        return json != null ? new Gson().fromJson(json, RoadEvent.class) : null;
    }

    /**
     * Shows the dialog for the activity, unless it is finishing.
     */
    public void show(@Nullable FragmentManager manager, @Nullable String tag, @Nullable Activity activity) {
        showDialog(manager, tag, activity);
    }

    @NonNull
    @Override
    public Dialog onCreateDialog(@Nullable Bundle savedInstanceState) {
        RoadEvent roadEvent = getRoadEvent();
        String title = roadEvent != null && roadEvent.getType() != null ? roadEvent.getType().getName() : null;
        StringBuilder message = new StringBuilder();
        if (roadEvent != null && !TextUtils.isEmpty(roadEvent.getComment())) {
            message.append(roadEvent.getComment());
        }
        // For a comment "Ice" and a finish time, the message is "Ice", a line break, then the
        // until line. Without a comment the until line stands alone, with no blank line before it.
        if (roadEvent != null && roadEvent.getFinishTime() != null) {
            if (message.length() > 0) {
                message.append('\n');
            }
            Date until = roadEvent.getFinishTime();
            // Only the time of day is shown, in the device's 12- or 24-hour style; the date is
            // left out.
            message.append(getString(R.string.road_event_shown_until,
                    DateFormat.getTimeFormat(requireContext()).format(until)));
        }
        return new AlertDialog.Builder(requireContext())
                .setTitle(TextUtils.isEmpty(title) ? getString(R.string.road_event_title) : title)
                .setMessage(message.toString())
                .setPositiveButton(R.string.dialog_button_ok, (dialog, which) -> dismiss())
                .create();
    }
}
