/*
 * Drives the action panel under an active order: a row of buttons (cancel, driver call,
 * acceleration or price edit, chat, client coming, share trip) and a status line, whose visibility
 * and enabled look follow the state of the order held by OrderController. updateState maps the
 * order's state string to one of the show*State methods, and each of them sets button
 * visibilities, enables buttons through setButtonEnabled for the order owner only, and then calls
 * updateGuidelines, which widens the side margins when exactly two buttons are visible. Taps are
 * forwarded to the Listener, and a visible flap view blocks most of them. All views are inflated
 * and bound in init, so every other method relies on that having run; setListener must be called
 * before taps do anything. The fields completionNotified, clientComingPending and
 * waitForUpdateComplete carry state from one show*State call to the next.
 */
package com.zenrenix.taxophone.view.view.select_crew

import android.content.Context
import android.graphics.drawable.Drawable
import android.graphics.drawable.GradientDrawable
import android.os.Bundle
import android.text.TextUtils
import android.view.LayoutInflater
import android.view.View
import android.widget.ImageView
import android.widget.TextView
import androidx.constraintlayout.widget.ConstraintLayout
import androidx.constraintlayout.widget.Guideline
import androidx.core.content.ContextCompat
import androidx.transition.TransitionManager
import androidx.transition.AutoTransition
import analytics.AnalyticsTracker
import com.zenrenix.taxophone.R
import com.zenrenix.taxophone.provider.crews_provider.models.CrewInfo
import com.zenrenix.taxophone.provider.order_provider.models.order_models.CreatedOrder
import com.zenrenix.taxophone.provider.order_provider.models.order_models.UncreatedOrder
import com.zenrenix.taxophone.provider.vtm_group_provider.models.VtmInfo
import com.zenrenix.taxophone.utils.BitmapUtils
import com.zenrenix.taxophone.utils.animation_utils.AnimationHelper
import com.zenrenix.taxophone.utils.animation_utils.LinkAnimations
import com.zenrenix.taxophone.view.view.base.ConstrainedTextView
import distance.DistanceSettings
import df.DeviceUtils
import util.MessageFormatter
import payment.checkout.PaymentCoordinator
import drawables.DrawableUtils
import app.vtm.VtmGroupManager
import client.ClientInfoManager
import crewtypes.CrewTypeManager
import requirements.RequirementsManager
import menu.BaseMenuView
import app.order.OrderController

/**
 * Panel view built on BaseMenuView; it needs no menu refresh, so updateView is empty and all of
 * its state comes from OrderController and the Listener.
 */
class OrderStatusView(context: Context) : BaseMenuView(context) {
    /**
     * The layout's root; delayed transitions run on it, and its minimum height is switched by
     * resetMinHeight and setMinHeightDefault.
     */
    lateinit var root: ConstraintLayout
    lateinit var topDivider: View

    private lateinit var cancelButton: ConstraintLayout
    private lateinit var driverCallButton: ConstraintLayout
    private lateinit var accelerationButton: ConstraintLayout
    private lateinit var chatButton: ConstraintLayout
    private lateinit var clientComingButton: ConstraintLayout
    private lateinit var shareTripButton: ConstraintLayout
    /**
     * Message-count badge; setupMsgCountBadge gives it an accent-colored background at init, and
     * it is public so outside code can set its text.
     */
    lateinit var msgCount: TextView
    /**
     * Hidden by almost every show*State method and by hideLoading; nothing in this class makes it
     * visible.
     */
    lateinit var placeholder: BottomsPlaceholderView

    /**
     * Two guidelines bounding the button row; updateGuidelines moves their percents to 0.07/0.93
     * or 0.12/0.88.
     */
    private lateinit var guidelineStart: Guideline
    private lateinit var guidelineEnd: Guideline

    private lateinit var statusView: TextView
    /**
     * While this view is VISIBLE, taps on cancel, driver call, chat, client coming and the
     * accelerate branch of the acceleration button are ignored; the share-trip tap does not check
     * it.
     */
    private lateinit var flapView: View

    /**
     * Nullable receiver of every tap and state event; each use goes through a safe call or follows
     * a null check.
     */
    private var listener: Listener? = null

    /**
     * Makes onStatusReady fire at most once per finished phase; showWaitingState and
     * showUnavailableState set it back to false so the next finished state reports again.
     */
    private var completionNotified: Boolean = false
    /**
     * Set by showFinishedState, which rewrites the client-coming button's icon and text;
     * showUnacceptedState then runs setupClientComingButton again to restore them before showing
     * the button.
     */
    private var clientComingPending: Boolean = false

    /**
     * Decides whether the acceleration button's line placeholder shows in crew-action mode; set
     * through setWaitForUpdateComplete and cleared by hideLoading.
     */
    private var waitForUpdateComplete: Boolean = false

    // The active order's state that updateState showed last; null when no order was shown.
    private var shownState: String? = null

    /**
     * Inflation and binding must happen before any lateinit field is touched, so this runs first
     * and every public method depends on it.
     */
    init {
        initViews()
    }

    interface Callback {
        fun onDone()
    }

    /**
     * isCrewActive is a query, not an event: its answer switches the acceleration button between
     * price editing (onWaitingClicked) and accelerating (onAccelerateClicked), and also changes
     * what showAcceptedState draws.
     */
    interface Listener {
        fun onStatusReady()
        fun onCancelOrder()
        fun onCrewRequired()
        fun onCrewAtPlace()
        fun onClientInside()
        fun onChatClicked()
        fun isCrewActive(): Boolean
        fun onAccelerateClicked()
        fun onDriverCallClicked()
        fun onWaitingClicked()
        fun onShareTripClicked()
        fun onRefreshRequested()
    }

    interface ErrorCallback {
        fun onError(throwable: Throwable)
    }

    private fun notifyListenerRefresh() {
        listener?.onRefreshRequested()
    }

    /**
     * Sets the text first, then animates the status line in; the end action makes sure it ends up
     * VISIBLE.
     */
    private fun showUnavailableStatus() {
        placeholder.visibility = View.GONE
        statusView.setText(R.string.available_crews_status_unavailable_status)
        LinkAnimations.animateVisibility(
            statusView,
            true
        ) { statusView.visibility = View.VISIBLE }
    }

    /**
     * Used as the end action of the fade in clearStatus, so the view is GONE and empty once the
     * animation finishes.
     */
    private fun hideStatusView() {
        statusView.visibility = View.GONE
        statusView.text = null
    }

    /**
     * Scales each side by 1.25 and truncates, so 8px becomes 10px and 9px becomes 11 (11.25). Each
     * call compounds on the current padding, which is why it runs only once, from
     * setupCancelButton.
     */
    private fun enlargeButtonPadding(imageView: ImageView) {
        val paddingScale = 1.25
        imageView.setPadding(
            (imageView.paddingLeft * paddingScale).toInt(),
            (imageView.paddingTop * paddingScale).toInt(),
            (imageView.paddingRight * paddingScale).toInt(),
            (imageView.paddingBottom * paddingScale).toInt()
        )
        imageView.requestLayout()
    }

    /**
     * bindViews must run before the setup calls because they read the lateinit buttons. The
     * divider alpha of 1 in dark theme and 0.5 otherwise is the same pair that hideFlap and
     * showFinishedState restore.
     */
    private fun initViews() {
        LayoutInflater.from(context).inflate(R.layout.layout_order_status_view, this, true)
        bindViews()
        setupCancelButton()
        setupDriverCallButton()
        setupAccelerationButton()
        setupChatButton()
        setupClientComingButton()
        setupShareTripButton()
        setupMsgCountBadge()
        topDivider.alpha = if (DeviceUtils.isDarkTheme()) 1f else 0.5f
    }

    /**
     * The tap branches on the listener: with an active crew it asks for the waiting flow
     * (onWaitingClicked) without checking the flap or ownership; otherwise it accelerates only
     * when the flap is hidden and the user owns the order, and then records the tracker call and
     * the "on_accelerate_click" event.
     */
    private fun setupAccelerationButton() {
        accelerationButton.findViewById<ImageView>(R.id.order_button_image)
            ?.setImageDrawable(
                BitmapUtils.getDrawable(
                    context,
                    R.drawable.ic_acceleration
                )
            )
        accelerationButton.findViewById<ConstrainedTextView>(R.id.button_text)
            ?.setLimitedText(resources.getText(R.string.select_crew_status_view_client_acceleration).toString())

        accelerationButton.findViewById<View>(R.id.order_button_clickable_back)
            ?.setOnClickListener {
                listener?.let {
                    if (isCrewActionAvailable()) {
                        it.onWaitingClicked()
                    } else if (flapView.visibility != View.VISIBLE && canControlOrder()) {
                        it.onAccelerateClicked()

                        AnalyticsTracker.getInstance().trackAcceleration()
                        sendAccelerateEvent()
                    }
                }
            }
    }

    /**
     * Animates the guideline moves over 500 ms. The percents depend on the buttons' current
     * visibilities, so callers run this after setting them. Layout params are written back only
     * when a percent differs, which avoids a relayout when nothing moved.
     */
    private fun updateGuidelines() {
        TransitionManager.beginDelayedTransition(
            root,
            AutoTransition().setDuration(500)
        )
        var layoutParams = guidelineStart.layoutParams as ConstraintLayout.LayoutParams
        val startPercent = startGuidelinePercent
        if (layoutParams.guidePercent != startPercent) {
            layoutParams.guidePercent = startPercent
            guidelineStart.layoutParams = layoutParams
        }

        layoutParams = guidelineEnd.layoutParams as ConstraintLayout.LayoutParams
        val endPercent = endGuidelinePercent
        if (layoutParams.guidePercent != endPercent) {
            layoutParams.guidePercent = endPercent
            guidelineEnd.layoutParams = layoutParams
        }
    }

    /**
     * The call tap needs only a hidden flap; unlike chat or acceleration it does not require order
     * ownership.
     */
    private fun setupDriverCallButton() {
        driverCallButton.findViewById<ImageView>(R.id.order_button_image)
            ?.setImageDrawable(BitmapUtils.getDrawable(context, R.drawable.ic_phone))

        driverCallButton.findViewById<ConstrainedTextView>(R.id.button_text)
            ?.setLimitedText(resources.getText(R.string.call_and_exit_dialog_call_btn).toString())

        driverCallButton.findViewById<View>(R.id.order_button_clickable_back)
            ?.setOnClickListener {
                if (flapView.visibility != View.VISIBLE) {
                    listener?.onDriverCallClicked()
                }
            }
    }

    /**
     * A tap goes to disableCancelButton, which dims the button and then asks the listener to
     * cancel.
     */
    private fun setupCancelButton() {
        cancelButton.findViewById<ImageView>(R.id.order_button_image)?.apply {
            setImageDrawable(BitmapUtils.getDrawable(context, R.drawable.ic_order_cancel))
            enlargeButtonPadding(this)
        }

        cancelButton.findViewById<ConstrainedTextView>(R.id.button_text)
            ?.setLimitedText(
                resources.getText(R.string.available_crews_status_cancel_order_dialog_title).toString()
            )

        // The tap is taken on the button's clickable child, which is also the view that
        // disableCancelButton and setButtonEnabled switch off.
        cancelButton.findViewById<View>(R.id.order_button_clickable_back)?.setOnClickListener {
            if (flapView.visibility != View.VISIBLE) {
                disableCancelButton()
            }
        }
    }

    /**
     * Chat uses its own clickable and image ids (chat_button_clickable, chat_button_image), unlike
     * the other buttons' order_button_* ids.
     */
    private fun setupChatButton() {
        chatButton.findViewById<ConstrainedTextView>(R.id.button_text)
            ?.setLimitedText(resources.getText(R.string.order_status_chat_button_message).toString())

        chatButton.findViewById<View>(R.id.chat_button_clickable)?.setOnClickListener {
            if (flapView.visibility != View.VISIBLE && canControlOrder()) {
                listener?.onChatClicked()
                sendChatOpenEvent()
            }
        }
    }

    /**
     * The drawable is applied only when chat is on in OrderController and the order's state allows
     * chat; otherwise the call has no effect.
     */
    fun setChatButtonIcon(drawable: Drawable?) {
        if (OrderController.getInstance().isChatAvailable() && isChatAvailable()) {
            chatButton.findViewById<ImageView>(R.id.chat_button_image)
                ?.setImageDrawable(drawable)
        }
    }

    /**
     * Runs at init and again from showUnacceptedState after showFinishedState has changed the icon
     * and text. A tap acts only for the owner with the flag hidden: at "crew_at_place" it reports
     * the client coming and logs it, at "client_inside" it reports the client inside, and in any
     * other state it does nothing.
     */
    private fun setupClientComingButton() {
        clientComingButton.findViewById<ImageView>(R.id.order_button_image)
            ?.setImageDrawable(BitmapUtils.getDrawable(context, R.drawable.ic_client_is_coming))

        clientComingButton.apply {
            findViewById<ConstrainedTextView>(R.id.button_text)
                ?.setLimitedText(resources.getText(R.string.select_crew_status_view_client_is_coming).toString())

            findViewById<View>(R.id.order_button_clickable_back)?.setOnClickListener {
                if (flapView.visibility != View.VISIBLE && canControlOrder()) {
                    if (isOrderAtPlace()) {
                        listener?.onCrewAtPlace()
                        AnalyticsTracker.getInstance().trackClientComing()
                        sendClientComingEvent()
                    } else if (isClientInside()) {
                        listener?.onClientInside()
                    }
                }
            }
        }
    }

    /**
     * Sharing is checked at tap time; the icon and text of this button are set only in
     * showFinishedState.
     */
    private fun setupShareTripButton() {
        shareTripButton.findViewById<View>(R.id.order_button_clickable_back)
            ?.setOnClickListener {
                if (OrderController.getInstance().isShareOrderEnabled()) {
                    listener?.onShareTripClicked()
                }
            }
    }

    /**
     * Binds every lateinit view from the inflated layout; the guidelines are guideline_0 (start)
     * and guideline_1 (end).
     */
    private fun bindViews() {
        root = findViewById(R.id.root)
        topDivider = findViewById(R.id.top_divider)
        cancelButton = findViewById(R.id.order_cancel_button)
        driverCallButton = findViewById(R.id.driver_call_button)
        accelerationButton = findViewById(R.id.acceleration_button)
        chatButton = findViewById(R.id.chat_button)
        msgCount = findViewById(R.id.msg_count)
        clientComingButton = findViewById(R.id.client_coming_button)
        shareTripButton = findViewById(R.id.share_trip_button)

        guidelineStart = findViewById(R.id.guideline_0)
        guidelineEnd = findViewById(R.id.guideline_1)

        statusView = findViewById(R.id.order_status)
        placeholder = findViewById(R.id.placeholder)
        flapView = findViewById(R.id.flap)
    }

    /**
     * TextUtils.isEmpty is true for both null and "", so a crew with an empty phone counts as no
     * phone.
     */
    fun hasDriverPhone(): Boolean = !TextUtils.isEmpty(driverPhone)

    fun hasDispatcherPhone(): Boolean = !TextUtils.isEmpty(dispatcherPhone)

    /**
     * The client info's dispatcher phone wins when non-empty; otherwise the phone from
     * DistanceSettings for the current VTM is used, and null is returned when that is null or
     * empty.
     */
    val dispatcherPhone: String?
        get() {
            val info = ClientInfoManager.getInstance().clientInfo
            if (info != null && info.dispatcherPhone.isNotEmpty()) {
                return info.dispatcherPhone
            }

            val vtmInfo: VtmInfo? = VtmGroupManager.getInstance().findCurrentVtm()
            return if (!TextUtils.isEmpty(DistanceSettings.getInstance().getPhone(vtmInfo))) {
                DistanceSettings.getInstance().getPhone(vtmInfo)
            } else null
        }

    /**
     * Null whenever getAssignedCrew reports no crew, so the driver phone is hidden in the "new"
     * and "driver_refused" states even if a crew is set.
     */
    private val driverPhone: String?
        get() {
            val assignedCrew = getAssignedCrew() ?: return null
            return assignedCrew.driverPhone
        }

    /**
     * A null state, "new" or "driver_refused" means no crew is treated as assigned; any other
     * state returns the order's assignedCrew as it is, which may itself be null.
     */
    private fun getAssignedCrew(): CrewInfo? {
        val activeOrder = OrderController.getInstance().activeOrder ?: return null

        val order = OrderController.getInstance().activeOrder
        val state = order?.state
        return if (state == null ||
            state == "new" ||
            state == "driver_refused"
        ) {
            null
        } else activeOrder.assignedCrew
    }

    /**
     * Without a listener the crew is treated as inactive, so the acceleration button falls back to
     * its accelerate mode.
     */
    private fun isCrewActionAvailable(): Boolean =
        listener?.isCrewActive() ?: false

    /**
     * Compared against the exact state string, so any other state, or no active order, gives
     * false.
     */
    private fun isOrderAtPlace(): Boolean {
        val order: CreatedOrder = OrderController.getInstance().activeOrder ?: return false
        return order.state == "crew_at_place"
    }

    private fun isClientInside(): Boolean {
        val order: CreatedOrder = OrderController.getInstance().activeOrder ?: return false
        return order.state == "client_inside"
    }

    /**
     * With no active order the user may act, so buttons stay enabled before an order exists; with
     * one, only the order owner may.
     */
    private fun canControlOrder(): Boolean {
        val order: CreatedOrder = OrderController.getInstance().activeOrder ?: return true
        return order.isOrderOwner
    }

    /**
     * The same two checks as setChatButtonIcon: chat on globally and the order's state in the
     * chat-enabled set.
     */
    private val isChatEnabled: Boolean
        get() = OrderController.getInstance().isChatAvailable() &&
            isChatAvailable()

    /**
     * False without an active order; otherwise true only for states listed by
     * CreatedOrder.userCanUseChatStates().
     */
    private fun isChatAvailable(): Boolean {
        val order = OrderController.getInstance().activeOrder
        return (
            order != null &&
                CreatedOrder.userCanUseChatStates()
                    .contains(order.state)
            )
    }

    /**
     * Runs only with a listener and for the order owner. The button is dimmed to 0.3 and its
     * clickable child turned off before onCancelOrder, so a second tap cannot fire while the
     * cancel is handled; enableCancelButton, or a later setButtonEnabled call on the visible
     * button, turns it back on.
     */
    private fun disableCancelButton() {
        listener?.let {
            if (canControlOrder()) {
                cancelButton.alpha = 0.3f
                cancelButton.findViewById<View>(R.id.order_button_clickable_back)?.let {
                    it.isEnabled = false
                    it.isClickable = false
                }
                listener!!.onCancelOrder()
            }
        }
    }

    /**
     * Undoes disableCancelButton's alpha and click lock, but leaves the background and text color
     * alone.
     */
    fun enableCancelButton() {
        cancelButton.alpha = 1f
        cancelButton.findViewById<View>(R.id.order_button_clickable_back)?.let {
            it.isEnabled = true
            it.isClickable = true
        }
    }

    /**
     * Logs the event with an empty bundle; the same pattern is used for the accelerate and
     * chat-open events.
     */
    private fun sendClientComingEvent() {
        val firebaseBundle = Bundle()
        AnalyticsTracker.getInstance().logEvent("on_client_coming", firebaseBundle)
    }

    /**
     * A crew is asked for only when OrderController reports the order cannot be cancelled.
     */
    private fun requestCrewIfNeeded() {
        if (!OrderController.getInstance().canCancelOrderFlag()) {
            listener?.onCrewRequired()
        }
    }

    /**
     * 0.88 with exactly two visible buttons, otherwise 0.93; paired with startGuidelinePercent.
     */
    private val endGuidelinePercent: Float
        get() = if (hasTwoVisibleButtons()) 0.88f else 0.93f

    private val startGuidelinePercent: Float
        get() = if (hasTwoVisibleButtons()) 0.12f else 0.07f

    /**
     * Counts the six buttons that are VISIBLE; INVISIBLE and GONE count as zero. For example,
     * cancel and call alone give 2, so the guidelines move to 0.12/0.88; one or three buttons keep
     * 0.07/0.93.
     */
    private fun hasTwoVisibleButtons(): Boolean {
        var index = 0
        index += if (cancelButton.visibility == View.VISIBLE) 1 else 0
        index += if (driverCallButton.visibility == View.VISIBLE) 1 else 0
        index += if (accelerationButton.visibility == View.VISIBLE) 1 else 0
        index += if (chatButton.visibility == View.VISIBLE) 1 else 0
        index += if (clientComingButton.visibility == View.VISIBLE) 1 else 0
        index += if (shareTripButton.visibility == View.VISIBLE) 1 else 0
        return index == 2
    }

    /**
     * Uses GONE, so the buttons give up their space, unlike makeButtonsInvisible; the share-trip
     * button and the placeholder are not touched here.
     */
    private fun hideAllButtons() {
        cancelButton.visibility = View.GONE
        driverCallButton.visibility = View.GONE
        accelerationButton.visibility = View.GONE
        chatButton.visibility = View.GONE
        clientComingButton.visibility = View.GONE
    }

    private fun shakeView() {
        AnimationHelper.shake(this, 10 * -1)
    }

    /**
     * True when no driver is assigned. With a driver but no active order it is false, so the
     * button shows; with an order it is hidden only when the id is positive and OrderController
     * marks that id as favorite.
     */
    private val isClientComingHidden: Boolean
        get() {
            if (!OrderController.getInstance().isDriverAssigned()) {
                return true
            }

            val order = OrderController.getInstance().activeOrder ?: return false

            val orderId = order.orderId
            return orderId > 0 &&
                OrderController.getInstance().isOrderFavorite(orderId.toString())
        }

    /**
     * The order is taken and waits for its crew: it goes on and no crew is assigned yet.
     */
    val isOrderAccepted: Boolean
        get() {
            val order = OrderController.getInstance().activeOrder ?: return false
            return !order.isOrderEnds && !OrderController.getInstance().isDriverAssigned()
        }

    /**
     * A combined order never offers crew types. The crew type comes from the order's crewGroupId
     * when positive, else from the default type; it counts only when that type has at least one
     * requirement and the order is not a prior one, and isPrior falls back to the uncreated order
     * when there is no created one.
     */
    private fun hasAvailableCrewTypes(): Boolean {
        val createdOrder: CreatedOrder? = OrderController.getInstance().activeOrder
        val uncreatedOrder: UncreatedOrder = OrderController.getInstance().uncreatedOrder
        val isPrior = createdOrder?.isPrior ?: uncreatedOrder.isPrior
        if (createdOrder != null) {
            if (createdOrder.isPartOfCombined) return false
        }

        val crewType =
            if (createdOrder != null) {
                val crewGroupId = createdOrder.crewGroupId
                if (crewGroupId > 0) {
                    CrewTypeManager.getInstance().getCrewType(crewGroupId)
                } else CrewTypeManager.getInstance().getDefaultCrewType(null)
            } else CrewTypeManager.getInstance().getDefaultCrewType(null)

        val requirements = RequirementsManager.getInstance().getRequirementsForType(crewType, false, false)
        return (
            requirements != null &&
                requirements.isNotEmpty() &&
                !isPrior
            )
    }

    /**
     * && binds tighter than ||, so this is (accepted and a crew selected) or a driver phone or a
     * dispatcher phone. For example, with only a dispatcher phone it is true even before any crew
     * is accepted.
     */
    private fun canCallCrew(): Boolean {
        val orderSetCrew: CrewInfo? = OrderController.getInstance().selectedCrew
        val isOrderAccepted = isOrderAccepted
        val hasDriverPhone = hasDriverPhone()
        val hasDispatcherPhone = hasDispatcherPhone()
        return (
            isOrderAccepted &&
                orderSetCrew != null ||
                hasDriverPhone ||
                hasDispatcherPhone
            )
    }

    private fun sendAccelerateEvent() {
        val firebaseBundle = Bundle()
        AnalyticsTracker.getInstance().logEvent("on_accelerate_click", firebaseBundle)
    }

    private fun sendChatOpenEvent() {
        val firebaseBundle = Bundle()
        AnalyticsTracker.getInstance().logEvent("on_chat_open", firebaseBundle)
    }

    /**
     * Replays the appearance animation on the whole panel; showCreatedState and
     * showInProgressState call it, which is why updateState runs them only on a change.
     */
    private fun animateTransition() {
        AnimationHelper.animateAppearance(this)
    }

    /**
     * Acts only on a VISIBLE button, so a hidden button keeps its earlier look; callers therefore
     * set visibility first. Disabling dims to 0.3, switches the clickable child to the static
     * round shape so there is no pressed feedback, and sets the plain text color; enabling
     * restores the selector and color list.
     */
    private fun setButtonEnabled(buttonLayout: ConstraintLayout, isEnabled: Boolean) {
        if (buttonLayout.visibility == View.VISIBLE) {
            buttonLayout.alpha = if (isEnabled) 1f else 0.3f
            buttonLayout.isEnabled = isEnabled
            buttonLayout.isClickable = isEnabled

            buttonLayout.findViewById<View>(R.id.order_button_clickable_back)?.let {
                it.isEnabled = isEnabled
                it.isClickable = isEnabled
                it.setBackgroundResource(if (isEnabled) R.drawable.selector_round_button else R.drawable.shape_round_button)
            }

            buttonLayout.findViewById<ConstrainedTextView>(R.id.button_text)?.let {
                if (isEnabled) {
                    it.setTextColor(DrawableUtils.getColorStateList(context, R.color.order_state_buttons))
                } else {
                    it.setTextColor(ContextCompat.getColor(context, R.color.primary_text_color))
                }
            }
        }
    }

    /**
     * The cast requires the resource to be a GradientDrawable shape, otherwise init fails with a
     * ClassCastException.
     */
    private fun setupMsgCountBadge() {
        val drawable = ContextCompat.getDrawable(
            context,
            R.drawable.requirements_count_background
        ) as GradientDrawable
        drawable.setColor(ContextCompat.getColor(context, R.color.accent))

        msgCount.background = drawable
        msgCount.postInvalidate()
    }

    /**
     * INVISIBLE keeps each button's space in the layout, so the panel keeps its height while
     * empty; only the placeholder is made GONE.
     */
    private fun makeButtonsInvisible() {
        cancelButton.visibility = View.INVISIBLE
        driverCallButton.visibility = View.INVISIBLE
        accelerationButton.visibility = View.INVISIBLE
        chatButton.visibility = View.INVISIBLE
        clientComingButton.visibility = View.INVISIBLE

        placeholder.visibility = View.GONE
        shareTripButton.visibility = View.INVISIBLE
    }

    /**
     * Removes the stored key only for a positive order id; with no active order nothing happens.
     */
    fun clearOrderData() {
        val activeOrder: CreatedOrder = OrderController.getInstance().activeOrder ?: return
        val orderId = activeOrder.orderId
        if (orderId > 0) {
            OrderController.getInstance().removeOrderKey(orderId.toString())
        }
    }

    override fun updateView() {
        // This view has no menu state to update.
    }

    /**
     * The text is cleared at once, and the fade's end action then makes the status line GONE.
     */
    fun clearStatus() {
        statusView.text = null
        LinkAnimations.animateVisibility(
            statusView,
            false
        ) { hideStatusView() }
    }

    /**
     * Brings back the divider that showFlap hid and resets its alpha for the current theme.
     */
    fun hideFlap() {
        flapView.visibility = View.GONE
        topDivider.visibility = View.VISIBLE
        topDivider.alpha = if (DeviceUtils.isDarkTheme()) 1f else 0.5f
    }

    fun resetButtons() {
        makeButtonsInvisible()
    }

    /**
     * Sets the tracking id only when there is an active order with a positive id.
     */
    fun sendOrderUpdate() {
        val activeOrder = OrderController.getInstance().activeOrder
        if (activeOrder != null) {
            val orderId = activeOrder.orderId
            if (orderId > 0) {
                OrderController.getInstance().setTrackingId(orderId.toString())
            }
        }
    }

    /**
     * A minimum height of 0 lets the panel shrink to its content.
     */
    fun resetMinHeight() {
        root.minimumHeight = 0
        requestLayout()
    }

    fun setMinHeightDefault() {
        root.minimumHeight = resources.getDimension(R.dimen.order_control_buttons_bottom_min_height).toInt()
        requestLayout()
    }

    /**
     * Fills the format string with a single space as its argument, as plain uncolored text;
     * showAcceptedState fills the same string with the payment total and colors part of it.
     */
    fun setAuctionText() {
        val textView = accelerationButton.findViewById<ConstrainedTextView>(R.id.button_text)

        val text = resources.getString(R.string.aucion_change_bnt_msg)
        if (textView != null) {
            val label = String.format(text, " ")
            textView.text = label
        }
    }

    fun setShareTripEnabled(enabled: Boolean) {
        setButtonEnabled(shareTripButton, enabled)
    }

    fun resetView() {
        makeButtonsInvisible()
    }

    /**
     * Only cancel and possibly the call button remain; the call button needs both the caller's
     * callAllowed and canCallCrew. Cancel is made VISIBLE before setButtonEnabled, so the enabled
     * state applies to it.
     */
    fun showDriverCallState(animate: Boolean, callAllowed: Boolean) {
        if (animate) {
            TransitionManager.beginDelayedTransition(
                root,
                AutoTransition()
            )
        }
        placeholder.visibility = View.GONE

        chatButton.visibility = View.GONE
        clientComingButton.visibility = View.GONE
        accelerationButton.visibility = View.GONE
        driverCallButton.visibility = if (callAllowed && canCallCrew()) View.VISIBLE else View.GONE
        cancelButton.visibility = View.VISIBLE

        setButtonEnabled(cancelButton, canControlOrder())
        shareTripButton.visibility = View.GONE

        updateGuidelines()
    }

    /**
     * The divider is hidden while the flag covers the panel, and hideFlap shows it again.
     */
    fun showFlap() {
        flapView.visibility = View.VISIBLE
        topDivider.visibility = View.INVISIBLE
    }

    /**
     * Chat is only switched on here, never off: an already visible chat button stays visible. The
     * method ends by animating, recomputing the guidelines and asking for a crew when the order
     * cannot be cancelled.
     */
    fun showInProgressState() {
        placeholder.visibility = View.GONE

        cancelButton.visibility = View.GONE
        driverCallButton.visibility = if (canCallCrew()) View.VISIBLE else View.GONE
        if (chatButton.visibility != View.VISIBLE) {
            chatButton.visibility = if (isChatEnabled) View.VISIBLE else View.GONE
        }
        clientComingButton.visibility = View.GONE
        accelerationButton.visibility = View.GONE

        topDivider.visibility = View.VISIBLE
        shareTripButton.visibility = View.GONE

        setButtonEnabled(cancelButton, canControlOrder())
        setButtonEnabled(chatButton, canControlOrder())

        animateTransition()
        updateGuidelines()
        requestCrewIfNeeded()
    }

    /**
     * Shakes the panel and animates. Only cancel, call, chat and share trip are set here, so the
     * acceleration and client-coming buttons keep whatever visibility they had.
     */
    fun showPendingState() {
        shakeView()
        TransitionManager.beginDelayedTransition(
            root,
            AutoTransition()
        )
        updateGuidelines()

        cancelButton.visibility = View.VISIBLE
        driverCallButton.visibility = if (canCallCrew()) View.VISIBLE else View.GONE
        chatButton.visibility = if (isChatEnabled) View.VISIBLE else View.GONE
        shareTripButton.visibility = View.GONE

        // This second pass uses the visibilities just set; the first one ran before them.
        updateGuidelines()
    }

    /**
     * Cancel shows only when the order can be cancelled, and in that case the crew request at the
     * end is skipped. The client-coming button is rebuilt first when showFinishedState has changed
     * it.
     */
    fun showUnacceptedState(animate: Boolean) {
        if (animate) {
            TransitionManager.beginDelayedTransition(
                root,
                AutoTransition()
            )
        }
        placeholder.visibility = View.GONE

        accelerationButton.visibility = View.GONE

        cancelButton.visibility = if (OrderController.getInstance().canCancelOrderFlag()) View.VISIBLE else View.GONE

        driverCallButton.visibility = if (canCallCrew()) View.VISIBLE else View.GONE
        chatButton.visibility = if (isChatEnabled) View.VISIBLE else View.GONE

        if (isClientComingHidden) {
            clientComingButton.visibility = View.GONE
        } else {
            if (clientComingPending) {
                clientComingPending = false
                setupClientComingButton()
            }
            clientComingButton.visibility = View.VISIBLE
        }
        topDivider.visibility = View.VISIBLE
        shareTripButton.visibility = View.GONE

        updateGuidelines()

        if (!OrderController.getInstance().canCancelOrderFlag()) {
            requestCrewIfNeeded()
        }

        // Enabling comes after the visibilities above, because setButtonEnabled ignores hidden
        // buttons.
        setButtonEnabled(cancelButton, canControlOrder())
        setButtonEnabled(chatButton, canControlOrder())
        setButtonEnabled(clientComingButton, canControlOrder())
    }

    /**
     * Clearing completionNotified here lets the next finished state call onStatusReady again.
     */
    fun showWaitingState(animate: Boolean) {
        completionNotified = false
        placeholder.visibility = View.GONE
        shareTripButton.visibility = View.GONE
        showAcceptedState(animate)
    }

    /**
     * Turns off only the clickable child and dims the image; the text and visibility stay as they
     * are, and setButtonEnabled is not used.
     */
    fun disableDriverCall() {
        driverCallButton.findViewById<View>(R.id.order_button_clickable_back)?.isEnabled =
            false
        driverCallButton.findViewById<ImageView>(R.id.order_button_image)?.alpha = 0.3f
    }

    fun enableDriverCall() {
        driverCallButton.findViewById<View>(R.id.order_button_clickable_back)?.isEnabled =
            true
        driverCallButton.findViewById<ImageView>(R.id.order_button_image)?.alpha = 1f
    }

    /**
     * The call button is only turned on here: an already visible one stays visible even when
     * canCallCrew is now false.
     */
    fun showAssignedState(animate: Boolean) {
        if (animate) {
            TransitionManager.beginDelayedTransition(
                root,
                AutoTransition().setDuration(500)
            )
        }

        cancelButton.visibility = View.VISIBLE
        accelerationButton.visibility = View.GONE
        if (driverCallButton.visibility != View.VISIBLE &&
            canCallCrew()
        ) {
            driverCallButton.visibility = View.VISIBLE
        }
        chatButton.visibility = if (isChatEnabled) View.VISIBLE else View.GONE
        clientComingButton.visibility = View.GONE

        placeholder.visibility = View.GONE

        updateGuidelines()

        setButtonEnabled(cancelButton, canControlOrder())
        setButtonEnabled(chatButton, canControlOrder())
    }

    /**
     * Clears the stored order key first, while the active order is still readable, then leaves all
     * buttons INVISIBLE.
     */
    fun onOrderClosed() {
        clearOrderData()
        makeButtonsInvisible()

        resetView()
    }

    /**
     * Computes the same chat condition as isChatEnabled into a local, and also replays the
     * appearance animation before the guidelines are updated.
     */
    fun showCreatedState(animate: Boolean) {
        if (animate) {
            TransitionManager.beginDelayedTransition(
                root,
                AutoTransition()
            )
        }

        val isChatEnabled = OrderController.getInstance().isChatAvailable() &&
            isChatAvailable()

        placeholder.visibility = View.GONE

        cancelButton.visibility = View.VISIBLE
        driverCallButton.visibility = if (canCallCrew()) View.VISIBLE else View.GONE
        chatButton.visibility = if (isChatEnabled) View.VISIBLE else View.GONE
        clientComingButton.visibility = View.GONE
        accelerationButton.visibility = View.GONE

        topDivider.visibility = View.VISIBLE
        shareTripButton.visibility = View.GONE

        setButtonEnabled(cancelButton, canControlOrder())
        setButtonEnabled(chatButton, canControlOrder())

        animateTransition()
        updateGuidelines()
    }

    /**
     * Draws the acceleration button in one of two modes, then sets the other buttons: call only
     * without a crew action, acceleration when crew types exist or a crew action is on, and chat,
     * client coming and share trip always hidden.
     */
    fun showAcceptedState(animate: Boolean) {
        if (animate) {
            TransitionManager.beginDelayedTransition(
                root,
                AutoTransition()
            )
        }

        placeholder.visibility = View.GONE

        if (cancelButton.visibility != View.VISIBLE) {
            cancelButton.visibility = View.VISIBLE
        }

        val acceptedStateImageView =
            accelerationButton.findViewById<ImageView>(R.id.order_button_image)
        val acceptedStateTextView =
            accelerationButton.findViewById<ConstrainedTextView>(R.id.button_text)

        val linePlaceholderView = accelerationButton.findViewById<View>(R.id.line_placeholder)

        // In crew-action mode the button becomes a two-line price editor; otherwise it is the
        // one-line accelerate button and the line placeholder is hidden.
        if (isCrewActionAvailable()) {
            if (linePlaceholderView != null) {
                AnimationHelper.setDrawableColor(
                    context,
                    AnimationHelper.getBackgroundDrawable(linePlaceholderView),
                    R.color.placeholder_color
                )
                // The line placeholder shows only while a price update is awaited.
                linePlaceholderView.visibility =
                    if (waitForUpdateComplete) View.VISIBLE else View.GONE
            }

            acceptedStateImageView?.setImageDrawable(BitmapUtils.getDrawable(context, R.drawable.ic_pencil))
            if (acceptedStateTextView != null) {
                acceptedStateTextView.setLines(2)
                val text = resources.getString(R.string.aucion_change_bnt_msg)

                // The highlighted part starts after the first line of the format string
                val startSubtitleEnd = text.indexOf("\n") + 1

                val subtitleColor = ContextCompat.getColor(context, R.color.vtm_info_text_color)
                val label = String.format(
                    text,
                    PaymentCoordinator.getInstance().formatSum(PaymentCoordinator.getInstance().getPaymentOptions().getTotalSum())
                )
                // Coloring runs from just after the first newline of the format string to the end
                // of the formatted label. With no newline indexOf gives -1, so the start is 0 and
                // the whole label is colored; the start offset matches the label only when the sum
                // placeholder comes after that newline.
                val endSubtitleEnd = label.length

                acceptedStateTextView.text =
                    MessageFormatter.colorize(
                        label,
                        startSubtitleEnd,
                        endSubtitleEnd,
                        subtitleColor
                    )
            }
        } else {
            if (linePlaceholderView != null) {
                linePlaceholderView.visibility = View.GONE
            }

            acceptedStateImageView?.setImageDrawable(
                BitmapUtils.getDrawable(
                    context,
                    R.drawable.ic_acceleration
                )
            )

            if (acceptedStateTextView != null) {
                acceptedStateTextView.setLines(1)
                acceptedStateTextView.setLimitedText(
                    resources.getString(R.string.select_crew_status_view_client_acceleration)
                )
            }
        }

        driverCallButton.visibility =
            if (canCallCrew() && !isCrewActionAvailable()) View.VISIBLE else View.GONE

        // Both checks are read again here, after the drawing above, so the button can be drawn for
        // a mode and still end up GONE.
        accelerationButton.visibility =
            if (hasAvailableCrewTypes() || isCrewActionAvailable()) View.VISIBLE else View.GONE

        if (chatButton.visibility != View.GONE) {
            chatButton.visibility = View.GONE
        }

        if (clientComingButton.visibility != View.GONE) {
            clientComingButton.visibility = View.GONE
        }

        shareTripButton.visibility = View.GONE

        setButtonEnabled(cancelButton, canControlOrder())
        setButtonEnabled(accelerationButton, canControlOrder())

        updateGuidelines()
    }

    /**
     * Marks the client-coming button as changed, notifies the listener once per finished phase,
     * and shows share trip only for the owner with sharing on. When no call, no chat and no
     * logging are available, every button except share trip is hidden; otherwise cancel and
     * acceleration are hidden while chat and call follow their checks.
     */
    fun showFinishedState(animate: Boolean) {
        clientComingPending = true

        if (animate) {
            TransitionManager.beginDelayedTransition(
                root,
                AutoTransition().setDuration(500)
            )
        }

        placeholder.visibility = View.GONE

        if (listener != null && !completionNotified) {
            completionNotified = true
            listener!!.onStatusReady()
        }

        val clientComingImageView =
            clientComingButton.findViewById<ImageView>(R.id.order_button_image)
        val clientComingTextView =
            clientComingButton.findViewById<ConstrainedTextView>(R.id.button_text)

        // With logging on, the client-coming slot is reused as a visible confirm button; otherwise
        // it is hidden, and its icon and text are switched to cancel when the cancel button is
        // GONE.
        if (OrderController.getInstance().isLoggingEnabled()) {
            clientComingButton.visibility = View.VISIBLE
            clientComingImageView?.setImageDrawable(BitmapUtils.getDrawable(context, R.drawable.ic_confirm))
            clientComingTextView?.setLimitedText(resources.getText(R.string.finish_order_error_btn_msg).toString())
        } else {
            if (cancelButton.visibility == View.GONE) {
                clientComingButton.visibility = View.GONE
                clientComingImageView?.setImageDrawable(BitmapUtils.getDrawable(context, R.drawable.ic_order_cancel))
                clientComingTextView?.setLimitedText(resources.getText(R.string.available_crews_status_cancel_order_dialog_title).toString())
            } else {
                clientComingButton.visibility = View.GONE
                clientComingTextView?.text = null
            }
        }

        val isOrderOwner = canControlOrder()

        if (OrderController.getInstance().isShareOrderEnabled() && isOrderOwner) {
            val shareTripImageView =
                shareTripButton.findViewById<ImageView>(R.id.order_button_image)

            val shareTripTextView =
                shareTripButton.findViewById<ConstrainedTextView>(R.id.button_text)

            shareTripImageView?.setImageDrawable(BitmapUtils.getDrawable(context, R.drawable.ic_share_trip))
            shareTripTextView?.setLimitedText(resources.getText(R.string.share_trip_btn_text).toString())

            shareTripButton.visibility = View.VISIBLE
        } else {
            shareTripButton.visibility = View.GONE
        }

        if (!canCallCrew() &&
            !isChatEnabled &&
            !OrderController.getInstance().isLoggingEnabled()
        ) {
            cancelButton.visibility = View.GONE
            accelerationButton.visibility = View.GONE
            chatButton.visibility = View.GONE
            driverCallButton.visibility = View.GONE
            topDivider.visibility = View.VISIBLE

            // The divider alpha is restored to 1 (dark) or 0.5 (light) only while the flag is not
            // covering the panel.
            if (DeviceUtils.isDarkTheme()) {
                if (topDivider.alpha != 1f &&
                    flapView.visibility != View.VISIBLE
                ) {
                    topDivider.alpha = 1f
                }
            } else {
                if (topDivider.alpha != 0.5f &&
                    flapView.visibility != View.VISIBLE
                ) {
                    topDivider.alpha = 0.5f
                }
            }

            hideAllButtons()
        } else {
            cancelButton.visibility = View.GONE
            accelerationButton.visibility = View.GONE
            chatButton.visibility = if (isChatEnabled) View.VISIBLE else View.GONE
            driverCallButton.visibility = if (canCallCrew()) View.VISIBLE else View.GONE
        }

        // Uses the owner flag read once above instead of calling canControlOrder again for each
        // button.
        setButtonEnabled(cancelButton, isOrderOwner)
        setButtonEnabled(chatButton, isOrderOwner)
        setButtonEnabled(clientComingButton, isOrderOwner)
        updateGuidelines()
        requestCrewIfNeeded()
    }

    /**
     * Does nothing, not even a guideline update, when there is no updated order. Otherwise the
     * button shows only when hasAvailableCrewTypes holds and the updated order's crew type has at
     * least one requirement.
     */
    fun updateAccelerationButton() {
        val updatedOrder = OrderController.getInstance().updatedOrder

        if (updatedOrder != null) {
            val requirements = RequirementsManager.getInstance().getRequirementsForType(CrewTypeManager.getInstance().getCrewType(updatedOrder.usedCrewType), false, false)
            if (hasAvailableCrewTypes()) {
                accelerationButton.visibility = if (requirements!!.isEmpty()) View.GONE else View.VISIBLE
            } else {
                accelerationButton.visibility = View.GONE
            }

            updateGuidelines()
        }
    }

    fun onOrderDone() {
        clearOrderData()
        makeButtonsInvisible()

        resetView()
    }

    /**
     * Unlike onOrderDone, this does not call resetView; it asks the listener to refresh and
     * records the completion.
     */
    fun onOrderCompleted() {
        clearOrderData()
        makeButtonsInvisible()

        notifyListenerRefresh()
        AnalyticsTracker.getInstance().trackOrderCompleted()
    }

    /**
     * With animate the default transition is used rather than the 500 ms one; the guidelines are
     * recomputed for the button that is now gone.
     */
    fun hideClientComingButton(animate: Boolean) {
        if (animate) {
            TransitionManager.beginDelayedTransition(root)
        }
        clientComingButton.setOnClickListener(null)
        clientComingButton.visibility = View.GONE

        updateGuidelines()
    }

    /**
     * Buttons become INVISIBLE so the panel keeps its height during the refresh.
     */
    fun onOrderRefresh() {
        clearOrderData()
        makeButtonsInvisible()
    }

    fun hideButtons() {
        makeButtonsInvisible()
    }

    /**
     * After this every tap is dropped, and crew-dependent checks treat the crew as inactive.
     */
    fun clearListener() {
        listener = null
    }

    fun setListener(listener: Listener?) {
        this.listener = listener
    }

    /**
     * Read on the next showAcceptedState in crew-action mode and on setPriceEditing(false).
     */
    fun setWaitForUpdateComplete(waitForUpdateComplete: Boolean) {
        this.waitForUpdateComplete = waitForUpdateComplete
    }

    /**
     * Buttons become INVISIBLE and the status line fades in; completionNotified is reset so a
     * later finished state reports again.
     */
    fun showUnavailableState(animate: Boolean) {
        if (animate) {
            TransitionManager.beginDelayedTransition(
                root,
                AutoTransition()
            )
        }
        makeButtonsInvisible()

        showUnavailableStatus()

        completionNotified = false
    }

    /**
     * Shows the buttons for the active order's current state. The change animates only when the
     * state differs from the one shown last. With no active order every button is hidden, and an
     * aborted or unknown state hides them too.
     */
    fun updateState() {
        val state = OrderController.getInstance().activeOrder?.state
        // Two nulls compare equal, so repeated calls without an order are not a change. For
        // example, the first "in_queue" after null gives changed = true and an animated waiting
        // state; a second "in_queue" calls showWaitingState(false).
        val changed = state != shownState
        shownState = state
        when (state) {
            // No active order leaves the buttons INVISIBLE through resetView; unknown states reach
            // the else branch, which has the same effect.
            null -> resetView()
            // showCreatedState and showInProgressState replay the appearance animation, so they
            // run again only when the state has changed.
            "new", "waiting_confirm", "driver_refused" -> if (changed) showCreatedState(true)
            "in_queue" -> showWaitingState(changed)
            "crew_assigned", "moving_to_source_address" -> showAssignedState(changed)
            // Only the unaccepted state offers the client-coming button, which reports the client
            // coming at "crew_at_place".
            "crew_at_place" -> showUnacceptedState(changed)
            "client_inside" -> if (changed) showInProgressState()
            "calc_completed", "pay_type_defined", "finished" -> showFinishedState(changed)
            else -> hideButtons()
        }
    }

    /**
     * State right after the order is created: the assigned state when a driver is already found,
     * else the created state.
     */
    fun showOrderCreatedState(animate: Boolean, driverFound: Boolean) {
        if (driverFound) {
            showAssignedState(animate)
        } else {
            showCreatedState(animate)
        }
    }

    /**
     * A changed order that is to be shown is pointed out with a shake of the panel. An unchanged
     * order leaves the panel alone.
     */
    fun setOrderChanged(changed: Boolean) {
        if (changed) {
            shakeView()
        }
    }

    /**
     * While the price is edited, the price button is greyed out and takes no taps. When the edit
     * ends it is enabled again for the order owner, and with a crew action its line placeholder
     * shows while the new price is awaited (setWaitForUpdateComplete).
     */
    fun setPriceEditing(editing: Boolean) {
        // setButtonEnabled acts only when the acceleration button is visible, and after an edit it
        // re-enables the button only for the order owner.
        setButtonEnabled(accelerationButton, !editing && canControlOrder())
        if (!editing && isCrewActionAvailable()) {
            accelerationButton.findViewById<View>(R.id.line_placeholder)?.visibility =
                if (waitForUpdateComplete) View.VISIBLE else View.GONE
        }
    }

    /**
     * Ends the wait for a price update: the line placeholder on the price button and the buttons'
     * placeholder are hidden, and later accepted states no longer show the line placeholder.
     */
    fun hideLoading() {
        // Clearing the flag first keeps the next showAcceptedState or setPriceEditing(false) from
        // showing the line placeholder again.
        waitForUpdateComplete = false
        accelerationButton.findViewById<View>(R.id.line_placeholder)?.visibility = View.GONE
        placeholder.visibility = View.GONE
    }
}
