/*
 * Runs the end-of-trip screen: the rider rates the trip, picks answer chips or requirement items,
 * writes a comment, attaches photos, can leave a tip and can mark the driver as favourite or
 * blacklisted. The constructor inflates the layout and wires every child in initViews, and a
 * rating change goes through onRatingChanged, which swaps the choice list, the universal button
 * and the photo controls. displayMode switches between the main screen, comment editing and the
 * tip screen, and resetToFinishMode brings the screen back. Submitting runs onSubmitClick, then
 * submitFeedback, then one of two send paths; each sends the feedback and uploads the picked
 * photos off the main thread. Progress is written to OrderController as JSON so a retry skips
 * photos already sent, and outcomes reach the host through FinishOrderListener.
 */
package com.zenrenix.taxophone.view.view.finish_order;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.drawable.Drawable;
import android.os.Bundle;
import android.os.Handler;
import android.text.Editable;
import android.text.InputFilter;
import android.text.TextUtils;
import android.text.TextWatcher;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.widget.EditText;
import android.widget.ProgressBar;
import android.widget.RatingBar;
import android.widget.TextView;

import androidx.annotation.Keep;
import androidx.appcompat.app.AppCompatActivity;
import androidx.core.content.ContextCompat;
import androidx.fragment.app.FragmentActivity;
import androidx.fragment.app.FragmentManager;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.zenrenix.taxophone.R;
import com.zenrenix.taxophone.provider.client_info_provider.models.ClientInfo;
import com.zenrenix.taxophone.provider.crew_types_provider.models.CrewType;
import com.zenrenix.taxophone.provider.crews_provider.models.CrewInfo;
import com.zenrenix.taxophone.provider.media_content_provider.models.PhotoListKeeper;
import com.zenrenix.taxophone.provider.order_provider.models.order_models.CreatedOrder;
import com.zenrenix.taxophone.provider.order_provider.models.order_models.FinishOrderAnswer;
import com.zenrenix.taxophone.provider.order_provider.models.order_models.get_order_state_request.Feedback;
import com.zenrenix.taxophone.provider.order_provider.models.order_models.get_order_state_request.RequirementState;
import com.zenrenix.taxophone.provider.orders_history_provider.models.OrdersHistoryItem;
import com.zenrenix.taxophone.provider.payment_provider.models.CardForGate;
import com.zenrenix.taxophone.provider.payment_provider.models.CommonCard;
import com.zenrenix.taxophone.provider.payment_provider.models.PaymentOptions;
import com.zenrenix.taxophone.provider.requirements_provider.models.Requirement;
import com.zenrenix.taxophone.utils.BitmapUtils;
import com.zenrenix.taxophone.utils.animation_utils.AnimationEndUtils;
import com.zenrenix.taxophone.utils.animation_utils.AnimationHelper;
import com.zenrenix.taxophone.utils.animation_utils.DraggableTouchHandler;
import com.zenrenix.taxophone.utils.animation_utils.LinkAnimations;
import com.zenrenix.taxophone.view.activities.base.BaseActivity;
import com.zenrenix.taxophone.view.adapters.FinishOrderChoiceAdapter;
import com.zenrenix.taxophone.view.view.FooterButtonView;
import com.zenrenix.taxophone.view.view.main_menu.LinkToOtherOptionView;
import com.zenrenix.taxophone.view.view.main_menu.TopBarView;
import com.zenrenix.taxophone.view.view.order_finish.AwardView;

import adapters.SelectedFileAdapter;

import alerts.AlertDialogs;

import analytics.AnalyticsTracker;

import schedulers.IoScheduler;

import callbacks.OrderFinishCallbacks;

import client.ClientInfoManager;

import crewtypes.CrewTypeManager;

import app.dialog.CardAgreementDialog;

import io.reactivex.disposables.CompositeDisposable;

import io.reactivex.disposables.Disposable;

import reporting.ErrorReporter;

import io.reactivex.Flowable;

import helpers.ExternalLinkOpener;

import utils.ScreenUtils;

import mainthread.MainScheduler;

import app.order.OrderController;

import payment.checkout.PaymentCoordinator;

import photos.PhotoItem;

import requirements.RequirementsManager;

import settings.AppSettings;

import tb.PhotoFileStorage;


import topbar.BackgroundType;

import menu.BaseMenuView;

import vf.TrimInputFilter;

import java.io.File;
import java.io.IOException;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.Iterator;
import java.util.List;
import java.util.regex.Pattern;

/**
 * A custom menu view that also listens to its own children: the tip view, the photo list adapter,
 * the statistics card and the drag handler all call back into it. Most state is shared with the
 * singletons OrderController, PhotoFileStorage and PaymentCoordinator, so the order and crew
 * objects it edits are the same ones the rest of the app reads.
 */
public class FinishOrderCompletionView extends BaseMenuView implements AwardView.AwardViewListener, SelectedFileAdapter.FileActionListener, OrderFinishCallbacks, NewOrderStatisticsView.HistoryListener,
        DraggableTouchHandler.DragListener {

    private final boolean isInitialized;

    /**
     * Whole star count the rider chose, 0 while nothing is picked. It comes from the rating bar
     * rounded up, or from feedback already stored on the order. It decides whether there is
     * anything to submit, whether a comment is demanded first, and whether the choice list is in
     * neutral mode (exactly 3).
     */
    private int rating;
    /**
     * Stays false until the first change seen by the tip-aware rating listener. While it is false,
     * setupRatingListener puts the default hint back into the rating comment text.
     */
    private boolean ratingChanged;

    /**
     * The host's callbacks; each use checks it for null, so the view still works with no host, it
     * just reports nothing.
     */
    private FinishOrderListener listener;

    // Pattern, чтобы проверить, не является ли строка id карты (UUID формат)
    private static final Pattern UUID_PATTERN = Pattern.compile(
            "^[A-Za-z0-9]{8}-[A-Za-z0-9]{4}-[A-Za-z0-9]{4}-[A-Za-z0-9]{4}-[A-Za-z0-9]{12}$");


    /**
     * Set on every rating change. The choice list's touch interceptor takes drag gestures while
     * this is false, which stops the list from being scrolled before any rating is picked.
     */
    private boolean choicesPending;
    private FinishOrderChoiceAdapter choiceAdapter;
    /**
     * The driver status the rider is choosing: "usual", "favourite" or "black". It starts from the
     * assigned crew, or "usual" with no crew, and is copied onto the crew on submit or when a
     * dialog answer is applied.
     */
    private String favoriteKind;
    private EditText commentEdit;

    /**
     * The comment text, kept trimmed by the text watcher. It is also restored from stored feedback
     * and copied raw from the edit box when leaving comment mode.
     */
    private String comment;

    //views
    private TopBarView topBar;
    private NewOrderStatisticsView statisticsView;
    private LinkToOtherOptionView commentLink;
    private LinkToOtherOptionView awardLink;
    private RecyclerView choiceRecycler;
    private RatingBar ratingBar;
    private TextView ratingCommentView;
    private FooterButtonView footerButton;
    private AwardView awardView;
    private View transparentBackground;
    private ProgressBar transferProgress;
    private TextView universalButton;
    private TextView addPhotoButton;
    private RecyclerView selectedPhotosRecycler;
    private View statisticsBackground;
    /**
     * Receives the translated touch events of the statistics card's drag handle and drives the
     * expand and collapse of its detail area.
     */
    private DraggableTouchHandler dragHandler;

    private ProgressBar feedbackSendProgress;
    private TextView feedbackSendTitle;
    private TextView feedbackSendMessage;
    private View feedbackSendBackground;

    /**
     * Views faded out when comment or tip mode opens and faded back in by resetToFinishMode. The
     * list is rebuilt by updateAnimatedViews whenever the rating changes, because the comment link
     * joins it only once a rating exists.
     */
    private List animatedViews;
    /**
     * Views that appear only in comment mode: the top bar and the comment edit box.
     */
    private List toggleViews;

    /**
     * Runnable and handler for the one-second call to onInitialized after attach. Both are kept so
     * onDetachedFromWindow can cancel the call if the view leaves the window first.
     */
    private Runnable delayedInitRunnable;
    private Handler uiHandler;

    private SelectedFileAdapter photoAdapter;
    /**
     * Guards the "keep in favourites?" dialog so a lowered rating shows it only once during this
     * view's life.
     */
    private boolean favoriteHintShown;

    /**
     * Holds every network subscription started here: feedback, photo upload and tip card link.
     * Clearing it on detach stops their callbacks from touching views that are gone.
     */
    private final CompositeDisposable disposables = new CompositeDisposable();

    /**
     * -1 means no rating has been picked yet. onRatingChanged compares the old value with the new
     * one to decide whether the stored answers belong to another rating group and must be cleared.
     */
    private int previousRating = -1;
    private int currentRating = -1;

    /**
     * Paths already uploaded for this order. Retry paths skip these paths, and the list is
     * persisted through savePhotoState so it survives the screen being rebuilt.
     */
    private final List sentPhotos = new ArrayList();

    /**
     * Picked photo paths that were not in the list last passed to refreshPhotos. The adapter
     * receives them so it can mark them, and they are saved with the photo state.
     */
    private final List addedPhotos = new ArrayList();

    /**
     * True once the order already carries feedback or the server has accepted the send. From then
     * on the rating, the comment, the choices and the universal button ignore input, and
     * submitting only uploads photos that have not been sent yet.
     */
    private boolean feedbackLocked;

    private int imageIndex;

    // Счётчик для идентификационного номер фотографии
    // Начало с 1 и т.д. 1,2,3...
    private int photoCounter = 1;

    /**
     * Which screen is showing; it is read by onSubmitClick to decide what the footer button does.
     */
    private DisplayMode displayMode = DisplayMode.FINISH;

    /**
     * FINISH is the rating screen, COMMENT the comment editor, AWARD the tip picker, and
     * AWARD_COMPLETE the state after a tip has been paid.
     */
    @Keep
    public enum DisplayMode { FINISH, COMMENT, AWARD, AWARD_COMPLETE }

    /**
     * All setup runs synchronously in the constructor. The view is usable as soon as it exists,
     * apart from the listeners attached later by refresh().
     */
    public FinishOrderCompletionView(Context context) {
        super(context);
        isInitialized = false;  // Start as uninitialized
        initViews();
    }

    /**
     * Takes the crew type of the active order, or the default type when there is no order. It
     * keeps only the requirements flagged for this rating, turned into a Requirement.Rating. It
     * never returns null, so callers can test isEmpty directly.
     */
    private List getRequirementsForRating(int rating) {
        CreatedOrder order = OrderController.getInstance().getActiveOrder();
        CrewType crewType = order != null ? CrewTypeManager.getInstance().getCrewType(order.getCrewGroupId()) : CrewTypeManager.getInstance().getDefaultCrewType(null);
        List requirements = RequirementsManager.getInstance().getRequirementsForType(crewType, false, false);
        if (requirements == null) return new ArrayList();

        List currentGroupRequirements = new ArrayList();
        Requirement.Rating requirementRating = Requirement.Rating.fromInteger(rating);

        for (Iterator iterator = requirements.iterator(); iterator.hasNext(); ) {
            Requirement requirement = (Requirement)iterator.next();
            if ((requirement != null) && (requirement.isUseAttrForRating(requirementRating))) {
                currentGroupRequirements.add(requirement);
            }
        }
        return currentGroupRequirements;
    }

    /**
     * Only for a draggable statistics card: tapping the dim backdrop behind the expanded card
     * collapses it.
     */
    private void setupStatisticsClick() {
        if (OrderController.getInstance().isStatisticsDraggable()) {
            statisticsBackground.setOnClickListener(v -> animateStatisticsCollapse(v));
        }
    }

    /**
     * Writes the chosen status onto the crew and sets that crew on the active order again, so the
     * order held by OrderController carries the new status. With no crew assigned nothing changes.
     */
    private void updateCrewFavoriteKind() {
        CrewInfo crewInfo = getAvailableCrew();
        if (crewInfo != null) {
            crewInfo.setFavoriteKind(favoriteKind);
            CreatedOrder order = OrderController.getInstance().getActiveOrder();
            if (order != null)
                order.setAssignedCrew(crewInfo);
        }
    }


    private void setupToggleViews() {
        // Captures the field values at call time, so this must run after bindViews. The list
        // cannot be changed afterwards.
        this.toggleViews = Collections.unmodifiableList(new ArrayList() {
            {
                add(FinishOrderCompletionView.this.topBar);
                add(FinishOrderCompletionView.this.commentEdit);
            }

        });
    }

    /**
     * With blacklist or favourites enabled, the listener also shows rating-specific hint text.
     * Otherwise the plain listener is used. This runs only from refresh(), so initViews leaves the
     * rating bar without a change listener from here.
     */
    private void setupRatingListener() {
        if (!this.ratingChanged)
            this.ratingCommentView.setText(R.string.finish_order_rating_comment);

        if ((AppSettings.getInstance().isBlackListEnabled()) || (AppSettings.getInstance().isFavoriteAvailable())) {
            this.ratingBar.setOnRatingBarChangeListener((bar, value, fromUser) -> onAwardRatingBarChanged(bar, value, fromUser));
            return;
        }

        this.ratingBar.setOnRatingBarChangeListener((bar, value, fromUser) -> onRatingBarChanged(bar, value, fromUser));
    }

    /**
     * The drag handler calls back through this view's DragListener methods (drag started,
     * expanded, collapsed).
     */
    private void setupDragHandler() {
        this.dragHandler = new DraggableTouchHandler();
        this.dragHandler.attach(this);
    }

    /**
     * Touches anywhere on the statistics card are sent on to its drag handle, so the whole card
     * can be dragged and not just the handle.
     */
    private void setupStatisticsTouch() {
        if (OrderController.getInstance().isStatisticsDraggable())
            this.statisticsView.setOnTouchListener((v, event) -> onStatisticsTouch(v, event));
    }

    /**
     * The drag handle turns each touch into a DragInfo snapshot for the drag handler.
     */
    private void setupDraggableTouch() {
        if (OrderController.getInstance().isStatisticsDraggable())
            this.statisticsView.getDraggableView().setOnTouchListener((v, event) -> onDragTouch(v, event));
    }

    /**
     * Builds the horizontal list of picked photos from PhotoFileStorage. It stacks from the end
     * and scrolls to the last item, so the newest photo is the one in view.
     */
    private void setupPhotoList() {
        List<PhotoItem> adapterData = getFilesAdapterData();

        this.photoAdapter = new SelectedFileAdapter(getContext());
        this.photoAdapter.setFiles(adapterData);
        this.selectedPhotosRecycler.setAdapter(this.photoAdapter);

        LinearLayoutManager layoutManager = new LinearLayoutManager(getContext(), LinearLayoutManager.HORIZONTAL, false);
        layoutManager.setStackFromEnd(true);
        this.selectedPhotosRecycler.setLayoutManager(layoutManager);

        this.photoAdapter.setListener(this);
        this.photoAdapter.notifyDataSetChanged();
        this.selectedPhotosRecycler.scrollToPosition(adapterData.size() - 1);
    }

    private void setupCommentFilters() {
        // setFilters replaces the whole array, so the filters already set (for example a length
        // limit from the layout) are copied first and the trim filter is added after them.
        List filters = new ArrayList(Arrays.asList(this.commentEdit.getFilters()));
        filters.add(new TrimInputFilter());

        InputFilter[] inputFilters = new InputFilter[filters.size()];
        filters.toArray(inputFilters);
        this.commentEdit.setFilters(inputFilters);
    }

    private void setupCommentWatcher() {
        // Only onTextChanged does work. It keeps the comment field equal to the trimmed box text
        // on every keystroke, so leaving comment mode by the top bar still keeps the text.
        this.commentEdit.addTextChangedListener(new TextWatcher() {
            @Override
            public void afterTextChanged(Editable s) {
            }

            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {
            }

            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {
                if (s != null) {
                    FinishOrderCompletionView.this.comment = s.toString().trim();
                }

            }
        });
    }

    /**
     * Makes this view the tip view's listener and lets its payment choices be tapped from the
     * start.
     */
    private void setupAward() {
        this.awardView.setListener(this);
        this.awardView.setListElementsClickable(true);
    }

    private void setupRatingTouch() {
        this.ratingBar.setOnTouchListener((v, event) -> onRatingTouch(v, event));
    }

    /**
     * Top bar used by comment and tip modes. Its title is the comment title here, and
     * showAwardScreen replaces it; tapping it returns to the rating screen.
     */
    private void setupTopBar() {
        this.topBar.setTitle(getContext().getString(R.string.order_comment_title));
        this.topBar.setClickListener(v -> onTopBarClick(v));

        this.topBar.setBackButtonVisible(true, false);
        this.topBar.setShouldShowTitle(true);
        this.topBar.setBackgroundType(BackgroundType.WHITE);
        this.topBar.setBackBackgroundType(BackgroundType.WHITE);
        this.topBar.applyChanges();
    }

    /**
     * The comment link starts with the generic title. resetToFinishMode and loadExistingFeedback
     * replace the title with the comment text once one exists.
     */
    private void setupCommentLink() {
        this.commentLink.setTitle(R.string.order_comment_title);
        this.commentLink.setSubtitle(null);
        this.commentLink.setIcon(BitmapUtils.getDrawable(getContext(), R.drawable.ic_user_comment));
        this.commentLink.getClickable().setOnClickListener(v -> onCommentLinkClick(v));
    }

    private void setupAwardLink() {
        // The link is tappable only while no tip amount is recorded for the order; once a tip
        // exists it stays visible with a subtitle but cannot open the tip screen again.
        if (canShowAwardTips()) {
            this.awardLink.setTitle(R.string.finish_order_user_award_hint);
            this.awardLink.setSubtitle(null);
            this.awardLink.setIcon(BitmapUtils.getDrawable(getContext(), R.drawable.ic_award));
            this.awardLink.setVisibility(View.VISIBLE);
            this.awardLink.getClickable().setOnClickListener(v -> onAwardLinkClick(v));
            this.awardLink.setClickableState(getTipsAmount() == 0.0D);
            return;
        }

        this.awardLink.setVisibility(View.GONE);
    }

    private void setupAddPhoto() {
        this.addPhotoButton.setText(R.string.order_statistics_add_photo);
        this.addPhotoButton.setOnClickListener(v -> onAddPhotoClick(v));
    }

    /**
     * Starts scaled to zero and gone. animateButtonVisibility grows it from this state when a
     * rating of 1–2 or 4–5 calls for it.
     */
    private void setupUniversalButton() {
        this.universalButton.setScaleX(0.0F);
        this.universalButton.setScaleY(0.0F);
        this.universalButton.setVisibility(View.GONE);
        this.universalButton.setOnClickListener(v -> onUniversalButtonClick(v));
    }

    /**
     * The progress overlay consumes every touch, so the content beneath cannot be tapped while a
     * transfer runs.
     */
    private void setupOverlayTouch() {
        this.transparentBackground.setOnTouchListener((v, event) -> onOverlayTouch(v, event));
    }

    /**
     * Tips are offered only when the tip view has tip data, an order exists, the order is not
     * placed for a family member, client info is loaded, and the client may use tips. Any missing
     * piece gives false.
     */
    private boolean canShowAwardTips() {
        AwardView awardView = this.awardView;
        if ((awardView != null ? awardView.getTips() : null) == null) return false;
        CreatedOrder order = OrderController.getInstance().getActiveOrder();
        if (order == null) return false;
        if (order.isFamilyMemberOrder()) return false;
        ClientInfo clientInfo = ClientInfoManager.getInstance().getClientInfo();
        if (clientInfo == null) return false;
        return clientInfo.isCanUseTips();
    }

    private void updateAnimatedViews() {
        // Rebuilds the fade list for the current state. Example: rated trip with tips allowed
        // gives scroll area, statistics, award link and comment link; an unrated trip without tips
        // gives only the first two.
        if (this.animatedViews != null) {
            this.animatedViews.clear();
        }
        List activeViews = new ArrayList();
        activeViews.add(this.findViewById(R.id.finish_order_scroll));
        activeViews.add(this.statisticsView);

        if (canShowAwardTips()) {
            activeViews.add(this.awardLink);
        }

        if (hasRating()) {
            activeViews.add(this.commentLink);
        }

        this.animatedViews = activeViews;
    }

    private void updateAnimatedViewsCollapse() {
        AnimationHelper.resetView(this.statisticsView.getDetailView());
        // resetView gives back the height the details had before the collapse: they stay collapsed.
        AnimationHelper.setHeight(this.statisticsView.getDetailView(), this.statisticsView.getMinSize());
        // Completes the collapse after the height animation: hides the backdrop and marks the card
        // collapsed.
        this.onStatisticsCollapsed();
    }

    /**
     * Only two events are forwarded: a card that needs authorization goes to the host's payment
     * URL, and a message id goes to the host's message display. Dismiss and finish are ignored.
     */
    private CardAgreementDialog.CardAgreementListener getCardAgreementDialogListener() {
        return new CardAgreementDialog.CardAgreementListener() {

            @Override
            public void onDismiss() {
            }

            @Override
            public void onAuthorizationRequired(String cardId) {
                if (FinishOrderCompletionView.this.listener != null) {
                    FinishOrderCompletionView.this.listener.openPaymentUrl(cardId);
                }
            }

            @Override
            public void onFinished() {
            }

            @Override
            public void onMessage(int s) {
                FinishOrderCompletionView.this.showMessage(s);
            }

        };
    }

    private void showPhotoControls() {
        // Photo controls appear only when the order controller allows photo feedback; this method
        // never hides them, that is left to hidePhotoControls.
        boolean isRegistered = OrderController.getInstance().isPhotoFeedbackEnabled();
        if (isRegistered) {
            this.addPhotoButton.setVisibility(View.VISIBLE);
            this.selectedPhotosRecycler.setVisibility(View.VISIBLE);
        }
    }

    private void hidePhotoControls() {
        this.addPhotoButton.setVisibility(View.GONE);
        this.selectedPhotosRecycler.setVisibility(View.GONE);
    }

    /**
     * Sends requirement feedback only if nothing has been sent yet, neither by this view nor
     * stored on the order. Otherwise it emits TRUE so the chain continues straight to photo upload
     * as if the send had succeeded. Without an order the id sent is 0.
     */
    private Flowable getFeedbackRequest() {
        CreatedOrder order = OrderController.getInstance().getActiveOrder();
        if ((!this.feedbackLocked) && ((order == null) || (order.getFeedback() == null))) {
            OrderController controller = OrderController.getInstance();
            return controller.sendRequirementsFeedback(controller.getFinishOrderAnswersAttrs(false), this.rating, this.comment, order != null ? order.getOrderId() : 0L, this.favoriteKind);
        }
        return Flowable.just(Boolean.TRUE);
    }

    /**
     * Packs the comment and the selected answers into one text that loadExistingFeedback can split
     * again. Example with a "\n" separator: comment "Late", answers A and B give "Late\n\nA\nB".
     * Line breaks inside an answer title become spaces so each answer fills exactly one line.
     */
    private String getCommentText() {
        Context context = getContext();
        String newLine = System.getProperty("line.separator");
        String result = "";

        // Коммент из поля ввода с несколькими строчками
        if ((this.comment != null) && (!this.comment.isEmpty())) {
            result += this.comment;
            if ((newLine != null) && (!newLine.isEmpty())) {
                result += newLine;
                result += newLine;
            }
        }

        List answers = OrderController.getInstance().getFinishOrderAnswers(false);
        List selectedItems = new ArrayList();
        if ((answers != null) && (!answers.isEmpty())) {
            for (FinishOrderAnswer answer : (List<FinishOrderAnswer>) answers) {
                if (answer != null && answer.isSelected()) {
                    selectedItems.add(context.getString(answer.getTitle()).replaceAll("\\n", " "));
                }
            }
        }

        if (!selectedItems.isEmpty()) {
            // Answers are joined with the same separator used after the comment, falling back to
            // "\n" if the system property is missing.
            result += TextUtils.join(newLine != null ? newLine : "\n", selectedItems);
        }
        return result;
    }

    /**
     * Pairs original and selected paths by index, but only when both lists have the same size;
     * otherwise the result is empty. Pairs with a null or empty path on either side are dropped.
     */
    private List<PhotoItem> getFilesAdapterData() {
        List original = PhotoFileStorage.getInstance().getOriginalImages();
        List selectedImages = PhotoFileStorage.getInstance().getSelectedImages();

        List<PhotoItem> output = new ArrayList<>();

        if ((original != null) && (selectedImages != null) && (original.size() == selectedImages.size())) {
            int i = 0;
            for (int size = selectedImages.size(); i < size; i++) {
                PhotoItem fileItem = null;
                String path = (String) original.get(i);
                String selected = (String) selectedImages.get(i);

                if ((path != null) && (!path.isEmpty()) &&
                        (selected != null) && (!selected.isEmpty())) {
                    fileItem = new PhotoItem(path, selected);
                }
                if (fileItem != null)
                    output.add(fileItem);
            }
        }
        return output;
    }

    /**
     * Marks each requirement whose id equals a stored feedback attribute id; one match is enough,
     * hence the break. The choice list is redrawn half a second later, after setup has finished.
     * Nothing happens if either list is empty.
     */
    private void markSelectedRequirements(List selectedAttrs, List requirements) {
        if ((selectedAttrs != null) && (!selectedAttrs.isEmpty()) && (!requirements.isEmpty())) {
            for (Iterator requirementsIterator = requirements.iterator(); requirementsIterator.hasNext(); ) {
                Requirement requirement = (Requirement) requirementsIterator.next();
                if (requirement == null) continue;

                for (Iterator attributesIterator = selectedAttrs.iterator(); attributesIterator.hasNext(); ) {
                    Feedback.Attributes attribute = (Feedback.Attributes) attributesIterator.next();

                    if ((attribute != null) && (requirement.getRequirementId() == attribute.getId())) {
                        requirement.setSelectedFeedback(true);
                        break;
                    }
                }
            }
            new Handler().postDelayed(() -> refreshRequirementItems(requirements), 500L);
        }
    }

    /**
     * Neutral mode, used for a rating of exactly 3, changes how the adapter shows the items. The
     * whole list is rebuilt from the requirement flags.
     */
    private void refreshRequirementItems(List requirements) {
        if (this.choiceAdapter != null) {
            this.choiceAdapter.setNeutralMode(this.rating == 3);

            this.choiceAdapter.setItems(this.toRequirementItems(requirements));
            this.choiceAdapter.notifyDataSetChanged();
        }
    }

    /**
     * Resolves every child from the inflated layout. The comment link starts hidden because it
     * belongs to the screen only after a rating is picked.
     */
    private void bindViews() {
        this.topBar = findViewById(R.id.top_bar_view);
        this.statisticsView = findViewById(R.id.finish_order_statistics);
        this.statisticsView.setListener(this);
        this.commentLink = findViewById(R.id.finish_order_comment_link);
        this.commentLink.setVisibility(View.GONE);

        this.awardLink = findViewById(R.id.finish_order_award_link);
        this.choiceRecycler = findViewById(R.id.choice_recycler);
        this.ratingBar = findViewById(R.id.finish_order_rating);
        this.ratingCommentView = findViewById(R.id.finish_order_rating_comment);
        this.footerButton = findViewById(R.id.finish_order_comment_and_button);
        this.commentEdit = findViewById(R.id.order_comment);
        this.awardView = findViewById(R.id.finish_order_award_view);

        this.transparentBackground = findViewById(R.id.transparent_in_progress_background);
        this.transferProgress = findViewById(R.id.transfer_in_progress);

        this.universalButton = findViewById(R.id.universal_button);
        this.addPhotoButton = findViewById(R.id.order_statistics_add_photo);
        this.selectedPhotosRecycler = findViewById(R.id.order_statistics_selected_photos);

        this.statisticsBackground = findViewById(R.id.finish_order_statistics_background);

        this.feedbackSendProgress = findViewById(R.id.statistics_feedback_send_progress);
        this.feedbackSendTitle = findViewById(R.id.statistics_feedback_send_title);
        this.feedbackSendMessage = findViewById(R.id.statistics_feedback_send_msg);
        this.feedbackSendBackground = findViewById(R.id.statistics_feedback_send_background);
    }

    private void initViews() {
        // Order matters here. bindViews must come first because every step after it uses the
        // fields. updateAnimatedViews and setupToggleViews must precede resetToFinishMode, which
        // iterates both lists. setupPhotoList must precede loadExistingFeedback, whose
        // restorePhotos uses the adapter.
        LayoutInflater.from(getContext()).inflate(R.layout.layout_finish_order_activity_completion_view, this, true);

        this.ratingChanged = false;
        bindViews();
        setupUniversalButton();
        setupTopBar();
        setupChoices();
        setRatingBarUnselected();
        loadFavoriteKind();
        setupCommentLink();
        setupAwardLink();
        setupRatingTouch();
        updateAnimatedViews();
        setupToggleViews();
        resetToFinishMode();
        setupAward();
        setupOverlayTouch();
        updateTipsSubtitle();
        setupCommentWatcher();
        setupAddPhoto();
        setupPhotoList();
        setupDraggableTouch();
        setupStatisticsTouch();
        setupDragHandler();
        setupStatisticsClick();
        loadExistingFeedback();
        setupCommentFilters();
    }



    /**
     * Redraws answer chips for the old answers mode, for example after restoreCommentLines has
     * flagged answers. Neutral mode is again tied to a rating of 3.
     */
    private void refreshChoiceItems(List answers) {
        if (this.choiceAdapter != null) {
            this.choiceAdapter.setNeutralMode(this.rating == 3);

            this.choiceAdapter.setItems(this.toChoiceItems(answers));
            this.choiceAdapter.notifyDataSetChanged();
        }
    }

    private CrewInfo getAvailableCrew() {
        CreatedOrder order = OrderController.getInstance().getActiveOrder();
        return order != null ? order.getAssignedCrew() : null;
    }

    /**
     * Maps an answer title resource to its icon; a title outside the eight known answers gives 0.
     */
    private int getChoiceIconRes(int choiceTitleRes) {
        int resId = 0;
        if (choiceTitleRes == R.string.finish_order_choice_0_good_msg) {
            resId = R.drawable.ic_good_driving;
        } else if (choiceTitleRes == R.string.finish_order_choice_1_good_msg) {
            resId = R.drawable.ic_good_driver;
        } else if (choiceTitleRes == R.string.finish_order_choice_2_good_msg) {
            resId = R.drawable.ic_good_salon;
        } else if (choiceTitleRes == R.string.finish_order_choice_3_good_msg) {
            resId = R.drawable.ic_good_music;
        } else if (choiceTitleRes == R.string.finish_order_choice_0_bad_msg) {
            resId = R.drawable.ic_bad_driving;
        } else if (choiceTitleRes == R.string.finish_order_choice_1_bad_msg) {
            resId = R.drawable.ic_bad_driver;
        } else if (choiceTitleRes == R.string.finish_order_choice_2_bad_msg) {
            resId = R.drawable.ic_bad_salon;
        } else if (choiceTitleRes == R.string.finish_order_choice_3_bad_msg) {
            resId = R.drawable.ic_bad_music;
        }

        return resId;
    }

    /**
     * Reverse of what getCommentText writes. A line of saved text is compared with each answer
     * string after its line breaks become spaces, and the matching resource id is returned, or 0
     * when none match.
     */
    private int getChoiceMessageRes(String title) {
        int resId = 0;
        if (this.getContext().getString(R.string.finish_order_choice_0_good_msg).replaceAll("\\n", " ").equals(title)) {
            resId = R.string.finish_order_choice_0_good_msg;
        } else if (this.getContext().getString(R.string.finish_order_choice_1_good_msg).replaceAll("\\n", " ").equals(title)) {
            resId = R.string.finish_order_choice_1_good_msg;
        } else if (this.getContext().getString(R.string.finish_order_choice_2_good_msg).replaceAll("\\n", " ").equals(title)) {
            resId = R.string.finish_order_choice_2_good_msg;
        } else if (this.getContext().getString(R.string.finish_order_choice_3_good_msg).replaceAll("\\n", " ").equals(title)) {
            resId = R.string.finish_order_choice_3_good_msg;
        } else if (this.getContext().getString(R.string.finish_order_choice_0_bad_msg).replaceAll("\\n", " ").equals(title)) {
            resId = R.string.finish_order_choice_0_bad_msg;
        } else if (this.getContext().getString(R.string.finish_order_choice_1_bad_msg).replaceAll("\\n", " ").equals(title)) {
            resId = R.string.finish_order_choice_1_bad_msg;
        } else if (this.getContext().getString(R.string.finish_order_choice_2_bad_msg).replaceAll("\\n", " ").equals(title)) {
            resId = R.string.finish_order_choice_2_bad_msg;
        } else if (this.getContext().getString(R.string.finish_order_choice_3_bad_msg).replaceAll("\\n", " ").equals(title)) {
            resId = R.string.finish_order_choice_3_bad_msg;
        }

        return resId;
    }

    /**
     * Shrinks the card's detail area from its current height to the minimum in 150 ms while the
     * backdrop fades out in parallel. The collapsed state is recorded only when the height
     * animation ends.
     */
    private void animateStatisticsCollapse(View v) {
        AnimationEndUtils statisticsAnimCollapse = AnimationHelper.createAnimation(this.statisticsView.getDetailView(), AnimationHelper.AnimationProperty.HEIGHT, this.statisticsView.getDetailView().getHeight(), this.statisticsView.getMinSize(), 150);

        statisticsAnimCollapse.setOnAnimationEndListener(() -> updateAnimatedViewsCollapse());

        AnimationEndUtils transparentBackgroundAnim = AnimationHelper.createAnimation(this.statisticsBackground, AnimationHelper.AnimationProperty.ALPHA, 1, 0, 150);

        statisticsAnimCollapse.start();
        transparentBackgroundAnim.start();
    }


    public void setListener(FinishOrderListener finishOrderListener) {
        this.listener = finishOrderListener;
    }

    /**
     * Passes a payment state refresh on to the tip view.
     */
    public void updatePaymentState() {
        if (this.awardView != null)
            this.awardView.updatePaymentState();
    }

    /**
     * Drag-handler callback after the card opened fully: shows the backdrop, records the state and
     * logs it. It is ignored when the card is not draggable.
     */
    @Override
    public void onStatisticsExpanded() {
        if (OrderController.getInstance().isStatisticsDraggable()) {
            this.statisticsBackground.setVisibility(View.VISIBLE);
            this.statisticsView.setCollapsed(false);
            this.logStatisticsExpand();
        }
    }

    public void resetToFinishMode() {
        // Fade the main screen back in only if it is hidden. The award link returns at 0.45
        // opacity when a tip is already recorded, to show it as used.
        if (!this.statisticsView.isShown()) {
            int i = 0;
            for (int size = this.animatedViews.size(); i < size; ++i) {
                View animatedView = (View)this.animatedViews.get(i);
                if (animatedView != null) {
                    if (animatedView.getId() == R.id.finish_order_award_link) {
                        animatedView.setAlpha(0.0F);
                        animatedView.setVisibility(View.VISIBLE);
                        animatedView.animate().alpha(this.getTipsAmount() == 0.0D ? 1.0F : 0.45F).setDuration(200L).start();
                    } else {
                        animatedView.setAlpha(0.0F);
                        animatedView.setVisibility(View.VISIBLE);
                        animatedView.animate().alpha(1.0F).setDuration(200L).start();
                    }
                }
            }

            this.hideKeyboard(this.commentEdit);
        }

        // Leaving comment mode: the top bar and edit box fade out, and the end action also
        // disables the edit box.
        if (this.commentEdit.isShown()) {
            int i = 0;

            for (int size = this.toggleViews.size(); i < size; ++i) {
                View view = (View)this.toggleViews.get(i);
                if (view != null) {
                    view.animate().alpha(0.0F).setDuration(200L).withEndAction(() -> hideAndDisableToggleView(view)).start();
                }
            }

            this.hideKeyboard(this.commentEdit);
        }

        // The tip view is hidden through the end action after a short animation. That end action
        // also makes the top bar invisible.
        if (this.awardView.isShown()) {
            this.awardView.setAlpha(0.0F);
            this.awardView.setVisibility(View.VISIBLE);
            this.awardView.animate().alpha(0.0F).setDuration(200L).withEndAction(() -> hideAward()).start();
        }

        if (TextUtils.isEmpty(this.comment)) {
            this.commentLink.setTitle(R.string.order_comment_title);
        } else {
            this.commentLink.setTitle(this.comment);
        }

        // The footer is re-enabled and gets the confirm text back, whatever mode disabled it.
        this.footerButton.setEnabled(true);
        this.footerButton.setClickable(true);
        this.footerButton.setFocusable(true);
        this.footerButton.setText(R.string.fragment_referral_code_checked_button);
        this.awardView.hideProgress();
        if (this.awardView != null) {
            // The award link subtitle shows the current tip with the payment sum template, or
            // nothing when the tip is 0.
            double amount = OrderController.getInstance().getCurrentTipsAmount();
            if (amount > 0.0D) {
                String template = PaymentCoordinator.getInstance().getSumFormat();
                this.awardLink.setSubtitle(String.format(template, amount));
            } else {
                this.awardLink.setSubtitle(null);
            }
        }

        this.displayMode = DisplayMode.FINISH;
    }

    /**
     * Shows or hides the dim overlay and its spinner together; either view may be absent.
     */
    public void setButtonsVisible(boolean b) {
        if (this.transparentBackground != null) {
            this.transparentBackground.setVisibility(b ? View.VISIBLE : View.GONE);
        }

        if (this.transferProgress != null) {
            this.transferProgress.setVisibility(b ? View.VISIBLE : View.GONE);
        }
    }

    /**
     * After the server has accepted the feedback, a retry only uploads the photos not yet sent.
     * Before that, the whole submit runs again.
     */
    public void retrySubmit() {
        if (feedbackLocked) sendPhotosThenFinish();
        else submitOrFinish();
    }

    /**
     * Called after a tip has been paid. The award link is tappable again only if no tip amount is
     * found.
     */
    public void showAwardComplete() {
        if (this.awardView != null) {
            this.awardView.showComplete();
            awardLink.setClickableState(getTipsAmount() == 0.0D);
        }

        if (this.footerButton != null) {
            this.footerButton.setText(R.string.fragment_referral_code_checked_button);
        }

        this.hideKeyboard(this.commentEdit);
        this.displayMode = DisplayMode.AWARD_COMPLETE;
    }

    public boolean isAwardMode() {
        return this.displayMode == DisplayMode.AWARD;
    }

    /**
     * True in comment mode, in tip mode and after a tip has been paid.
     */
    public boolean isDetailMode() {
        return this.displayMode != DisplayMode.FINISH;
    }

    public void refreshAward() {
        if (this.awardView != null) {
            this.awardView.refresh();
            this.awardView.setListElementsClickable(true);
        }
    }

    public void refreshStatistics() {
        this.statisticsView.refresh();
    }

    /**
     * addedPhotos becomes the picked paths missing from filesList. Example: picked [a, b, c] and
     * filesList [a] give [b, c]. An empty filesList gives an empty addedPhotos. The list scrolls
     * to the end half a second later, after the adapter has laid out.
     */
    public void refreshPhotos(List filesList) {
        if (this.photoAdapter != null) {
            List updatedFiles = this.getFilesAdapterData();
            this.photoAdapter.setFiles(updatedFiles);
            this.addedPhotos.clear();
            this.addedPhotos.addAll(this.getMissingPhotos(filesList));
            this.photoAdapter.setAddedPhotos(this.addedPhotos);
            this.photoAdapter.notifyDataSetChanged();
            new Handler().postDelayed(() -> scrollPhotosToEnd(updatedFiles), 500L);
        }
    }

    /**
     * Attaches the rating bar listener and the footer click handler; the footer does not submit
     * until this has run.
     */
    @Override
    public void refresh() {
        this.setupRatingListener();
        this.refreshCommentTitleAndButton();
    }

    @Override
    public void showMessage(int message) {
        if (this.listener != null) {
            this.listener.showMessage(message);
        }
    }

    @Override
    public void openPaymentUrl(String cardId) {
        if ((cardId != null) && (!cardId.isEmpty())) {
            if (this.listener != null) {
                this.listener.openPaymentUrl(cardId);
            }

            return;
        }

        CardForGate card = new CardForGate("", "", "", "");
        String needFinishingId = PaymentCoordinator.getInstance().getPendingCardPhone();
        // A pending card phone is used once and then cleared, so a later request will not reuse
        // it.
        if ((needFinishingId != null) && (!needFinishingId.isEmpty())) {
            card.setCardPhone(needFinishingId);
            PaymentCoordinator.getInstance().setPendingCardPhone(null);
        }

        if (this.awardView != null) {
            this.awardView.setLoading(true);
        }

        Disposable disposable = PaymentCoordinator.getInstance().getSberDeeplink(card).subscribeOn(IoScheduler.get()).observeOn(MainScheduler.get())
                .subscribe(result -> onCardResult((CommonCard) result), fail -> onTipsError((Throwable) fail));
        disposables.add(disposable);
    }

    @Override
    public void onFileRemoved(int index) {
        List filesList = PhotoFileStorage.getInstance().getSelectedImages();
        if (index < filesList.size()) {
            PhotoFileStorage.getInstance().removeImage(index);
            List updatedFiles = PhotoFileStorage.getInstance().getOriginalImages();
            this.photoAdapter.setFiles(this.getFilesAdapterData());
            this.photoAdapter.notifyItemRemoved(index);
            this.photoAdapter.notifyItemRangeChanged(index, updatedFiles.size());
        }
    }

    public double getAwardAmount() {
        return this.awardView != null ? this.awardView.getAwardAmount() : 0.0D;
    }

    /**
     * Prefers the tip set as a requirement on the order: the first state whose id matches the tips
     * requirement and has a positive number. Failing that, it uses the tip stored by
     * OrderController for the order id. Without an order the result is 0.
     */
    public double getTipsAmount() {
        CreatedOrder order = OrderController.getInstance().getActiveOrder();

        if (order != null) {
            int groupId = order.getCrewGroupId();
            CrewType crewGroup = CrewTypeManager.getInstance().getCrewType(groupId);

            Requirement tipsRequirement = RequirementsManager.getInstance().getTipsRequirement(crewGroup);
            if (tipsRequirement != null) {
                List<RequirementState> requirements = order.getRequirements();

                if (requirements != null && !requirements.isEmpty()) {
                    for (RequirementState requirementState : requirements) {
                        if (requirementState == null) continue;

                        if (requirementState.getId() != tipsRequirement.getRequirementId()) continue;

                        if (requirementState.getNumberValue() != null && requirementState.getNumberValue() > 0.0D) {
                            return requirementState.getNumberValue();
                        }
                    }
                }
            }

            return OrderController.getInstance().getTipsAmount(order.getOrderId());
        }

        return 0.0D;
    }

    @Override
    public void onClose() {
        if (this.listener != null)
            this.listener.onClose();
    }

    @Override
    public void onFileClicked(int index) {
        List filesList = PhotoFileStorage.getInstance().getSelectedImages();
        if (index < filesList.size()) {
            String fileName = (String) filesList.get(index);
            if ((fileName != null) && (!fileName.isEmpty())) {
                File file = new File(fileName);

                if (this.listener != null) {
                    if ((file.exists()) && (file.canRead()))
                        this.listener.openPhotoPicker(fileName, false);
                }
            }
        }
    }

    /**
     * Drag-handler callback after the card closed: hides the backdrop and records the collapsed
     * state.
     */
    @Override
    public void onStatisticsCollapsed() {
        if (OrderController.getInstance().isStatisticsDraggable()) {
            this.statisticsBackground.setVisibility(View.GONE);
            this.statisticsView.setCollapsed(true);
        }
    }

    @Override
    protected void onAttachedToWindow() {
        super.onAttachedToWindow();

        // Handler for deferred initialization
        this.uiHandler = new Handler();
        this.delayedInitRunnable = this::onDelayedInit;
        uiHandler.postDelayed(delayedInitRunnable, 1000L);
    }

    @Override
    protected void onDetachedFromWindow() {
        if (this.disposables != null) {
            this.disposables.clear();
        }

        // Clean up handler callbacks
        if (delayedInitRunnable != null && uiHandler != null) {
            uiHandler.removeCallbacks(delayedInitRunnable);
            delayedInitRunnable = null;
            uiHandler = null;
        }

        super.onDetachedFromWindow();
    }

    @Override
    public void onStatisticsDragStarted() {
        if (OrderController.getInstance().isStatisticsDraggable()) {
            if (!this.statisticsView.isCollapsed())
                this.statisticsBackground.setAlpha(0.0f);
            else
                this.statisticsBackground.setAlpha(1.0f);

            this.statisticsBackground.setVisibility(View.VISIBLE);
        }
    }

    /**
     * Asks the tip view to fold its content.
     */
    public void collapseAward() {
        if (this.awardView != null) {
            this.awardView.collapse();
        }
    }

    /**
     * Turns all three footer input flags on or off together.
     */
    @Override
    public void setActionButtonEnabled(boolean enabled) {
        this.footerButton.setEnabled(enabled);
        this.footerButton.setClickable(enabled);
        this.footerButton.setFocusable(enabled);
    }

    public void setActionButtonInProgress(boolean inProgress) {
        this.footerButton.setInProgress(inProgress);
    }

    public void setAwardLinkClickable(boolean clickable) {
        this.awardLink.setClickableState(clickable);
    }

    public void setCurrentHistoryItem(OrdersHistoryItem historyItem) {
        if (this.statisticsView != null) {
            this.statisticsView.setCurrentHistoryItem(historyItem);
        }
    }

    public void setDisplayMode(DisplayMode mode) {
        this.displayMode = mode;
    }

    /**
     * The statistics card's history button is switched one second later; with no statistics view
     * the call is ignored.
     */
    public void setHistoryButtonEnabled(Boolean hasHistory) {
        if (this.statisticsView == null) {
            return;
        }

        final Boolean hasHistoryFinal = hasHistory;
        new Handler().postDelayed(() -> setHistoryEnabled(hasHistoryFinal), 1000L);
    }

    /**
     * Passes the payment options on to the statistics card.
     */
    public void setLastLoadedPaymentOptions(PaymentOptions paymentOptions) {
        this.statisticsView.setLastLoadedPaymentOptions(paymentOptions);
    }

    public void setListElementsClickable(boolean clickable) {
        if (this.awardView != null) {
            this.awardView.setListElementsClickable(clickable);
        }
    }

    /**
     * Logs the total sum first, then acts by mode. Analytics records the submit click whatever the
     * mode.
     */
    public void onSubmitClick(View view) {
        this.updateTotalSum();
        if (this.displayMode == DisplayMode.AWARD) {
            // In tip mode, the item with the wallet id goes to the host's wallet callback. Other
            // items need an id matching UUID_PATTERN: bound cards go to onTipsPaid and unbound
            // ones to onTipsPaidByCard. Any other id, or no selection, does nothing.
            AwardView.SelectedPaymentItem selectedItem = this.awardView.getSelectedPaymentItem();
            if (selectedItem != null) {
                if (selectedItem.getId().equals("google_pay")) {
                    if (this.listener != null) {
                        this.listener.onGooglePay();
                    }
                } else {
                    if (selectedItem.isBound()) {
                        if (UUID_PATTERN.matcher(selectedItem.getId()).matches()) {
                            if (this.listener != null && this.awardView != null) {
                                this.listener.onTipsPaid(this.awardView.getTipsValue(), selectedItem.getId());
                            }
                        }
                    } else {
                        if (UUID_PATTERN.matcher(selectedItem.getId()).matches()) {
                            if (this.listener != null && this.awardView != null) {
                                this.listener.onTipsPaidByCard(this.awardView.getTipsValue(), selectedItem.getId());
                            }
                        }
                    }
                }
            }
        } else if (this.displayMode != DisplayMode.FINISH) {
            // Leaving comment or completed-tip mode through the footer takes the raw box text,
            // without trimming, then returns to the rating screen.
            this.comment = this.commentEdit.getText().toString();
            this.resetToFinishMode();
        } else {
            this.submitFeedback();
        }

        AnalyticsTracker.getInstance().logSubmit();
    }

    /**
     * Clears the tip chosen in the tip view and the amount shown under the award link.
     */
    public void clearTips() {
        if (this.awardView != null) {
            this.awardView.resetTips();
        }
        if (this.awardLink != null) {
            this.awardLink.setSubtitle(null);
        }
    }

    /**
     * End actions for fade-outs. Alpha goes back to 1 once the view is hidden, so the view is not
     * left transparent if it is later made visible without a fade.
     */
    private static void hideGone(View v) {
        v.setVisibility(View.GONE);
    }

    private static void hideInvisible(View v) {
        v.setVisibility(View.INVISIBLE);
        v.setAlpha(1);
    }

    private static void hideFaded(View v) {
        v.setVisibility(View.INVISIBLE);
        v.setAlpha(1);
    }

    private void hideAndDisableEdit(View v) {
        v.setVisibility(View.INVISIBLE);
        v.setAlpha(1);
        // The comment box is disabled as well, so it cannot take focus or keyboard input while
        // hidden.
        this.commentEdit.setEnabled(false);
    }

    private void hideAndDisableToggleView(View v) {
        v.setVisibility(View.INVISIBLE);
        v.setAlpha(1);
        this.commentEdit.setEnabled(false);
    }

    /**
     * Opens the picker in add mode with no file. The analytics event is sent only if a host is
     * there to open it.
     */
    private void onAddPhotoClick(View v) {
        if (this.listener != null) {
            this.listener.openPhotoPicker(null, true);
            this.logAddPhoto();
        }
    }

    /**
     * Asks whether to keep the driver in favourites. This happens only when favourites are
     * available, the crew is currently "favourite" and the rating is below 5. Yes keeps
     * "favourite"; no falls back to "usual" unless the driver is blacklisted. The dialog cannot be
     * cancelled, so one of the two always runs.
     */
    private void showKeepInFavoritesDialog() {
        CrewInfo crewInfo = getAvailableCrew();
        String favoriteKind = crewInfo != null ? crewInfo.getFavoriteKind() : "usual";
        if (AppSettings.getInstance().isFavoriteAvailable() && favoriteKind.equals("favourite") && this.rating < 5) {
            new AlertDialogs.AlertDialogBuilder((AppCompatActivity)this.getContext())
                    .setTitle(R.string.finish_order_rating_keep_in_favorites_dialog_title)
                    .setMessage(R.string.finish_order_rating_keep_in_favorites_dialog_msg)
                    .setPositiveButton(R.string.app_yes, () -> setFavoriteAndRefresh())
                    .setNegativeButton(R.string.app_no, () -> setBlackOrUsual())
                    .setCancelable(false)
                    .show(null);
        }
    }

    /**
     * The comment box gets focus with the cursor after the last character, so the keyboard edits
     * the end of the text.
     */
    private void focusCommentEdit() {
        this.showKeyboard();
        this.commentEdit.requestFocus();
        this.commentEdit.setSelection(this.commentEdit.getText().length());
    }

    /**
     * Without an assigned crew the status starts as "usual".
     */
    private void loadFavoriteKind() {
        CrewInfo availableCrewInfo = this.getAvailableCrew();
        this.favoriteKind = availableCrewInfo != null ? availableCrewInfo.getFavoriteKind() : "usual";
    }


    /**
     * Restores a screen for an order that already has feedback, so it can only be viewed and
     * photos added. The star value is set through post so the bar receives it after layout.
     */
    private void loadExistingFeedback() {
        OrderController orderController = OrderController.getInstance();
        CreatedOrder order = orderController.getActiveOrder();
        if (order == null) return;

        Feedback feedback = order.getFeedback();
        if (feedback == null) return;

        this.feedbackLocked = true;
        this.rating = feedback.getRating();
        this.ratingBar.post(() -> setRatingFromFeedback(feedback));
        this.universalButton.setClickable(!this.feedbackLocked);
        this.universalButton.setFocusable(!this.feedbackLocked);
        this.universalButton.setEnabled(!this.feedbackLocked);

        // In requirements mode the comment is stored whole, and the picked items come back by
        // matching attribute ids.
        if (orderController.useRequirementsFeedback()) {
            this.comment = feedback.getComment();
            if (this.comment != null && !this.comment.isEmpty()) {
                this.commentLink.setTitle(this.comment);
            }

            List currentGroupRequirements = getRequirementsForRating(this.rating);
            this.markSelectedRequirements(feedback.getAttributes(), currentGroupRequirements);

            this.restorePhotos();
            return;
        }

        // Otherwise the comment is the packed text from getCommentText. Carriage returns are
        // removed first. The part before the first blank line is the comment and the rest holds
        // answer lines. Example with "\n": "Late\n\nA\nB" gives comment "Late", and the rest
        // "\nA\nB" splits into "", "A", "B"; the blank entry is skipped.
        String feedbackComment = feedback.getComment();
        if ((feedbackComment != null) && (!feedbackComment.isEmpty())) {
            feedbackComment = feedbackComment.replaceAll("\\r", "");
            String lineSeparator = System.getProperty("line.separator");
            if (lineSeparator != null) {
                int separatorIndex = feedbackComment.indexOf(lineSeparator + lineSeparator);
                if (separatorIndex != -1) {
                    String commentText = feedbackComment.substring(0, separatorIndex);
                    if (!commentText.isEmpty()) {
                        this.comment = commentText;
                        this.commentLink.setTitle(commentText);
                    }
                    String restText = feedbackComment.substring(separatorIndex + 1);
                    if (!restText.isEmpty()) {
                        String[] lines = restText.split(lineSeparator);
                        this.restoreCommentLines(lines);
                    }
                } else if (feedbackComment.indexOf(lineSeparator) != -1) {
                    String[] lines = feedbackComment.split(lineSeparator);
                    this.restoreCommentLines(lines);
                }
            }
        }

        this.restorePhotos();
    }

    private void setRatingFromFeedback(Feedback feedback) {
        this.ratingBar.setRating(feedback.getRating());
    }

    /**
     * Each non-blank line is mapped back to an answer resource and that answer is flagged. The
     * list for the restored rating is redrawn 200 ms later. Lines that match no answer are
     * ignored.
     */
    private void restoreCommentLines(String[] lines) {
        if (lines.length > 0) {
            List answers = getAnswersForRating(this.rating);
            if (answers != null) {
                for (String line : lines) {
                    if (line != null && !line.trim().isEmpty()) {
                        for (FinishOrderAnswer answer : (List<FinishOrderAnswer>) answers) {
                            if (answer.getTitle() == getChoiceMessageRes(line.trim())) {
                                answer.setSelected(true);
                            }
                        }
                    }
                }
                new Handler().postDelayed(() -> refreshChoiceItems(answers), 200L);
            }
        }
    }

    /**
     * Without a rating the comment is dropped, and the link falls back to the generic title.
     */
    private void resetCommentTitle() {
        if (!this.hasRating()) {
            this.comment = null;
        }

        if (TextUtils.isEmpty(this.comment)) {
            this.commentLink.setTitle(R.string.order_comment_title);
        } else {
            this.commentLink.setTitle(this.comment);
        }
    }

    /**
     * Called after the comment link fade triggered by the tip-aware rating listener; it clears the
     * comment when the rating is 0.
     */
    private void refreshCommentTitle() {
        if (!this.hasRating()) {
            this.comment = null;
        }

        if (TextUtils.isEmpty(this.comment)) {
            this.commentLink.setTitle(R.string.order_comment_title);
        } else {
            this.commentLink.setTitle(this.comment);
        }
    }

    /**
     * Confirm text and submit handler for the footer; this is the only place the footer's click
     * handler is set.
     */
    private void refreshCommentTitleAndButton() {
        this.footerButton.setText(R.string.fragment_referral_code_checked_button);
        this.footerButton.setClickListener(this::onSubmitClick);
    }

    /**
     * Uploads only the picked photos not yet in sentPhotos, one after another on an IO thread. The
     * state is saved after each, so a failure partway keeps the ones already done marked as sent.
     * With nothing left, the host is told the order is finished and no progress is shown.
     */
    private void sendPhotosThenFinish() {
        this.imageIndex = 0;

        List<String> updatedImagesList = getImagesListToRepeat();
        if (!updatedImagesList.isEmpty()) {
            showFeedbackSendProgress();
            savePhotoState();

            Disposable photoUploadHandle = Flowable.fromIterable(updatedImagesList).subscribeOn(IoScheduler.get())
                    .map(path -> uploadPhotoFile((String) path))
                    .doOnNext(path -> onRepeatPhotoUploaded((String) path))
                    .toList().toFlowable().observeOn(MainScheduler.get())
                    .subscribe(photos -> onFeedbackSuccess((List) photos), fail -> onFeedbackErrorNoRetry((Throwable) fail));
            this.disposables.add(photoUploadHandle);
        } else {
            if (this.listener != null)
                this.listener.onOrderFinished();
        }
    }

    private List<String> getImagesListToRepeat() {
        List selectedImages = PhotoFileStorage.getInstance().getSelectedImages();
        List<String> updatedImagesList = new ArrayList<>();
        if ((selectedImages != null) && (!selectedImages.isEmpty())) {
            for (Iterator iterator = selectedImages.iterator(); iterator.hasNext(); ) {
                String path = (String) iterator.next();

                if ((path != null) && (!path.isEmpty())) {
                    if (!this.sentPhotos.contains(path))
                        updatedImagesList.add(path);
                }
            }
        }
        return updatedImagesList;
    }

    /**
     * Runs on the IO thread. A file under the storage's size limit is decoded as is; a larger one
     * is decoded scaled. The bitmap is recycled right after encoding to free its memory before the
     * next photo.
     */
    private String uploadPhotoFile(String path) throws IOException {
        CreatedOrder order = OrderController.getInstance().getActiveOrder();
        PhotoFileStorage photoFileStorage = PhotoFileStorage.getInstance();
        double maxFileSize = photoFileStorage.getMaxFileSize();
        Bitmap bitmap;
        if (photoFileStorage.getFileSize(path) < maxFileSize) {
            bitmap = photoFileStorage.decodeBitmap(path);
        } else {
            bitmap = photoFileStorage.decodeScaledBitmap(path);
        }
        String encodedPhoto;
        if (bitmap != null) {
            encodedPhoto = PhotoFileStorage.getInstance().encodeBitmap(bitmap);
            bitmap.recycle();
        } else {
            encodedPhoto = null;
        }
        if (encodedPhoto != null && !encodedPhoto.isEmpty()) {
            // photoCounter numbers the photos of one order and increases only after a successful
            // upload. A false answer throws, which fails the whole upload stream.
            if (!OrderController.getInstance().uploadFeedbackPhoto(this.photoCounter, encodedPhoto, order != null ? order.getOrderId() : 0L)) {
                throw new IOException("feedback_photo_error");
            }
            this.photoCounter++;
        }
        // The path counts as sent even when it produced no encoding, so an unreadable file is not
        // retried forever.
        if (!this.sentPhotos.contains(path)) {
            this.sentPhotos.add(path);
        }
        return path;
    }

    /**
     * Called after each photo upload. Saving every time lets a later retry know exactly which
     * photos already reached the server.
     */
    private void savePhotoStateAlt(String filePath) {
        savePhotoState();
    }

    private void onFeedbackPhotoUploaded(String filePath) {
        savePhotoState();
    }

    private void onRepeatPhotoUploaded(String filePath) {
        savePhotoState();
    }

    /**
     * Persists the picked, sent and added paths as one JSON string held by OrderController;
     * restorePhotos reads the same format.
     */
    private void savePhotoState() {
        ArrayList selectedImages = PhotoFileStorage.getInstance().getSelectedImages();
        PhotoListKeeper listKeeper = new PhotoListKeeper(selectedImages, this.sentPhotos, this.addedPhotos);
        OrderController.getInstance().savePhotoListJson(PhotoListKeeper.toJsonString(listKeeper));
    }

    /**
     * Used only for orders with stored feedback. The picked list goes back into storage, and the
     * photo counter resumes after the sent ones: two sent photos make the next one number 3.
     * Nothing is restored if the saved picked list is empty.
     */
    private void restorePhotos() {
        String photoListString = OrderController.getInstance().getPhotoListJson();
        PhotoListKeeper listKeeper = PhotoListKeeper.fromJsonString(photoListString);
        if (!listKeeper.isEmpty()) {
            List selectedImages = listKeeper.getSelected();
            List<String> sentImages = listKeeper.getSend();
            List<String> addedImages = listKeeper.getAdded();
            if ((selectedImages != null) && (!selectedImages.isEmpty())) {
                PhotoFileStorage.getInstance().setSelectedImages(new ArrayList(selectedImages));
                if ((sentImages != null) && (!sentImages.isEmpty())) {
                    this.sentPhotos.addAll(sentImages);
                    this.photoCounter = (sentImages.size() + 1);
                    this.photoAdapter.setSentPhotos(this.sentPhotos);
                }
                this.refreshPhotos(new ArrayList());
                if ((addedImages != null) && (!addedImages.isEmpty())) {
                    this.addedPhotos.addAll(addedImages);
                    this.photoAdapter.setAddedPhotos(this.addedPhotos);
                    this.photoAdapter.notifyDataSetChanged();
                }
            }
        }
    }

    /**
     * Send path for the answers mode. It disables input and shows progress first; a locked order
     * only uploads the photos left or finishes. The rating and packed comment go first, then every
     * picked photo. Any failure lands in onChoicesFeedbackError, which offers a retry.
     */
    private void sendFeedbackChoices() {
        setButtonsEnabled(false);
        this.showFeedbackSendProgress();

        if (this.feedbackLocked) {
            if (this.hasUnsentPhotos()) {
                this.sendPhotosThenFinish();
                return;
            }

            if (this.listener != null)
                this.listener.onOrderFinished();
            return;
        }

        CrewInfo crewInfo = this.getAvailableCrew();
        if (crewInfo != null)
            crewInfo.setFavoriteKind(this.favoriteKind);

        // Status changes are logged before the request; only "black" and "favourite" have events.
        if (this.favoriteKind.equals("black")) {
            AnalyticsTracker.getInstance().logAddToBlackList();
            this.logAddDriverToBlack();
        }

        if (this.favoriteKind.equals("favourite")) {
            AnalyticsTracker.getInstance().logAddToFavorites();
            this.logAddDriverToFavorite();
        }

        logRatingChange();
        logFeedbackChange();
        logFeedbackComment();

        AnalyticsTracker.getInstance().logRating(this.rating);

        PhotoFileStorage photoFileStorage = PhotoFileStorage.getInstance();
        OrderController orderController = OrderController.getInstance();

        this.savePhotoState();

        // The send and the photo uploads form one stream. A rejected send becomes an error, so no
        // photo is uploaded without accepted feedback.
        Disposable feedbackRequest = orderController.sendRatingFeedback(this.rating, this.getCommentText())
                .flatMap(success -> uploadFeedbackPhotosRetry(photoFileStorage, (Boolean) success))
                .subscribeOn(IoScheduler.get()).observeOn(MainScheduler.get())
                .subscribe(photos -> onFeedbackSaved((List) photos), fail -> onChoicesFeedbackError((Throwable) fail));
        this.disposables.add(feedbackRequest);
    }

    /**
     * Each of these analytics events is sent only when its value is present: a rating above 0, a
     * non-empty answer list on the order, or a non-empty comment.
     */
    private void logRatingChange() {
        if (this.rating > 0) {
            AnalyticsTracker.getInstance().logEvent("on_rating_change", new Bundle());
        }
    }

    private void logFeedbackChange() {
        CreatedOrder order = OrderController.getInstance().getActiveOrder();
        if (order != null) {
            List<FinishOrderAnswer> argumentsList = order.getFinishOrderAnswers();

            if ((argumentsList != null) && (!argumentsList.isEmpty()))
                AnalyticsTracker.getInstance().logEvent("on_feedback_change", new Bundle());
        }
    }

    private void logFeedbackComment() {
        if ((this.comment != null) && (!this.comment.isEmpty())) {
            AnalyticsTracker.getInstance().logEvent("on_feedback_comment", new Bundle());
        }
    }

    /**
     * Runs as the end action of the tip view's fade-in. It brings the top bar back with the tip
     * title, clears any transfer spinner, reloads tip data and enters AWARD mode.
     */
    private void showAwardScreen() {
        this.topBar.setTitle(this.getContext().getString(R.string.award_screen_title));
        this.topBar.updateView();
        this.topBar.setVisibility(View.VISIBLE);
        this.topBar.setAlpha(1.0F);
        this.topBar.applyChanges();
        this.footerButton.setText(R.string.tips_bnt_title);

        this.hideTransferProgress();

        this.awardView.refresh();
        this.displayMode = DisplayMode.AWARD;
    }

    /**
     * Opens the tip screen only while no tip is recorded; otherwise the tap does nothing. The main
     * views fade out, comment mode closes if open, and the tip view fades in.
     */
    private void toggleAwardScreen() {
        if (this.getTipsAmount() == 0.0D) {
            int i;
            int size;
            if (statisticsView.isShown()) {
                for (i = 0, size = this.animatedViews.size(); i < size; ++i) {
                    final View view = (View)this.animatedViews.get(i);
                    view.animate().alpha(0).setDuration(200).withEndAction(() -> hideInvisible(view)).start();
                }
            }

            if (this.commentEdit.isShown()) {
                for (i = 0, size = this.toggleViews.size(); i < size; ++i) {
                    final View view = (View) this.toggleViews.get(i);
                    if (view != null) {
                        view.animate().alpha(0.0F).setDuration(200).withEndAction(() -> hideAndDisableEdit(view)).start();
                    }
                }

                this.hideKeyboard(this.commentEdit);
            }

            if (!this.awardView.isShown()) {
                this.awardView.setAlpha(0.0F);
                this.awardView.setVisibility(View.VISIBLE);
                this.awardView.animate().alpha(1.0F).setDuration(200).withEndAction(() -> showAwardScreen()).start();
                this.logTipsEnter();
                this.awardView.setListElementsClickable(true);
            }
        }
    }

    /**
     * Hides the overlay, the spinner and the tip view's own progress, each only if present.
     */
    private void hideTransferProgress() {
        if (this.transparentBackground != null) {
            this.transparentBackground.setVisibility(View.GONE);
        }

        if (this.transferProgress != null) {
            this.transferProgress.setVisibility(View.GONE);
        }

        if (this.awardView != null) {
            this.awardView.hideProgress();
        }

    }

    private static boolean onOverlayTouch(View view, MotionEvent event) {
        return true;
    }

    /**
     * Always consumes the touch; forwarding to the handle makes the whole card draggable.
     */
    private boolean onStatisticsTouch(View view, MotionEvent event) {
        if ((this.isDragEnabled()) && (event != null)) {
            this.statisticsView.getDraggableView().dispatchTouchEvent(event);
        }

        return true;
    }

    /**
     * Always consumes the touch. This listener is attached only when the card is draggable, so
     * createDragInfo does not return null here.
     */
    private boolean onDragTouch(View view, MotionEvent event) {
        if ((this.isDragEnabled()) && (event != null)) {
            this.dragHandler.handleTouch(this.createDragInfo(event));
        }

        return true;
    }

    /**
     * Action 0 is ACTION_DOWN and 1 is ACTION_UP. Stars are highlighted while pressing and fall
     * back to the grey drawable on release if no star was set. Returning false lets the bar handle
     * the touch; when feedback is locked the touch is consumed, so the rating cannot change.
     */
    private boolean onRatingTouch(View v, MotionEvent event) {
        if (!this.feedbackLocked) {
            if (event.getAction() == 0) {
                this.setRatingBarSelected();
            } else if (event.getAction() == 1)
                if (this.ratingBar.getRating() == 0.0F)
                    this.setRatingBarUnselected();
                else
                    this.setRatingBarSelected();
        } else {
            return true;
        }

        return false;
    }

    /**
     * With nothing to send, the host is told the order is finished. If there is no host, the
     * method goes on as if there were something to send.
     */
    private void submitFeedback() {
        this.logOrderFinish();
        if (!this.canSubmitFeedback()) {
            if (this.listener != null) {
                this.listener.onOrderFinished();
                return;
            }
        }

        // A low rating without a comment, where the order controller demands one, makes the host
        // show its dialog first. Afterwards clickFooter opens comment mode in place of sending.
        if (this.shouldShowAwardPrompt()) {
            if (this.listener != null) {
                this.listener.runAfterDialog(() -> clickFooter());
            }
        } else {
            this.submitOrFinish();
        }
    }


    /**
     * The order controller picks the feedback form: requirement items or answer chips.
     */
    private void submitOrFinish() {
        if (OrderController.getInstance().useRequirementsFeedback()) {
            this.sendFeedbackRequirements();
            return;
        }

        this.sendFeedbackChoices();
    }

    /**
     * Send path for the requirements mode; the locked case is handled as in the answers path.
     * sentPhotos is cleared before saving, so every picked photo is uploaded again after the
     * feedback request, or after the skipped request when the order already has feedback.
     */
    private void sendFeedbackRequirements() {
        setButtonsEnabled(false);
        showFeedbackSendProgress();

        if (feedbackLocked) {
            if (hasUnsentPhotos()) {
                sendPhotosThenFinish();
                return;
            } else {
                if (listener != null) listener.onOrderFinished();
                return;
            }
        }

        CrewInfo crewInfo = getAvailableCrew();
        if (crewInfo != null) crewInfo.setFavoriteKind(favoriteKind);
        if (favoriteKind.equals("black")) {
            AnalyticsTracker.getInstance().logAddToBlackList();
            logAddDriverToBlack();
        }
        if (favoriteKind.equals("favourite")) {
            AnalyticsTracker.getInstance().logAddToFavorites();
            logAddDriverToFavorite();
        }

        logRatingChange();
        logFeedbackChange();
        logFeedbackComment();
        AnalyticsTracker.getInstance().logRating(rating);

        PhotoFileStorage photoFileStorage = PhotoFileStorage.getInstance();
        sentPhotos.clear();
        savePhotoState();

        Disposable feedbackRequest = getFeedbackRequest()
                .flatMap(obj -> uploadFeedbackPhotos(photoFileStorage, (Boolean) obj))
                .subscribeOn(IoScheduler.get()).observeOn(MainScheduler.get())
                .subscribe(photos -> onFeedbackSent((List) photos), fail -> onFeedbackError((Throwable) fail));

        disposables.add(feedbackRequest);
    }

    /**
     * Runs inside the flatMap on the IO thread. Once the server accepts the feedback, the view is
     * locked, so a retry after a failed photo sends only photos. A false answer becomes an error
     * carrying "feedback_error".
     */
    private Flowable uploadFeedbackPhotosRetry(PhotoFileStorage photoFileStorage, Boolean success) {
        if (success) {
            this.feedbackLocked = true;
            return Flowable.fromIterable(photoFileStorage.getSelectedImages()).subscribeOn(IoScheduler.get())
                    .map(path -> uploadPhotoFile((String) path))
                    .doOnNext(path -> savePhotoStateAlt((String) path)).toList().toFlowable();
        }

        return Flowable.error(new Exception("feedback_error"));
    }

    /**
     * An answer is shown as selected if the controller's stored answers contain it or if its own
     * flag is set, for example after restoreCommentLines. A null list gives null.
     */
    private List toChoiceItems(List answers) {
        if (answers != null) {
            List selectedAnswers = OrderController.getInstance().getFinishOrderAnswers(false);
            List choiceItems = new ArrayList();

            for (Object element : answers) {
                FinishOrderAnswer answer = (FinishOrderAnswer) element;
                if (answer == null) continue;

                FinishOrderChoiceAdapter.ChoiceItem choiceItem =
                        new FinishOrderChoiceAdapter.ChoiceItem(
                                getChoiceIconRes(answer.getTitle()),
                                answer.getTitle());
                choiceItem.setSelected(selectedAnswers != null && selectedAnswers.contains(answer) || answer.isSelected());
                choiceItems.add(choiceItem);
            }

            return choiceItems;
        }

        return null;
    }

    /**
     * Same gate as uploadFeedbackPhotosRetry, but each uploaded path is saved through
     * onFeedbackPhotoUploaded.
     */
    private Flowable uploadFeedbackPhotos(PhotoFileStorage photoFileStorage, Boolean success) {
        if (success) {
            this.feedbackLocked = true;
            return Flowable.fromIterable(photoFileStorage.getSelectedImages()).subscribeOn(IoScheduler.get())
                    .map(path -> uploadPhotoFile((String) path))
                    .doOnNext(path -> onFeedbackPhotoUploaded((String) path)).toList().toFlowable();
        }

        return Flowable.error(new Exception("feedback_error"));
    }

    /**
     * Items take their icon from Requirement.getImageForFeedback and their selection from the
     * requirement's own flag. A null list gives null.
     */
    private List toRequirementItems(List requirements) {
        if (requirements != null) {
            List requirementItems = new ArrayList();

            for (Object element : requirements) {
                Requirement requirement = (Requirement) element;
                if (requirement == null) continue;

                FinishOrderChoiceAdapter.ChoiceItem requirementItem =
                        new FinishOrderChoiceAdapter.ChoiceItem(
                                Requirement.getImageForFeedback(requirement),
                                requirement.getName());
                requirementItem.setSelected(requirement.isSelectedFeedback());
                requirementItems.add(requirementItem);
            }

            return requirementItems;
        }

        return null;
    }

    /**
     * Compares the crew's stored status with the local choice. It is true for favourite to usual,
     * usual to favourite, or any local "black". Example: crew "favourite", local "usual" gives
     * true. It is always false when favourites are unavailable.
     */
    private boolean isFavoriteChanged() {
        if (AppSettings.getInstance().isFavoriteAvailable()) {
            boolean changed = false;
            CrewInfo crewInfo = getAvailableCrew();
            String favoriteKind = crewInfo != null ? crewInfo.getFavoriteKind() : "usual";
            changed = favoriteKind.equals("favourite") && this.favoriteKind.equals("usual");
            changed |= (favoriteKind.equals("usual") && this.favoriteKind.equals("favourite")) || this.favoriteKind.equals("black");
            return changed;
        }
        return false;
    }


    /**
     * Looks only at the requirement list the controller holds for this screen, which
     * onRatingChanged and setupChoices keep up to date.
     */
    private boolean hasSelectedRequirement() {
        OrderController orderController = OrderController.getInstance();
        List requirements = orderController.getFinishOrderAnswersAttrs(false);

        if ((requirements != null) && (!requirements.isEmpty())) {
            for (Requirement req : (List<Requirement>) requirements) {
                if (req == null) continue;

                if (req.isSelectedFeedback())
                    return true;
            }
        }

        return false;
    }

    /**
     * True when any non-null picked path is missing from sentPhotos; an empty or null selection
     * gives false.
     */
    private boolean hasUnsentPhotos() {
        List selectedImages = PhotoFileStorage.getInstance().getSelectedImages();
        if ((selectedImages != null) && (!selectedImages.isEmpty())) {
            for (String path : (List<String>) selectedImages) {
                if (path != null && !this.sentPhotos.contains(path)) {
                    return true;
                }
            }
        }
        return false;
    }

    /**
     * Feedback counts as empty only when all four are missing: no rating, no comment, no status
     * change and no chosen item. Example: no stars but a comment "ok" still submits.
     */
    private boolean canSubmitFeedback() {
        if (this.rating <= 0) {
            if ((this.comment == null) || (this.comment.isEmpty())) {
                if (!isFavoriteChanged() && !hasSelectedRequirement())
                    return false;
            }
        }
        return true;
    }

    /**
     * Shows the recorded tip, formatted with the payment sum template, under the award link, or no
     * subtitle for 0.
     */
    private void updateTipsSubtitle() {
        double amount = getTipsAmount();
        if (awardView != null) {
            if (amount > 0.0D) {
                String template = PaymentCoordinator.getInstance().getSumFormat();
                awardLink.setSubtitle(String.format(template, amount));
            } else {
                awardLink.setSubtitle(null);
            }
        }
    }

    private void clickFooter() {
        // Clicks the comment link, which opens comment mode unless feedback is locked.
        this.commentLink.getClickable().performClick();
    }

    /**
     * Ratings 1 to 3 count as low; 0 means unrated and never triggers the prompt.
     */
    private boolean shouldShowAwardPrompt() {
        return (this.rating <= 3) && (this.rating > 0) && (OrderController.getInstance().isCommentRequiredForLowRating()) && (TextUtils.isEmpty(this.comment));
    }

    public void refreshStatisticsView() {
        this.statisticsView.refresh();
    }

    private boolean hasRating() {
        return this.rating != 0;
    }

    private boolean isDragEnabled() {
        return true;
    }

    /**
     * A locked order keeps its comment read-only; otherwise the box is filled with the current
     * comment before it is shown.
     */
    private void onCommentLinkClick(View v) {
        if (!this.feedbackLocked) {
            this.commentEdit.setText(this.comment);
            showCommentMode();
        }
    }

    private void onAwardLinkClick(View v) {
        this.toggleAwardScreen();
    }

    private void onTopBarClick(View v) {
        this.resetToFinishMode();
    }

    private void onRatingBarChanged(RatingBar bar, float value, boolean fromUser) {
        // The bar may report half stars; the value is rounded up to a whole star, so 3.5 is stored
        // as 4.
        bar.setRating((float) Math.ceil(value));
        this.rating = (int) bar.getRating();
        this.ratingCommentView.setText(R.string.drivers_rating_positive_text);
        this.onRatingChanged((int) value);
        // Only a favourite driver rated under 5 triggers the keep-in-favourites dialog, and only
        // once.
        if (!this.favoriteHintShown && this.favoriteKind.equals("favourite") && value < 5.0F) {
            this.favoriteHintShown = true;
            this.showKeepInFavoritesDialog();
        }
        // The comment link fades in once a rating exists; its title is reset when the fade ends.
        // The fade list is then rebuilt so it includes or drops the link.
        LinkAnimations.animateVisibility(this.commentLink, this.hasRating(), () -> resetCommentTitle());
        this.updateAnimatedViews();
    }

    /**
     * Used when favourites or the blacklist are enabled. The hint text depends on the whole stars:
     * 5 adds a favourites line for a favourite driver, 4 is positive, and anything lower,
     * including 0, gets the negative text.
     */
    private void onAwardRatingBarChanged(RatingBar bar, float value, boolean fromUser) {
        this.ratingChanged = true;
        bar.setRating((float) Math.ceil(value));
        this.rating = (int) bar.getRating();
        int newRating = (int) value;
        if (newRating == 5) {
            String positiveText = getResources().getString(R.string.drivers_rating_positive_text);
            String text = AppSettings.getInstance().isFavoriteAvailable() && this.favoriteKind.equals("favourite")
                    ? positiveText + "\n" + getResources().getString(R.string.add_driver_to_favorites_text) : positiveText;
            this.ratingCommentView.setText(text);
        } else if (newRating == 4) {
            this.ratingCommentView.setText(R.string.drivers_rating_positive_text);
        } else if (newRating < 4) {
            this.ratingCommentView.setText(getResources().getString(R.string.negative_feedback_text));
        }
        this.onRatingChanged(newRating);
        if (!this.favoriteHintShown && this.favoriteKind.equals("favourite") && value < 5.0F) {
            this.favoriteHintShown = true;
            this.showKeepInFavoritesDialog();
        }
        LinkAnimations.animateVisibility(this.commentLink, this.hasRating(), () -> refreshCommentTitle());
        this.updateAnimatedViews();
    }

    /**
     * ViewPropertyAnimator starts by itself on the next frame, so these animations run without
     * start(). Hiding sets GONE only after the shrink, so the button stays visible while it scales
     * down.
     */
    private void animateButtonVisibility(View view, boolean visible) {
        if (visible) {
            view.setVisibility(View.VISIBLE);
            view.animate().scaleX(1.0F).scaleY(1.0F).setDuration(250L);
        } else {
            view.animate().scaleX(0.0F).scaleY(0.0F).setDuration(250L).withEndAction(() -> hideGone(view));
        }
    }

    /**
     * Finds how far the choice row spills past the screen. It tries 1 to 8 items of fixed width
     * plus two margins and stops at the first count that overflows by more than half an item.
     * Example: screen 1080, item 300, margin 20: three items leave 140 spare; four overflow by
     * 160, over 150, so the loop stops there.
     */
    private void scrollChoiceList() {
        int viewWidth = 0;
        int itemWidth = (int)this.getResources().getDimension(R.dimen.answer_item_width);
        int itemMargin = (int)this.getResources().getDimension(R.dimen.small_margin);
        int screenWidth = ScreenUtils.getScreenWidth();
        int listWidth = 0;
        int i = 1;

        for (int maxItems = 8; i <= maxItems; ++i) {
            listWidth = itemWidth * i + itemMargin * 2;
            viewWidth = screenWidth - listWidth;
            if ((viewWidth < 0) && (Math.abs(viewWidth) > 0.5D * itemWidth)) {
                break;
            }
        }

        int scrollToDelta;
        // The scroll is the overflow capped at half an item, 150 in the example, posted 100 ms
        // later so the list has its items. No overflow means no scroll.
        if (viewWidth < 0) {
            // if the list is wider than the screen, scroll it by
            // the overflow, but cap it at half an item
            scrollToDelta = Math.abs(viewWidth) > 0.5D * itemWidth ? (int)(0.5D * itemWidth) : Math.abs(viewWidth);

            new Handler().postDelayed(() -> scrollChoiceTo(scrollToDelta), 100L);
        }
    }

    /**
     * Horizontal smooth scroll of the choice row by the given pixels.
     */
    private void scrollChoiceTo(int toDelta) {
        this.choiceRecycler.smoothScrollBy(toDelta, 0);
    }

    /**
     * Ignored once feedback is locked. In requirements mode the position indexes the controller's
     * requirement list, whose order is the adapter's. The requirement's flag flips and the change
     * goes back to the controller.
     */
    private void onChoiceClicked(OrderController orderController, int choiceId) {
        if (!feedbackLocked) {
            if (orderController.useRequirementsFeedback()) {
                List answers = orderController.getFinishOrderAnswersAttrs(false);

                if ((answers != null) && (answers.size() > choiceId)) {
                    Requirement requirement = (Requirement) answers.get(choiceId);
                    if (requirement != null) {
                        requirement.setSelectedFeedback(!requirement.isSelectedFeedback());
                        orderController.updateFeedbackRequirement(requirement, false);
                        choiceAdapter.setItems(toRequirementItems(answers));
                        choiceAdapter.notifyDataSetChanged();
                        return;
                    }
                }
            } else {
                // In answers mode the tapped item's title becomes a new answer. It is added to or
                // removed from the controller's stored answers, and the list is rebuilt from the
                // answers for the current rating.
                List itemsList = choiceAdapter.getItems();
                if ((itemsList == null) || (itemsList.size() < choiceId)) {
                    return;
                }

                FinishOrderChoiceAdapter.ChoiceItem item = (FinishOrderChoiceAdapter.ChoiceItem) itemsList.get(choiceId);
                FinishOrderAnswer answer = new FinishOrderAnswer(item.getTitle());
                if (orderController.hasFinishOrderAnswer(answer, false)) {
                    answer.setSelected(false);
                    orderController.removeFinishOrderAnswer(answer, false);
                } else {
                    answer.setSelected(true);
                    orderController.addFinishOrderAnswer(answer, false);
                }
                choiceAdapter.setItems(toChoiceItems(getAnswersForRating(currentRating)));
                choiceAdapter.notifyDataSetChanged();
            }
        }
    }

    /**
     * 0 to 2 use the bad answers, 3 the neutral ones and 4 to 5 the good ones; any other value,
     * such as the initial -1, gives null.
     */
    private List getAnswersForRating( int rating) {
        List answers = null;
        switch (rating) {
            case 0:
            case 1:
            case 2:
                answers = OrderController.getInstance().getBadAnswers();
                break;
            case 3:
                answers = OrderController.getInstance().getNeutralAnswers();
                break;
            case 4:
            case 5:
                answers = OrderController.getInstance().getGoodAnswers();
        }

        return answers;
    }

    /**
     * Adapts the whole screen to a new whole-star rating. The tag on the universal button records
     * the rating for onUniversalButtonClick.
     */
    private void onRatingChanged(int rating) {
        int previousRating = this.previousRating;
        this.currentRating = rating;
        OrderController orderController = OrderController.getInstance();
        if ((AppSettings.getInstance().isFavoriteAvailable()) || AppSettings.getInstance().isBlackListEnabled()) {
            this.universalButton.setTag(Integer.valueOf(rating));
        }

        switch (rating) {
            case 0:
                this.setRatingBarUnselected();

                // Stored answers are kept only when the rating group stays the same. A 0 clears
                // them unless the rating was already 0.
                if (previousRating != 0)
                    orderController.clearFinishOrderAnswers(false);

                this.choicesPending = true;
                this.choiceRecycler.scrollToPosition(0);

                // For 0 the list stays visible only in requirements mode with requirements for 0;
                // otherwise it fades out and becomes INVISIBLE, keeping its space.
                if ((!getRequirementsForRating(0).isEmpty()) && (orderController.useRequirementsFeedback())) {
                    if (this.choiceRecycler.getVisibility() != View.VISIBLE) {
                        this.choiceRecycler.setAlpha(0.0F);
                        this.choiceRecycler.setVisibility(View.VISIBLE);
                        this.choiceRecycler.animate().alpha(1.0F).setDuration(200L).start();
                    }
                }
                else {
                    if (this.choiceRecycler.getVisibility() != View.INVISIBLE) {
                        this.choiceRecycler.setVisibility(View.VISIBLE);
                        this.choiceRecycler.animate().alpha(0.0F).setDuration(200L).withEndAction(() -> hideChoiceRecycler()).start();
                    }
                }

                if ((AppSettings.getInstance().isFavoriteAvailable()) || AppSettings.getInstance().isBlackListEnabled())
                    animateButtonVisibility(this.universalButton, false);

                // Without any requirements for 0 the picked photos are discarded as well, and
                // photo controls then stay only if photos are still picked.
                if (getRequirementsForRating(0).isEmpty()) {
                    this.hidePhotoControls();
                    PhotoFileStorage.getInstance().clear();
                }

                if ((PhotoFileStorage.getInstance().getSelectedImages() != null) && (!PhotoFileStorage.getInstance().getSelectedImages().isEmpty()))
                    this.showPhotoControls();
                else {
                    this.hidePhotoControls();
                }
                break;
            case 1:
            case 2:
                this.setRatingBarSelected();

                // Ratings 1 and 2 share the bad answers, so moving between them keeps picks;
                // coming from 3, 4 or 5 clears them. The universal button becomes the blacklist
                // button when the blacklist is enabled.
                if (previousRating > 2)
                    orderController.clearFinishOrderAnswers(false);

                this.choicesPending = true;
                this.choiceRecycler.scrollToPosition(0);

                if (this.choiceRecycler.getVisibility() != View.VISIBLE) {
                    this.choiceRecycler.setAlpha(0.0F);
                    this.choiceRecycler.setVisibility(View.VISIBLE);
                    this.choiceRecycler.animate().alpha(1.0F).setDuration(200L).start();
                }

                if (AppSettings.getInstance().isBlackListEnabled()) {
                    this.updateBlackButton();
                    this.animateButtonVisibility(this.universalButton, true);
                } else {
                    this.animateButtonVisibility(this.universalButton, false);
                }

                this.showPhotoControls();
                break;
            case 3:
                this.setRatingBarSelected();

                // 3 is a group of its own. The row also gets the partial scroll from
                // scrollChoiceList, hinting that it scrolls.
                if (previousRating != 3)
                    orderController.clearFinishOrderAnswers(false);

                this.choicesPending = true;
                this.choiceRecycler.scrollToPosition(0);
                if (this.choiceRecycler.getVisibility() != View.VISIBLE) {
                    this.choiceRecycler.setAlpha(0.0f);
                    this.choiceRecycler.setVisibility(View.VISIBLE);
                    this.choiceRecycler.animate().alpha(1.0F).setDuration(200L).start();
                }

                if ((AppSettings.getInstance().isFavoriteAvailable()) || AppSettings.getInstance().isBlackListEnabled()) {
                    this.animateButtonVisibility(this.universalButton, false);
                }

                this.scrollChoiceList();

                this.showPhotoControls();
                break;
            case 4:
            case 5:
                this.setRatingBarSelected();

                // 4 and 5 share the good answers. Coming from any lower value, including the
                // initial -1, clears them. The universal button becomes the favourites button when
                // favourites are available.
                if (previousRating < 4) {
                    orderController.clearFinishOrderAnswers(false);
                }
                this.choicesPending = true;
                this.choiceRecycler.scrollToPosition(0);

                if (this.choiceRecycler.getVisibility() != View.VISIBLE) {
                    this.choiceRecycler.setAlpha(0.0F);
                    this.choiceRecycler.setVisibility(View.VISIBLE);
                    this.choiceRecycler.animate().alpha(1.0F).setDuration(200L).start();
                }

                if (AppSettings.getInstance().isFavoriteAvailable()) {
                    this.updateFavoriteButton();
                    this.animateButtonVisibility(this.universalButton, true);
                } else {
                    this.animateButtonVisibility(this.universalButton, false);
                }

                this.showPhotoControls();
        }

        // In requirements mode the list shown is also stored as the controller's current list, so
        // onChoiceClicked positions index the same items.
        if (OrderController.getInstance().useRequirementsFeedback()) {
            List answers = getRequirementsForRating(rating);
            choiceAdapter.setItems(toRequirementItems(answers));
            orderController.setFinishOrderAnswersAttrs(answers, false);
        } else {
            choiceAdapter.setItems(toChoiceItems(getAnswersForRating(rating)));
        }

        this.previousRating = this.currentRating;
        choiceAdapter.setNeutralMode(rating != 3 ? false : true);
        choiceAdapter.notifyDataSetChanged();
    }

    /**
     * Fades out the main views and fades in the top bar and edit box, which starts from
     * transparent. Focus and keyboard follow after 500 ms, once the fade is over.
     */
    private void showCommentMode() {
        int i;
        int size;
        if (statisticsView.isShown()) {
            for (i = 0, size = animatedViews.size(); i < size; ++i) {
                final View view = (View) animatedViews.get(i);
                view.animate().alpha(0).setDuration(200).withEndAction(() -> hideFaded(view)).start();
            }
        }

        if (!commentEdit.isShown()) {
            for (i = 0, size = toggleViews.size(); i < size; ++i) {
                final View view = (View) toggleViews.get(i);
                view.setAlpha(0.0F);
                view.setVisibility(View.VISIBLE);
                view.animate().alpha(1.0F).setDuration(200).start();
            }

        }

        this.footerButton.setText(R.string.fragment_referral_code_checked_button);
        this.commentEdit.setEnabled(true);
        this.topBar.setTitle(this.getContext().getString(R.string.order_comment_title));
        this.topBar.updateView();
        this.topBar.applyChanges();
        (new Handler()).postDelayed(() -> focusCommentEdit(), 500L);
        this.displayMode = DisplayMode.COMMENT;
    }

    /**
     * Enables or disables the statistics card's history button.
     */
    private void setHistoryEnabled(Boolean hasHistory) {
        this.statisticsView.setHistoryButtonEnabled(hasHistory);
    }

    /**
     * The tiled progress drawable sets the star colours: one set for a chosen rating, another for
     * none.
     */
    private void setRatingBarSelected() {
        this.ratingBar.setProgressDrawableTiled(ContextCompat.getDrawable(this.getContext(), R.drawable.selected_rating_bar));
    }

    private void setRatingBarUnselected() {
        this.ratingBar.setProgressDrawableTiled(ContextCompat.getDrawable(this.getContext(), R.drawable.unselected_rating_bar));
    }

    /**
     * Builds the choice row for the initial rating, normally 0 at this point. In requirements mode
     * the list is hidden when empty, and the list is handed to the controller after half a second.
     */
    private void setupChoices() {
        this.choiceAdapter = new FinishOrderChoiceAdapter(this.getContext());
        final OrderController orderController = OrderController.getInstance();
        boolean hideChoice = true;
        if (orderController.useRequirementsFeedback()) {
            final List requirements = getRequirementsForRating(this.rating);
            hideChoice = requirements.isEmpty();
            new Handler().postDelayed(() -> FinishOrderCompletionView.uploadPhotoList(orderController, requirements), 500L);
            choiceAdapter.setItems(toRequirementItems(requirements));
        } else {
            choiceAdapter.setItems(toChoiceItems(orderController.getNeutralAnswers()));
        }

        this.choiceRecycler.setAdapter(this.choiceAdapter);
        LinearLayoutManager layoutManager = new LinearLayoutManager(this.getContext(), LinearLayoutManager.HORIZONTAL, false);
        this.choiceRecycler.setLayoutManager(layoutManager);

        // INVISIBLE, so the list keeps its place in the layout. In answer mode it always
        // starts hidden until a rating is picked.
        this.choiceRecycler.setVisibility(hideChoice ? View.INVISIBLE : View.VISIBLE);
        this.choiceAdapter.setListener(choiceId -> FinishOrderCompletionView.this.onChoiceClicked(orderController, choiceId));
        // Scroll state 1 is dragging. Until the first rating change sets choicesPending, drags are
        // captured here and the row does not scroll.
        this.choiceRecycler.addOnItemTouchListener(new RecyclerView.SimpleOnItemTouchListener() {
            @Override
            public boolean onInterceptTouchEvent(RecyclerView rv, MotionEvent e) {
                if (rv.getScrollState() == 1) {
                    return !FinishOrderCompletionView.this.choicesPending;
                } else {
                    return false;
                }
            }
        });
    }

    /**
     * Stores the given requirements as the controller's current feedback list.
     */
    private static void uploadPhotoList(OrderController orderController, List answers) {
        orderController.setFinishOrderAnswersAttrs(answers, false);
    }

    /**
     * Returns picked paths that are not in the given list, skipping empty ones. Either list empty
     * or null gives an empty result.
     */
    private List getMissingPhotos(List addedImages) {
        List missingPhotos = new ArrayList();
        List selectedImages = PhotoFileStorage.getInstance().getSelectedImages();
        if ((addedImages == null) || (addedImages.isEmpty())) {
            return missingPhotos;
        }

        if ((selectedImages == null) || (selectedImages.isEmpty())) {
            return missingPhotos;
        }

        int i = 0;
        for (int size = selectedImages.size(); i < size; i++) {
            String photo = (String) selectedImages.get(i);
            if ((photo == null) || (photo.isEmpty())) continue;

            if (!addedImages.contains(photo)) {
                missingPhotos.add(photo);
            }
        }

        return missingPhotos;
    }

    /**
     * setCompoundDrawables uses the bounds already set on the drawable, so they are set here.
     * Width is one medium margin, the top is offset by a small margin, and the bottom is 1.3 times
     * the width. Example: width 40 and small margin 8 give bounds 0, 8, 40, 52.
     */
    private Drawable scaleIconBounds(Drawable icon) {
        if (icon  != null) {
            final double scaleRatio = 1.3;
            int iconSize = (int) getResources().getDimension(R.dimen.extra_medium_margin);
            icon.setBounds(0, (int) getResources().getDimension(R.dimen.small_margin), iconSize, (int) (iconSize*scaleRatio));
            return icon;
        } else {
            return null;
        }
    }

    /**
     * Ratings below 3 show the blacklist button, 4 and above the favourites button; 3 leaves the
     * button alone.
     */
    private void updateFavoriteIcon() {
        if (this.rating < 3) {
            this.updateBlackButton();
        } else if (this.rating >= 4) {
            this.updateFavoriteButton();
        }
    }

    /**
     * "Yes" in the keep-in-favourites dialog: the driver stays favourite and the crew is updated
     * at once.
     */
    private void setFavoriteAndRefresh() {
        this.favoriteKind = "favourite";
        this.updateFavoriteIcon();
        this.updateCrewFavoriteKind();
    }

    /**
     * Same choice from the universal button's dialog; the crew is updated only at submit.
     */
    private void setFavoriteAndUpdate() {
        this.favoriteKind = "favourite";
        this.updateFavoriteIcon();
    }

    /**
     * Flips between "black" and "usual" and writes the result to the crew immediately.
     */
    private void toggleBlack() {
        if (!this.favoriteKind.equals("black")) {
            this.favoriteKind = "black";
        } else {
            this.favoriteKind = "usual";
        }

        this.updateCrewFavoriteKind();
        this.updateBlackButton();
    }

    /**
     * Flips between "favourite" and "usual" without touching the crew; the submit copies
     * favoriteKind onto it.
     */
    private void toggleFavorite() {
        if (!this.favoriteKind.equals("favourite")) {
            this.favoriteKind = "favourite";
        } else {
            this.favoriteKind = "usual";
        }

        this.updateFavoriteButton();
    }

    private void setUsualAndRefresh() {
        this.favoriteKind = "usual";
        this.updateFavoriteIcon();
        this.updateCrewFavoriteKind();
    }

    /**
     * "No" in the keep-in-favourites dialog: a blacklisted driver stays blacklisted, anything else
     * becomes "usual".
     */
    private void setBlackOrUsual() {
        if (!"black".equals(this.favoriteKind)) {
            this.favoriteKind = "usual";
        }

        this.updateFavoriteIcon();
        this.updateCrewFavoriteKind();
    }

    /**
     * The dialog needs an AppCompatActivity; in any other context the tap does nothing. "No" and
     * cancel leave the status unchanged.
     */
    private void showAddDriverToBlackDialog() {
        Context context = this.getContext();
        if (context instanceof AppCompatActivity) {
            (new AlertDialogs.AlertDialogBuilder((AppCompatActivity)context))
                    .setTitle(R.string.dialog_alert_title)
                    .setMessage(R.string.add_driver_to_black_dialog_message)
                    .setPositiveButton(R.string.app_yes, () -> toggleBlack())
                    .setNegativeButton(R.string.app_no, null)
                    .setCancelable(true)
                    .show(AlertDialogs.AlertDialogBuilder.defaultStyle());
        }
    }

    private void showAddDriverToWhiteDialog() {
        Context context = this.getContext();
        if (context instanceof AppCompatActivity) {
            (new AlertDialogs.AlertDialogBuilder((AppCompatActivity)context))
                    .setTitle(R.string.dialog_alert_title)
                    .setMessage(R.string.add_driver_to_white_dialog_message)
                    .setPositiveButton(R.string.app_yes, () -> toggleFavorite())
                    .setNegativeButton(R.string.app_no, null)
                    .setCancelable(true)
                    .show(AlertDialogs.AlertDialogBuilder.defaultStyle());
        }
    }

    private void logOrderFinish() {
        AnalyticsTracker.getInstance().logEvent("on_order_finish_finish", new Bundle());
    }

    /**
     * Ignored once feedback is locked. The tag is the rating stored by onRatingChanged. 1 or 2
     * asks before blacklisting and removes an existing blacklist entry directly. 4 or 5 asks to
     * add a favourite, or asks whether to keep one. 0 and 3 do nothing.
     */
    private void onUniversalButtonClick(View button) {
        if (!this.feedbackLocked) {
            Object tag = button.getTag();
            if (tag != null) {
                try {
                    int ratingValue = Integer.parseInt(tag.toString());
                    if (ratingValue != 1 && ratingValue != 2) {
                        if (ratingValue == 4 || ratingValue == 5) {
                            if (!this.favoriteKind.equals("favourite")) {
                                this.showAddDriverToWhiteDialog();
                            } else {
                                new AlertDialogs.AlertDialogBuilder((AppCompatActivity) this.getContext())
                                        .setTitle(R.string.finish_order_rating_keep_in_favorites_dialog_title)
                                        .setMessage(R.string.finish_order_rating_keep_in_favorites_dialog_msg)
                                        .setPositiveButton(R.string.app_yes, () -> setFavoriteAndUpdate())
                                        .setNegativeButton(R.string.app_no, () -> setUsualAndRefresh())
                                        .setCancelable(false)
                                        .show(null);
                            }
                        }
                    } else if (!this.favoriteKind.equals("black")) {
                        this.showAddDriverToBlackDialog();
                    } else {
                        this.toggleBlack();
                    }
                } catch (NumberFormatException e) {
                    ErrorReporter.getInstance().report(e);
                }
            }
        }
    }

    /**
     * The blacklisted state uses the accent colour and the "done" icon and text; otherwise the
     * plain icon and title colour.
     */
    private void updateBlackButton() {
        if (this.favoriteKind.equals("black")) {
            Drawable scaledIcon;
            this.universalButton.setText(R.string.finish_order_add_crew_button_negative_done_text);
            this.universalButton.setTextColor(ContextCompat.getColor(this.getContext(), R.color.accent));
            Drawable icon = BitmapUtils.getDrawable(getContext(), R.drawable.ic_black_list_done);
            if (icon != null) {
                scaledIcon = this.scaleIconBounds(icon);
                this.universalButton.setCompoundDrawables(null, scaledIcon, null, null);
            }
        } else {
            Drawable icon = BitmapUtils.getDrawable(getContext(), R.drawable.ic_black_list);
            if (icon != null) {
                Drawable scaledIcon = this.scaleIconBounds(icon);
                this.universalButton.setCompoundDrawables(null, scaledIcon, null, null);
            }
            this.universalButton.setText(R.string.finish_order_add_crew_button_negative_text);
            this.universalButton.setTextColor(ContextCompat.getColor(this.getContext(), R.color.toolbar_title_text_color));
        }
    }

    /**
     * The favourite state uses a heart icon tinted in the favourites colour together with the
     * accent colour.
     */
    private void updateFavoriteButton() {
        if (this.favoriteKind.equals("favourite")) {
            Drawable scaledIcon;
            this.universalButton.setText(R.string.finish_order_add_crew_button_positive_done_text);
            this.universalButton.setTextColor(ContextCompat.getColor(this.getContext(), R.color.accent));
            Drawable icon = BitmapUtils.getDrawableWithColor(this.getContext(), R.drawable.ic_favorite_list_done, R.color.favorite_heart_color);
            if (icon != null) {
                scaledIcon = this.scaleIconBounds(icon);
                this.universalButton.setCompoundDrawables(null, scaledIcon, null, null);
            }
        } else {
            Drawable icon = BitmapUtils.getDrawable(this.getContext(), R.drawable.ic_favorite_list);
            if (icon != null) {
                Drawable scaledIcon = this.scaleIconBounds(icon);
                this.universalButton.setCompoundDrawables(null, scaledIcon, null, null);
            }
            this.universalButton.setTextColor(ContextCompat.getColor(this.getContext(), R.color.toolbar_title_text_color));
            this.universalButton.setText(R.string.finish_order_add_crew_button_positive_text);
        }
    }

    /**
     * Snapshot for one touch: the handle's top, the min and max heights, the views to move, and
     * the start position. TOP_POSITION when expanded, BOTTOM_POSITION when collapsed. Returns null
     * when the card is not draggable.
     */
    private DraggableTouchHandler.DragInfo createDragInfo(MotionEvent event) {
        if (OrderController.getInstance().isStatisticsDraggable()) {
            NewOrderStatisticsView statisticsView = this.statisticsView;
            if (statisticsView != null) {
                return new DraggableTouchHandler.DragInfo(event, statisticsView.getDraggableTop(), this.statisticsView.getMinSize(),
                        this.statisticsView.getMaxSize(), this.statisticsView.getDetailView(), this.statisticsView.getDraggableView(),
                        this.statisticsBackground,
                        !this.statisticsView.isCollapsed() ? DraggableTouchHandler.Position.TOP_POSITION : DraggableTouchHandler.Position.BOTTOM_POSITION);
            }
        }
        return null;
    }

    /**
     * End action of the choice row fade-out; INVISIBLE keeps the row's space.
     */
    private void hideChoiceRecycler() {
        this.choiceRecycler.setVisibility(View.INVISIBLE);
    }

    /**
     * Scrolls to the newest photo; an empty list is left alone.
     */
    private void scrollPhotosToEnd(List updatedFiles) {
        if (this.selectedPhotosRecycler != null) {
            if (updatedFiles.size() >= 1)
                this.selectedPhotosRecycler.smoothScrollToPosition(updatedFiles.size() - 1);
        }
    }

    private void hideAward() {
        this.awardView.setVisibility(View.GONE);
        // The "<- Tip" bar the tip view showed goes with it.
        this.topBar.setVisibility(View.INVISIBLE);
    }

    /**
     * The statistics card's history button with no history item at hand: the order history list
     * opens, and the button is made usable again.
     */
    @Override
    public void onHistoryRequested() {
        com.zenrenix.taxophone.ui.orders_history.OrdersHistoryActivity.start(getContext(), false, null);
        setHistoryEnabled(true);
    }

    /**
     * Implemented by the host screen; the view never finishes, pays or opens pickers by itself.
     */
    public interface FinishOrderListener {

        void onInitialized();            // Called one second after the view is attached
        /**
         * Called after a successful send, or when there was nothing to send.
         */
        void onOrderFinished();
        void showMessage(int messageId);
        void onClose();
        void openPhotoPicker(String filePath, boolean showAddingMarker);
        /**
         * May receive null after a failed card link request.
         */
        void openPaymentUrl(String url);
        /**
         * The host shows its dialog first and runs the callback afterwards.
         */
        void runAfterDialog(BaseActivity.BaseActivityCallback callback);
        void onTipsPaid(double sum, String cardId);
        void onTipsPaidByCard(double sum,String code);
        void onGooglePay();
    }

    private void logTipsEnter() {
        AnalyticsTracker.getInstance().logEvent("on_tips_screen_enter", new Bundle());
    }

    private void logStatisticsExpand() {
        AnalyticsTracker.getInstance().logEvent("on_statistics_expand", new Bundle());
    }

    private void logAddPhoto() {
        AnalyticsTracker.getInstance().logEvent("on_add_photo", new Bundle());
    }

    private void logAddDriverToBlack() {
        Bundle bundle = new Bundle();
        AnalyticsTracker.getInstance().logEvent("on_add_driver_to_black_list", bundle);
    }

    private void logAddDriverToFavorite() {
        Bundle bundle = new Bundle();
        AnalyticsTracker.getInstance().logEvent("on_add_driver_to_favorite", bundle);
    }

    /**
     * Covers the screen with the sending panel; hideFeedbackSend removes the same four views.
     */
    private void showFeedbackSendProgress() {
        this.feedbackSendBackground.setVisibility(View.VISIBLE);
        this.feedbackSendTitle.setText(R.string.feedback_send_title);
        this.feedbackSendMessage.setText(R.string.feedback_send_msg);
        this.feedbackSendProgress.setVisibility(View.VISIBLE);
        this.feedbackSendTitle.setVisibility(View.VISIBLE);
        this.feedbackSendMessage.setVisibility(View.VISIBLE);
    }

    /**
     * "Repeat" calls retrySubmit, which picks the full send or photos only based on
     * feedbackLocked; the other button just closes.
     */
    private void showFeedbackSendError() {
        (new AlertDialogs.AlertDialogBuilder((AppCompatActivity)this.getContext()))
                .setTitle(R.string.dialog_about_unable_to_cancel_order_title)
                .setMessage(R.string.feedback_send_failure_msg)
                .setPositiveButton(R.string.chat_msg_send_error_repeat, this::retrySubmit)
                .setNegativeButton(R.string.app_error_dialog_btn, null)
                .setCancelable(true).show(AlertDialogs.AlertDialogBuilder.defaultStyle());
    }

    private void hideFeedbackSend() {
        this.feedbackSendBackground.setVisibility(View.GONE);
        this.feedbackSendProgress.setVisibility(View.GONE);
        this.feedbackSendTitle.setVisibility(View.GONE);
        this.feedbackSendMessage.setVisibility(View.GONE);
    }

    /**
     * Only the rating bar and footer are locked during a send.
     */
    private void setButtonsEnabled(boolean b) {
        this.ratingBar.setEnabled(b);
        this.footerButton.setEnabled(b);
    }

    /**
     * sentPhotos and the picked photos are emptied once everything is stored, so none goes with
     * the next trip's feedback.
     */
    private void onFeedbackSent(List uploadedPhotos) {
        this.sentPhotos.clear();
        PhotoFileStorage.getInstance().clear();
        this.setButtonsEnabled(true);
        this.hideFeedbackSend();
        this.showMessage(R.string.finish_order_send_feedback_success);
        if (this.listener != null)
            this.listener.onOrderFinished();

    }

    /**
     * Error in the requirements path: input returns and the error is reported. The list is redrawn
     * with the photos already sent marked, and the photo controls are shown again.
     */
    private void onFeedbackError(Throwable fail) {
        this.setButtonsEnabled(true);
        this.hideFeedbackSend();
        ErrorReporter.getInstance().report(fail);
        this.showFeedbackSendError();
        this.photoAdapter.setSentPhotos(this.sentPhotos);
        this.refreshPhotos(new ArrayList());
        this.showPhotoControls();
    }

    /**
     * Success in the answers path; it clears local and stored photos like onFeedbackSent.
     */
    private void onFeedbackSaved(List uploadedImages) {
        this.sentPhotos.clear();
        PhotoFileStorage.getInstance().clear();
        this.setButtonsEnabled(true);
        this.hideFeedbackSend();
        this.showMessage(R.string.finish_order_send_feedback_success);
        if (this.listener != null)
            this.listener.onOrderFinished();

    }

    /**
     * Error in the answers path; same recovery as onFeedbackError.
     */
    private void onChoicesFeedbackError(Throwable fail) {
        this.setButtonsEnabled(true);
        this.hideFeedbackSend();
        ErrorReporter.getInstance().report(fail);
        this.showFeedbackSendError();
        this.photoAdapter.setSentPhotos(this.sentPhotos);
        this.refreshPhotos(new ArrayList());
        this.showPhotoControls();
    }

    /**
     * Error while uploading only the remaining photos; the photo controls' visibility is left as
     * it is.
     */
    private void onFeedbackErrorNoRetry(Throwable fail) {
        this.setButtonsEnabled(true);
        this.hideFeedbackSend();
        ErrorReporter.getInstance().report(fail);
        this.showFeedbackSendError();
        this.photoAdapter.setSentPhotos(this.sentPhotos);
        this.refreshPhotos(new ArrayList());
    }

    /**
     * Success of a photos-only upload; sentPhotos and the picked photos are kept.
     */
    private void onFeedbackSuccess(List x) {
        this.setButtonsEnabled(true);
        this.hideFeedbackSend();
        this.showMessage(R.string.finish_order_send_feedback_success);
        if (this.listener != null)
            this.listener.onOrderFinished();

    }

    /**
     * Stops the tip view's loading state and sends the host a null payment URL before reporting
     * the error.
     */
    private void onTipsError(Throwable fail) {
        if (this.awardView != null)
            this.awardView.setLoading(false);

        if (this.listener != null)
            this.listener.openPaymentUrl(null);

        ErrorReporter.getInstance().report(fail);
    }

    /**
     * If the gateway needs an authorization id, payment finishes only when the card brought one;
     * otherwise a message is shown. In both cases the method stops there.
     */
    private void onCardResult(CommonCard card) {
        CardForGate cardForGate = (CardForGate)card;
        if ((PaymentCoordinator.getInstance().isAuthorizationIdRequired()) && (this.awardView != null)) {
            String link = cardForGate.getAuthorizationId();
            if (link != null)
                this.awardView.finishPayment(this.awardView.getEndListener());
            else {
                this.showMessage(R.string.dialog_about_unable_to_cancel_order_title);
            }
            this.awardView.setLoading(false);
            return;
        }

        // Otherwise an authorization path with the flag set opens externally and is recorded as
        // opened; the no-bonus case shows the card agreement dialog; anything else goes to the
        // host as a URL.
        if ((cardForGate.needToOpenSBOL()) && (cardForGate.getAuthorizationPath() != null) && (!cardForGate.getAuthorizationPath().isEmpty())) {
            ExternalLinkOpener.open(this.getContext(), cardForGate.getAuthorizationPath(), ErrorReporter.getInstance());
            PaymentCoordinator.getInstance().setSbolOpened(true);
        } else if (PaymentCoordinator.getInstance().isNoBonus()) {
            showCardAgreementDialog(cardForGate.getAuthorizationPath());
        } else if (this.listener != null) {
            this.listener.openPaymentUrl(cardForGate.getAuthorizationPath());
        }

        if (this.awardView != null) {
            this.awardView.setLoading(false);
        }
    }

    /**
     * The agreement dialog cannot be cancelled, so the rider must answer it. The context must be a
     * FragmentActivity to reach its fragment manager.
     */
    private void showCardAgreementDialog(final String link) {
        CardAgreementDialog cardAgreementFragment = new CardAgreementDialog();
        cardAgreementFragment.setAuthorizationPath(link);
        cardAgreementFragment.setCancelable(false);
        cardAgreementFragment.setListener(this.getCardAgreementDialogListener());

        FragmentManager manager = ((FragmentActivity)getContext()).getSupportFragmentManager();
        cardAgreementFragment.show(manager, "CARD_AGREEMENT_DIALOG_TAG");
    }

    /**
     * Logs the order total only when payment options are loaded.
     */
    private void updateTotalSum() {
        PaymentCoordinator paymentCoordinator = PaymentCoordinator.getInstance();
        PaymentOptions paymentOptions = paymentCoordinator.getPaymentOptions();
        if (paymentOptions != null)
            AnalyticsTracker.getInstance().logTotalSum(paymentOptions.getTotalSum());
    }

    // Runs one second after the view is attached
    private void onDelayedInit() {
        if (listener != null) {
            listener.onInitialized();
        }
    }

}
