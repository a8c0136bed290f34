/*
 * Shows a message and two captions chosen by the AccelerationState, and reports the user's choice
 * to an AccelerationListener. onCreateView first restores the state, then inflates the layout,
 * binds the four views and fills them. onResume later widens the window. The state is written to
 * the Bundle in onSaveInstanceState, so it survives a rebuild, but a listener given through
 * setListener does not.
 */
package app.dialog;

import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.view.WindowManager;
import android.widget.TextView;

import com.zenrenix.taxophone.R;

import utils.ScreenUtils;

import fragments.BaseDialogFragment;

/**
 * Shows a message and two buttons chosen by AccelerationState. ACCELERATION_UNKNOWN, or the null
 * state left by the no-argument constructor, gives an empty message and keeps the button texts
 * from the layout. A dialog the system rebuilds gets its state back from the saved state and the
 * host activity as its listener when the activity is one.
 */
public class AccelerationDialog extends BaseDialogFragment {

    public enum AccelerationState{
        ACCELERATION_USED,
        ACCELERATION_NOT_USED,
        ACCELERATION_UNKNOWN
    }

    /**
     * Bundle key shared by onSaveInstanceState and onCreateView. Changing it on one side only
     * means the state is lost when the fragment is rebuilt.
     */
    private static final String STATE_STATE = "acceleration_state";

    private AccelerationState state;

    /**
     * Set by setListener or, after a rebuild, taken from the host activity. Both click handlers
     * call it and dismiss only inside their null check.
     */
    private AccelerationListener listener;
    private TextView titleView;
    private TextView messageView;
    private TextView negativeButton;
    private TextView positiveButton;

    public AccelerationDialog(){
        super();
    }

    public AccelerationDialog(AccelerationState state){
        super();
        this.state = state;
    }

    private String buildMessage(){

        String message = "";

        if(this.state == AccelerationState.ACCELERATION_USED) {
            message = getString(R.string.acceleration_dialog_used_msg);
        }
        else if(this.state == AccelerationState.ACCELERATION_NOT_USED) {
            message = getString(R.string.acceleration_dialog_not_used_msg);
        }

        return message;
    }

    /**
     * The ids are the order_aborted_* and order_* ids that other dialog layouts also use.
     * dialog_acceleration must declare all four as TextViews, or setupButtons calls setText on
     * null.
     */
    private void bindViews(View root) {

        titleView = root.findViewById(R.id.order_aborted_title);
        messageView = root.findViewById(R.id.order_aborted_msg);
        negativeButton = root.findViewById(R.id.order_negative_btn);
        positiveButton = root.findViewById(R.id.order_positive_btn);
    }

    private void onPositiveClicked(View w){

        if(this.listener != null){
            this.listener.onPositive();
            this.dismiss();
        }
    }

    private void onNegativeClicked(View w){

        if(this.listener != null){
            this.listener.onNegative();
            this.dismiss();
        }
    }

    /**
     * Must run after bindViews, because it writes to every view field that bindViews assigns. For
     * ACCELERATION_UNKNOWN or null, neither branch runs and the captions stay as the layout
     * defines them.
     */
    private void setupButtons(){

        titleView.setText(R.string.dialog_alert_title);
        messageView.setText(buildMessage());

        if(state == AccelerationState.ACCELERATION_USED) {
            negativeButton.setText(R.string.acceleration_dialog_used_positive);
            positiveButton.setText(R.string.acceleration_dialog_used_negative);
        }
        else if(state == AccelerationState.ACCELERATION_NOT_USED) {
            negativeButton.setText(R.string.acceleration_dialog_used_positive);
            positiveButton.setText(R.string.acceleration_dialog_not_used_positive);
        }

        positiveButton.setOnClickListener(this::onNegativeClicked);
        negativeButton.setOnClickListener(this::onPositiveClicked);
    }

    @Override
    public void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        // Enums are Serializable, so the state fits in the Bundle as is. A null state is stored
        // and restored as null.
        outState.putSerializable(STATE_STATE, state);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, final Bundle savedInstanceState) {

        // Only a rebuilt fragment gets a non-null Bundle. A freshly built dialog keeps the state
        // passed to its constructor.
        if (savedInstanceState != null) {
            state = (AccelerationState) savedInstanceState.getSerializable(STATE_STATE);
            // A listener already set through setListener is kept. The activity is used only when
            // it implements AccelerationListener.
            if (listener == null && getActivity() instanceof AccelerationListener) {
                listener = (AccelerationListener) getActivity();
            }
        }
        View root = LayoutInflater.from(getContext()).inflate(R.layout.dialog_acceleration, container, true);

        if (this.getDialog() != null) {
            // The no-title feature must be requested before the dialog's content is set, which
            // DialogFragment does after onCreateView returns. Requesting it later makes the
            // framework throw.
            this.getDialog().requestWindowFeature(Window.FEATURE_NO_TITLE);
        }

        bindViews(root);
        setupButtons();
        return root;
    }

    @Override
    public void onResume() {
        super.onResume();
        if ((this.getDialog() != null) && (this.getDialog().getWindow() != null)) {

            WindowManager.LayoutParams params = this.getDialog().getWindow().getAttributes();
            // The width is cast down to an int. A screen width of 1080 gives 972, and 1085 gives
            // 976.5, which becomes 976.
            params.width = (int)(ScreenUtils.getScreenWidth() * 0.9);
            params.height = WindowManager.LayoutParams.WRAP_CONTENT;
            getDialog().getWindow().setAttributes(params);
            // Replaces the default dialog window background with a transparent one, so only the
            // inflated layout is drawn.
            getDialog().getWindow().setBackgroundDrawable(new ColorDrawable(Color.TRANSPARENT));
        }
    }

    /**
     * Must be called before a button is clicked. The value is not kept in the saved instance
     * state.
     */
    public void setListener(AccelerationListener listener){
        this.listener = listener;
    }

    public interface AccelerationListener{
        void onPositive();
        void onNegative();
    }

}
