/*
 * Lets the user create a road event at a map position by picking a type from a horizontal list,
 * typing a comment and pressing OK. The request being built lives in the DebugSettings singleton;
 * the comment watcher, type selection and attachCoordinates each fetch it, create it if absent,
 * update it and store it back, and onDismiss clears it. OK first checks the position and the type,
 * then runs DebugSettings.createRoadEvent on the io scheduler and handles the result on the main
 * thread. Success hides the keyboard, dismisses and logs an analytics event. A false result or an
 * error goes to listener.onShowError.
 */
package app.dialog;

import android.app.Activity;
import android.content.DialogInterface;
import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.os.Bundle;
import android.text.Editable;
import android.text.TextWatcher;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.view.WindowManager;
import android.view.inputmethod.InputMethodManager;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.zenrenix.taxophone.R;
import com.zenrenix.taxophone.provider.road_events_provider.models.RoadEventCreateRequest;
import com.zenrenix.taxophone.provider.road_events_provider.models.RoadEventType;
import com.zenrenix.taxophone.view.view.models.MapGeoPosition;

import java.util.List;

import adapters.RoadEventTypeAdapter;

import analytics.AnalyticsTracker;

import utils.ScreenUtils;

import reporting.ErrorReporter;

import fragments.BaseDialogFragment;

import debug.DebugSettings;

public class RoadEventCreateDialog extends BaseDialogFragment {

    /**
     * The view fields are assigned in bindViews, and the setup methods dereference them without
     * null checks, so they must run after the views are found.
     */
    @Nullable
    private RecyclerView typesList;
    @Nullable
    private RoadEventTypeAdapter typesAdapter;
    @Nullable
    private EditText commentInput;
    @Nullable
    private Button okButton;
    @Nullable
    private ImageView closeButton;

    /**
     * Must be set with coordinates before OK is pressed, or isRequestValid reports the coordinates
     * error.
     */
    @Nullable
    private MapGeoPosition position;
    @Nullable
    private RoadEventDialogListener listener;

    /**
     * Kept so onDismiss can dispose a request that is still running; each OK press that passes
     * validation assigns a new one.
     */
    @Nullable
    private io.reactivex.disposables.Disposable requestSubscription;

    public void setPosition(@Nullable MapGeoPosition position) {
        this.position = position;
    }

    public void setListener(@Nullable RoadEventDialogListener listener) {
        this.listener = listener;
    }

    @Nullable
    @Override
    public View onCreateView(@NonNull LayoutInflater inflater, @Nullable ViewGroup container, @Nullable Bundle savedInstanceState) {
        View masterView = LayoutInflater.from(getContext()).inflate(R.layout.dialog_road_create_event_view, container, true);
        if (getDialog() != null) {
            getDialog().requestWindowFeature(Window.FEATURE_NO_TITLE);
        }
        bindViews(masterView);

        return masterView;
    }

    @Override
    public void onResume() {
        super.onResume();
        if (getDialog() == null || getDialog().getWindow() == null) {
            return;
        }
        WindowManager.LayoutParams params = getDialog().getWindow().getAttributes();
        params.width = (int) (ScreenUtils.getScreenWidth() * 0.9D);
        params.height = WindowManager.LayoutParams.WRAP_CONTENT;
        getDialog().getWindow().setAttributes(params);
        getDialog().getWindow().setBackgroundDrawable(new ColorDrawable(Color.TRANSPARENT));
    }

    @Override
    public void onDismiss(@NonNull DialogInterface dialogInterface) {
        // Disposing first stops onCreateResult and onCreateError from running after the dialog is
        // gone.
        if (requestSubscription != null && !requestSubscription.isDisposed()) {
            requestSubscription.dispose();
        }
        if (listener != null) {
            // Runs on every dismissal, including the one that follows a successful creation.
            listener.onClosed();
        }
        // Clearing the shared request makes the next dialog start with no type, comment or
        // coordinates.
        DebugSettings.getInstance().setCreateRequest(null);
        super.onDismiss(dialogInterface);
    }

    //--------------------------------------------------------
    // Binders
    //--------------------------------------------------------

    private void bindViews(@NonNull View masterView) {
        TextView header = masterView.findViewById(R.id.event_dialog_header);

        header.setText(R.string.road_event_creation_dialog_title);

        closeButton = masterView.findViewById(R.id.close_dialog);
        typesList = masterView.findViewById(R.id.recycler);
        commentInput = masterView.findViewById(R.id.comment);
        okButton = masterView.findViewById(R.id.ok_button);

        setupCloseButton();
        // The adapter must be created before setupTypesList, which attaches typesAdapter to the
        // RecyclerView.
        setupTypesAdapter();
        setupTypesList();
        setupOkButton();
        setupCommentInput();
    }

    private void setupCloseButton() {
        closeButton.setOnClickListener(this::onCloseClicked);
    }

    private void setupTypesAdapter() {
        typesAdapter = new RoadEventTypeAdapter();
        // The same DebugSettings list is read again in selectType, so item positions map directly
        // onto it.
        typesAdapter.setTypes(DebugSettings.getInstance().getRoadEventTypes());
        typesAdapter.notifyDataSetChanged();
        // The listener passes the clicked adapter position, which selectType checks against the
        // list bounds.
        typesAdapter.setOnItemClickListener(position -> RoadEventCreateDialog.this.selectType(position));
    }

    private void setupTypesList() {
        LinearLayoutManager layoutManager = new LinearLayoutManager(getContext(), LinearLayoutManager.HORIZONTAL,false);
        typesList.setLayoutManager(layoutManager);
        typesList.setAdapter(typesAdapter);
    }

    private void setupOkButton() {
        okButton.setText(android.R.string.ok);
        okButton.setOnClickListener(this::onOkClicked);
    }

    private void setupCommentInput() {
        commentInput.setHint(R.string.finish_order_comment_hint);
        commentInput.addTextChangedListener(new TextWatcher() {
            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {}

            @Override
            public void onTextChanged (CharSequence s, int start, int before, int count) {
                // Each keystroke copies the trimmed comment into the shared request, creating it
                // if absent; for example, "  pothole " is stored as "pothole".
                RoadEventCreateRequest request = DebugSettings.getInstance().getCreateRequest();
                if (request == null) {
                    request = new RoadEventCreateRequest();
                }
                request.setComment(s.toString().trim());
                DebugSettings.getInstance().setCreateRequest(request);
            }
            @Override
            public void afterTextChanged (Editable s) {
            }
        });
    }

    //--------------------------------------------------------
    // Clicks
    //--------------------------------------------------------

    private void onCloseClicked(@NonNull View view) {
        if (getDialog() != null) {
            getDialog().dismiss();
        }
    }

    private void onOkClicked(@NonNull View view) {
        // Coordinates are attached and the request is sent only after validation passes; a failed
        // check only shows an error.
        if (isRequestValid()) {
            attachCoordinates();
            createRoadEvent();
        }
    }

    //--------------------------------------------------------
    // Requests
    //--------------------------------------------------------

    private void createRoadEvent() {
        // runs the request in the background and delivers the result on the main thread
        requestSubscription = DebugSettings.getInstance().createRoadEvent()
                .subscribeOn(io.reactivex.schedulers.Schedulers.io())
                .observeOn(io.reactivex.android.schedulers.AndroidSchedulers.mainThread())
                .subscribe(this::onCreateResult, this::onCreateError);
    }

    private void onCreateResult(Boolean result) {
        // On success the keyboard is hidden through commentInput's window token before the dialog
        // is dismissed.
        if (result) {
            hideKeyboard(commentInput);
            if (getDialog() != null) {
                getDialog().dismiss();
            }
            trackRoadEventCreated();
        } else {
            // A false result and a thrown error show the same message; only errors are also sent
            // to ErrorReporter.
            notifyError(R.string.dialog_about_unable_to_cancel_order_title);
        }
    }

    private void onCreateError(Throwable error) {
        notifyError(R.string.dialog_about_unable_to_cancel_order_title);
        ErrorReporter.getInstance().report(error);
    }

    private void trackRoadEventCreated() {
        AnalyticsTracker.getInstance().logEvent("on_create_road_event", new Bundle());
    }

    private void notifyError(int stringResId) {
        if (listener != null) {
            listener.onShowError(stringResId);
        }
    }

    //--------------------------------------------------------
    // Actions
    //--------------------------------------------------------

    private void selectType(int position) {
        List<RoadEventType> list = DebugSettings.getInstance().getRoadEventTypes();
        // A null or empty list, or a position outside 0 to size-1, leaves the request unchanged.
        if (list == null || list.isEmpty() || position < 0 || position >= list.size()) {
            return;
        }

        RoadEventCreateRequest request = DebugSettings.getInstance().getCreateRequest();
        RoadEventType type = list.get(position);
        if (type != null) {
            if (request == null) {
                request = new RoadEventCreateRequest();
            }
            // Only the type id is stored; choosing another type overwrites it, and the adapter
            // then redraws every item.
            request.setTypeId(type.getId());
            DebugSettings.getInstance().setCreateRequest(request);
            typesAdapter.notifyDataSetChanged();
        }
    }

    private void attachCoordinates() {
        // isRequestValid has already checked that position is non-null with coordinates before
        // this runs from onOkClicked.
        RoadEventCreateRequest request = DebugSettings.getInstance().getCreateRequest();
        if (request == null) {
            request = new RoadEventCreateRequest();
        }
        request.setCoordinates(position);
        DebugSettings.getInstance().setCreateRequest(request);
    }

    private boolean isRequestValid() {
        // The position is checked before the type, so when both are missing only the coordinates
        // error is shown.
        if (position == null || !position.withCoordinates()) {
            notifyError(R.string.road_event_creation_error_coords_not_selected);
            return false;
        }

        // A request exists only after the comment was edited or a type was chosen; without a
        // selected type, creation is refused.
        RoadEventCreateRequest request = DebugSettings.getInstance().getCreateRequest();
        if (request == null || !request.isTypeSelected()) {
            notifyError(R.string.road_event_creation_error_type_not_selected);
            return false;
        }
        return true;
    }

    private void hideKeyboard(@Nullable View view) {
        // Returns without action when the fragment has no context, for example after it is
        // detached.
        if (getContext() == null) {
            return;
        }
        InputMethodManager imm = (InputMethodManager) getContext().getSystemService(Activity.INPUT_METHOD_SERVICE);
        if (imm != null) {
            imm.hideSoftInputFromWindow(view.getWindowToken(), 0);
        }
    }

    //--------------------------------------------------------
    // Listener
    //--------------------------------------------------------

    public interface RoadEventDialogListener {
        void onClosed();
        void onShowError(int stringResId);
    }
}
