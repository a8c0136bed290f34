/*
 * Shows a selected crew's details with a close button and a create-order button, and drives
 * OrderController when the user confirms. setCrew must be called before the view is built:
 * onCreateView hands the crew to CarInfoView, and setupViews reads it for the header and to enable
 * the create button. Confirming resets the current guid, locks the addresses, shows progress and
 * tells the SelectCrewListener. Closing clears the selected crew. The shown flag follows the
 * dialog's show and dismiss events.
 */
package app.dialog;

import android.app.Dialog;
import android.content.DialogInterface;
import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.view.WindowManager;
import android.widget.ImageView;
import android.widget.TextView;

import com.zenrenix.taxophone.R;
import com.zenrenix.taxophone.provider.crew_types_provider.models.CrewType;
import com.zenrenix.taxophone.provider.crews_provider.models.CrewInfo;
import com.zenrenix.taxophone.view.view.CarInfoView;
import com.zenrenix.taxophone.view.view.FooterButtonView;

import analytics.AnalyticsTracker;

import utils.ScreenUtils;

import fragments.BaseDialogFragment;

import crewtypes.CrewTypeManager;

import app.order.OrderController;

import settings.AppSettings;

public class SelectCrewDialog extends BaseDialogFragment
{
    private TextView headerView;
    private ImageView closeButton;
    private CarInfoView carInfoView;
    private FooterButtonView createOrderButton;
    private CrewInfo crew;
    private SelectCrewListener listener;
    /**
     * Set by the dialog's OnShowListener and cleared in onDismiss. isDialogShown reads it.
     */
    private boolean shown;

    public interface SelectCrewListener
    {
        void onDismissed();
        void onShowError(int messageId);
        void onCrewConfirmed();
        void onShown();
    }

    /**
     * Runs after bindViews, because each setup step uses views that bindViews finds.
     */
    private void setupViews()
    {
        this.setupHeader();
        this.setupCloseButton();
        this.setupCreateButton();
    }

    private void onCreateOrderClicked(View view)
    {
        if(this.crew != null)
        {
            OrderController.getInstance().resetCurrentGuid();
            // Removing the click listener and showing progress stop a second tap from confirming
            // again. Nothing in this class restores the button afterwards.
            this.createOrderButton.setClickListener(null);
            this.createOrderButton.setInProgress(true);

            // Locks the order's addresses in the controller before the listener is told. The
            // listener therefore works with addresses that can no longer change.
            OrderController.getInstance().setAddressesLocked(true);

            if(this.listener != null)
            {
                this.listener.onCrewConfirmed();
            }

            AnalyticsTracker.getInstance().logEvent("on_main_crew_select_confirm", new Bundle());
        }
        else
        {
            if(this.listener != null)
            {
                // Passes the string resource id as it is. The listener turns it into text.
                this.listener.onShowError(R.string.dialog_about_unable_to_cancel_order_title);
            }
        }
    }

    private void bindViews(View view)
    {
        this.headerView = view.findViewById(R.id.crew_info_header);
        this.closeButton = view.findViewById(R.id.close_dialog);
        this.createOrderButton = view.findViewById(R.id.create_order);
    }

    private void onShow(DialogInterface di)
    {
        this.shown = true;
    }

    private void onCloseClicked(View view)
    {
        // Clears the crew that setCrew stored in OrderController. The dismiss then leads to
        // onDismiss, which notifies the listener.
        OrderController.getInstance().setSelectedCrew(null);
        this.dismiss();

        AnalyticsTracker.getInstance().logEvent("on_main_crew_select_close", new Bundle());
    }

    private void setupCloseButton()
    {
        this.closeButton.setOnClickListener(this::onCloseClicked);
    }

    private void setupCreateButton()
    {
        this.createOrderButton.setText(R.string.create_order_btn_text);
        // With no crew, the button is disabled and gets no click listener. onCreateOrderClicked
        // can therefore only be reached through this button when a crew was set at view creation.
        this.createOrderButton.setEnabled(this.crew != null);
        this.createOrderButton.setInProgress(false);
        this.createOrderButton.setTextColor(R.color.accent_button_text_color);

        if(this.crew != null)
        {
            this.createOrderButton.setClickListener(this::onCreateOrderClicked);
        }
    }

    private void setupHeader()
    {
        if (this.crew != null)
        {
            CrewTypeManager manager = CrewTypeManager.getInstance();
            // If the crew type is unknown or has no name, the header keeps its layout text.
            CrewType group = manager.getCrewType(this.crew.getCrewGroupId());

            if (group != null && group.getName() != null)
            {
                this.headerView.setText(group.getName());
            }
        }
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState)
    {
        Dialog dlg = this.getDialog();

        if (dlg != null)
        {
            Window window = dlg.getWindow();
            if (window != null)
            {
                // Registered before the dialog is shown, so shown turns true only when the window
                // actually appears.
                dlg.setOnShowListener(this::onShow);

                // The feature must be requested before content is added. DialogFragment sets the
                // returned view as content after this method returns, and a later request makes
                // the framework throw.
                window.requestFeature(Window.FEATURE_NO_TITLE);
                window.setBackgroundDrawable(new ColorDrawable(Color.TRANSPARENT));

                // attachToRoot is false, because DialogFragment attaches the returned view itself.
                View view = inflater.inflate(R.layout.layout_select_crew_dialog, container, false);

                this.carInfoView = view.findViewById(R.id.car_info_view);
                this.carInfoView.setDisplayType(CarInfoView.DisplayType.SELECT);
                this.carInfoView.setSelectedCrew(this.crew);

                bindViews(view);
                setupViews();

                return view;
            }
        }

        // Returned when there is no dialog window, for example when the fragment is added without
        // being shown as a dialog. No views are then bound.
        return null;
    }

    @Override
    public void onDismiss(DialogInterface dialog)
    {
        // Updates stop and the listener is told before the superclass finishes the dismissal.
        this.shown = false;

        if (this.carInfoView != null)
        {
            this.carInfoView.stopUpdates();
        }

        if(this.listener != null)
        {
            listener.onDismissed();
        }

        super.onDismiss(dialog);
    }

    @Override
    public void onResume()
    {
        super.onResume();

        Dialog dialog = this.getDialog();

        if (dialog != null)
        {
            Window window = dialog.getWindow();
            if (window != null)
            {
                WindowManager.LayoutParams params = window.getAttributes();

                // 80% of the screen width, so 1080 gives 864.
                params.width = (int) (ScreenUtils.getScreenWidth()  * 0.8);
                params.height = WindowManager.LayoutParams.WRAP_CONTENT;

                window.setAttributes(params);

                // With setCancelable(false), neither the back button nor a touch outside closes
                // the dialog. Only the close and create buttons lead out of it.
                this.getDialog().setCancelable(false);
                window.setBackgroundDrawable(new ColorDrawable(Color.TRANSPARENT));
            }
        }

        if(this.listener != null)
        {
            // Called on every resume, including a return from the background, not only on the
            // first show.
            this.listener.onShown();
        }
    }

    public boolean isDialogShown()
    {
        return this.shown;
    }

    public void setListener(SelectCrewListener listener)
    {
        this.listener = listener;
    }

    /**
     * Besides keeping the crew, this writes it to OrderController and sets the AppSettings flag
     * straight away, even if the dialog is never shown.
     */
    public void setCrew(CrewInfo crew)
    {
        this.crew = crew;
        OrderController.getInstance().setSelectedCrew(crew);
        AppSettings.getInstance().setSelectedCrewFlag(true);
    }
}
