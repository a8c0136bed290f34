package com.zenrenix.taxophone.view.view.select_crew;

import android.content.Context;
import android.content.res.Resources;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Rect;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;
import android.location.Location;
import android.os.Bundle;
import android.os.Handler;
import android.text.Editable;
import android.text.InputFilter;
import android.text.TextWatcher;
import android.util.AttributeSet;
import android.util.Base64;
import android.view.View;
import android.view.ViewTreeObserver;
import android.widget.EditText;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.ProgressBar;
import android.widget.TextView;

import androidx.appcompat.app.AppCompatActivity;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.zenrenix.taxophone.R;
import com.zenrenix.taxophone.provider.crews_provider.models.CrewInfo;
import com.zenrenix.taxophone.provider.order_provider.internal.ChatManager;
import com.zenrenix.taxophone.provider.order_provider.models.order_models.ChatMessage;
import com.zenrenix.taxophone.provider.order_provider.models.order_models.CreatedOrder;
import com.zenrenix.taxophone.provider.orders_history_provider.models.OrdersHistoryItem;
import com.zenrenix.taxophone.provider.time_provider.models.TaxophoneTimeZone;
import com.zenrenix.taxophone.utils.BitmapUtils;
import com.zenrenix.taxophone.view.view.base.CustomLinearLayoutManager;
import com.zenrenix.taxophone.view.view.main_menu.TopBarView;
import com.zenrenix.taxophone.view.view.MessagesHeaderDecoration;
import com.zenrenix.taxophone.view.view.ChatViewDisplay;

import analytics.AnalyticsTracker;

import adapters.MessagesAdapter;
import adapters.TemplatesAdapter;

import dialogs.CustomDialog;

import reporting.ErrorReporter;

import history.HistoryProvider;

import app.order.OrderController;

import utils.DateFormatUtils;
import df.MathUtils;
import util.MessageFormatter;
import utils.ScreenUtils;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.Date;
import java.util.List;
import java.util.concurrent.TimeUnit;

import settings.AppSettings;

import io.reactivex.Completable;
import io.reactivex.Flowable;
import io.reactivex.Single;
import io.reactivex.android.schedulers.AndroidSchedulers;
import io.reactivex.disposables.CompositeDisposable;
import io.reactivex.disposables.Disposable;
import io.reactivex.schedulers.Schedulers;

import topbar.BackgroundType;
import yf.MarkersDisplayingType;

import menu.BaseMenuView;
import widgets.ChatInputFilter;

public class ChatView extends BaseMenuView implements MessagesAdapter.Listener {

    public static final int SCREEN_HEIGHT = ScreenUtils.getScreenHeight();
    public static final int KEYBOARD_THRESHOLD = ScreenUtils.dpToPx(200);

    private TopBarView topBar;
    private TextView noMsgText;
    private ImageView msgBackground;
    private ImageButton sendButton;
    private ImageButton locationButton;
    private EditText messageInput;
    private RecyclerView templatesRecycler;
    private RecyclerView messagesRecycler;
    private View messagesButton;
    private TextView messagesCount;
    private ProgressBar progress;
    private ProgressBar sendProgress;
    private MessagesAdapter messagesAdapter;
    private TemplatesAdapter templatesAdapter;
    // Params
    private ChatViewListener listener;
    private CreatedOrder createdOrder;
    private OrdersHistoryItem historyItem;
    private CrewInfo crewInfo;
    private ChatViewDisplay.DisplayState displayState;
    private WorkMode workMode;
    private ScrollState scrollState;
    private ScrollState lastScrollState;
    // Subscription
    private Disposable streamDisposable;
    private Disposable pollingDisposable;
    private final CompositeDisposable disposables = new CompositeDisposable();

    private Handler handler;
    private Runnable refreshRunnable;

    private boolean internetAvailable = true;
    private long lastSentId;
    private long lastReadId; // id of the last read message

    private ScrollStateListener scrollStateListener;
    // !!! Do not recreate the list. It's necessary for templates, because
    // when a template clicked, it chosen by index in this list
    private final List standardMessages = getStandardMessagesList();

    private ChatMessage draftMessage;
    private ChatMessage sendingMessage;

    private final ViewTreeObserver.OnGlobalLayoutListener layoutListener = () -> checkScrollState();

    private CustomLinearLayoutManager layoutManager;
    private boolean messagesButtonPressed = false;
    private boolean needsInitialScroll;
    private boolean scrollPending;
    private boolean canUpdate = true;
    private boolean marginAdded;
    private long oldestLoadedId;
    private int loadedCount;

    public ChatView(Context context) {
        super(context);
        init();
    }

    public ChatView(Context context, AttributeSet attrs) {
        super(context, attrs);
        init();
    }

    public enum WorkMode {
        STATE,
        HISTORY
    }

    enum ScrollState {
        STATE_OPENED,
        STATE_CLOSED
    }

    public interface ChatViewListener {
        void onClose();

        void openMarkers(MarkersDisplayingType type);

        void onAttached();

        void onDetached();

        boolean handleError(Throwable error);

        void onLoadMore();

        void onHistoryLoaded();
    }

    public interface ScrollStateListener {
        void onScrollStateChanged(ScrollState scrollState);
    }

    /**
     * Told by the chat manager when new messages of the shown order arrive.
     */
    public interface MessagesListener {
        void onNewMessages();
    }

    public static class MarginItemDecoration extends RecyclerView.ItemDecoration {
        private final int margin;

        public MarginItemDecoration(Context context, int dimenRes) {
            margin = (int) context.getResources().getDimension(dimenRes);
        }

        @Override
        public void getItemOffsets(Rect outRect, View view, RecyclerView parent, RecyclerView.State state) {
            super.getItemOffsets(outRect, view, parent, state);
            // Right margin only
            outRect.set(0, 0, margin, 0);
        }
    }

    private void init() {
        inflate(getContext(), R.layout.layout_chat_view, this);
        findViews();
        setupInputFilters();
        setupIcons();
        setupTopBar();
        initScrollStateListener();
        setupInputWatcher();
        setupMessagesRecycler();
        setupTemplatesRecycler();
        addScrollListener();
        scheduleScrollToLastRead();
        setupSendButton();
        setupCoordinatesButton();
        resetState();
        setupMessagesButton();
    }

    private void resetState() {
        displayState = ChatViewDisplay.DisplayState.HIDDEN;
        scrollState = ScrollState.STATE_CLOSED;
        lastScrollState = ScrollState.STATE_CLOSED;
        lastReadId = OrderController.getInstance().getLastReadId();
        lastSentId = OrderController.getInstance().getLastMessageId();
    }

    private void addLayoutListener() {
        getViewTreeObserver().addOnGlobalLayoutListener(layoutListener);
    }

    /**
     * The keyboard is open when the window's visible part is well below the screen's height; the
     * chat's own height is not, as the chat may fill only part of the sheet.
     */
    private void checkScrollState() {
        Rect visible = new Rect();
        getWindowVisibleDisplayFrame(visible);
        if ((SCREEN_HEIGHT - visible.height()) > KEYBOARD_THRESHOLD) {
            scrollState = ScrollState.STATE_OPENED;
        } else {
            scrollState = ScrollState.STATE_CLOSED;
        }

        if (lastScrollState != scrollState && displayState == ChatViewDisplay.DisplayState.VISIBLE) {
            scrollStateListener.onScrollStateChanged(scrollState);
        }
        lastScrollState = scrollState;
    }

    private void setupInputFilters() {
        List<InputFilter> newFilters = new ArrayList<>(Arrays.asList(messageInput.getFilters()));
        newFilters.add(new ChatInputFilter());
        InputFilter[] array = new InputFilter[newFilters.size()];
        newFilters.toArray(array);
        messageInput.setFilters(array);
    }

    private void setupIcons() { // Setup icons
        Drawable locationDrawable =
                BitmapUtils.getDrawableWithTwoColors(getContext(), R.drawable.ic_get_current_location,
                        R.color.no_msg_text_color, R.color.attrs_divider_color);
        locationButton.setImageDrawable(locationDrawable);

        Drawable sendMsgDrawable =
                BitmapUtils.getDrawableWithTwoColors(getContext(), R.drawable.ic_send_message,
                        R.color.accent, R.color.accent_darken);
        sendButton.setImageDrawable(sendMsgDrawable);
    }

    private void updateReadStatus(long id) {
        // Get message list
        List<ChatMessage> items = messagesAdapter.getItems(true);

        // Check for non-null
        if (items == null || items.isEmpty()) {
            return;
        }

        // Find the message with the given id
        for (ChatMessage message : items) {
            if (message != null && message.getId() == id) {
                long nowId = message.getId();
                if (nowId > lastSentId && canUpdate) {
                    lastSentId = nowId;
                    // Update status
                    OrderController.getInstance().setLastMessageId(lastSentId);
                }
            }
        }
    }

    private void updateLastReadMessage() {
        // Get message list
        List<ChatMessage> items = messagesAdapter.getItems(true);

        // Check for non-null
        if (items == null || items.isEmpty()) {
            return;
        }

        ChatMessage last = messagesAdapter.getLastMessage();
        if (last != null && last.getId() > lastReadId) {
            lastReadId = last.getId();
            // Update status
            OrderController.getInstance().setLastReadId(lastReadId);
            OrderController.getInstance().setChatOpened(false);
        }
    }

    private void checkHistoryBoundary(ChatMessage firstMessage) {
        // Verify message and mode
        if (firstMessage == null || firstMessage.getId() <= 0 ||
                workMode != WorkMode.HISTORY) {
            return;
        }

        final OrderController instance = OrderController.getInstance();
        if (oldestLoadedId == 0) {
            loadedCount = 1;
            oldestLoadedId = firstMessage.getId();
        } else if (firstMessage.getId() < oldestLoadedId) {
            oldestLoadedId = firstMessage.getId();
            loadedCount++;

            // We need update if required count of messages loaded
            if (loadedCount == instance.getChatMessagesCount()) {
                loadedCount = 0;
                if (listener != null) {
                    listener.onLoadMore();
                }

                loadHistoryMessages();
            }
        }
    }

    private void updateMessagesButton() {
        if (workMode == WorkMode.STATE) {
            final int count = getUnreadCount();
            if (count > 0 && isScrollable()) {
                messagesButton.postDelayed(() -> showMessagesCount(count), 100);
            } else {
                messagesButton.setVisibility(GONE);
                messagesCount.setText(null);
            }
        } else {
            messagesButton.setVisibility(GONE);
            messagesCount.setText(null);
        }
    }

    private void updateDriverPhoto() {
        if (crewInfo != null) {
            String driverPhoto = crewInfo.getDriverPhoto();
            if (driverPhoto == null || driverPhoto.isEmpty()) {
                loadDriverPhoto();
            } else {
                setDriverImage(crewInfo);
            }
        } else {
            final AppSettings instance = AppSettings.getInstance();
            if (instance.isDriverPhotoEnabled()) {
                Drawable drawableWithColor = BitmapUtils.getDrawableWithColor(getContext(),
                        R.drawable.ic_driver, R.color.secondary_text_color);
                topBar.setDriverPhoto(drawableWithColor);
                topBar.updateView();
            } else {
                topBar.setDriverPhoto(null);
                topBar.updateView();
            }
        }
    }

    private void updateTopBarTitle() {
        if (crewInfo != null) {
            String name = crewInfo.getDriverNameIfExists();
            String info = crewInfo.getMarkModelNumber();
            topBar.setDriverTitle(name, info);
        } else {
            topBar.setTitle(null);
        }
        topBar.updateView();
    }

    private void setupTopBar() {
        topBar.setShouldShowTitle(true);
        topBar.setBackButtonVisible(true, false);
        final BackgroundType type = BackgroundType.WHITE;
        topBar.setBackgroundType(type);
        topBar.setBackBackgroundType(type);
        topBar.setCloseByTouching(false);
        topBar.setClickListener(view -> onTitleClick(view));
        topBar.updateLayout();
        topBar.updateView();
    }

    private void setupMessagesButton() {
        messagesButton.setVisibility(GONE);
        messagesCount.setText(null);
        ImageView img = findViewById(R.id.messages_img);
        Drawable imgBg = BitmapUtils.getDrawableWithColor(getContext(),
                R.drawable.ic_chat_bottom, R.color.white);
        img.setImageDrawable(imgBg);
        findViewById(R.id.messages_clickable).setOnClickListener(
                view -> onMessagesButtonClick(view));
    }

    private void setupCoordinatesButton() {
        locationButton.setOnClickListener(view -> onLocationClick(view));
    }

    private void setupTemplatesRecycler() {
        final TemplatesAdapter.Listener itemClickListener = this::onTemplateClick;
        TemplatesAdapter.Listener listener = itemClickListener;

        templatesAdapter = new TemplatesAdapter();
        templatesAdapter.setItems(standardMessages);
        templatesAdapter.setOnItemClickListener(listener);

        Context context = getContext();
        RecyclerView.LayoutManager layoutManager =
                new LinearLayoutManager(context, RecyclerView.HORIZONTAL, false);

        if (!marginAdded) {
            marginAdded = true;
            MarginItemDecoration marginItemDecoration =
                    new MarginItemDecoration(getContext(), R.dimen.normal_margin);
            templatesRecycler.addItemDecoration(marginItemDecoration);
        }
        templatesRecycler.setAlpha(0f);

        templatesRecycler.setLayoutManager(layoutManager);
        templatesRecycler.setAdapter(templatesAdapter);

        templatesAdapter.notifyDataSetChanged();
    }

    private void setupMessagesRecycler() {
        messagesAdapter = new MessagesAdapter(getContext());
        messagesAdapter.setMessageListener(this);

        layoutManager = new CustomLinearLayoutManager(getContext());
        messagesRecycler.setLayoutManager(layoutManager);

        MessagesHeaderDecoration stickyHeadersItemDecoration
                = new MessagesHeaderDecoration(messagesAdapter);
        messagesRecycler.addItemDecoration(stickyHeadersItemDecoration);

        messagesRecycler.setAdapter(messagesAdapter);

        Resources resources = getResources();
        float value = resources.getDimension(R.dimen.small_margin);
        RecyclerView.ItemDecoration defaultItemDecoration =
                new MessagesAdapter.SpacingItemDecoration((int) value, 0);
        messagesRecycler.addItemDecoration(defaultItemDecoration);
    }

    private void addScrollListener() {
        messagesRecycler.addOnScrollListener(new RecyclerView.OnScrollListener() {
            @Override
            public void onScrolled(RecyclerView recyclerView, int dx, int dy) {
                super.onScrolled(recyclerView, dx, dy);
                if (recyclerView.getVisibility() == VISIBLE) {
                    if (!messagesButtonPressed) {
                        updateMessagesButton();
                    }
                    if (dy < 0) {
                        // Check first message for history loading
                        ChatMessage first = messagesAdapter.getFirstMessage();
                        checkHistoryBoundary(first);
                    }
                }
            }
        });
    }

    private void scrollToPosition(int position) {
        messagesRecycler.smoothScrollToPosition(position);
    }

    private void scheduleScrollToLastRead() {
        if (!scrollPending) {
            scrollPending = true;
            messagesRecycler.getViewTreeObserver().addOnGlobalLayoutListener(
                    new ViewTreeObserver.OnGlobalLayoutListener() {
                        @Override
                        public void onGlobalLayout() {
                            ChatMessage last = messagesAdapter.getLastMessage();
                            if (last != null) {
                                messagesRecycler.getViewTreeObserver()
                                        .removeOnGlobalLayoutListener(this);
                                scrollPending = false;
                                if (lastReadId < last.getId()) {
                                    lastReadId = last.getId();
                                    // Update status
                                    OrderController.getInstance().setLastReadId(lastReadId);
                                    OrderController.getInstance().setChatOpened(false);
                                }
                            }
                        }
                    });
        }
    }

    private void setupSendButton() {
        sendButton.setOnClickListener(this::onSendClick);
    }

    private void setupInputWatcher() {
        messageInput.addTextChangedListener(new TextWatcher() {
            @Override
            public void beforeTextChanged(CharSequence charSequence, int i, int i1, int i2) {
                // Do nothing
            }

            @Override
            public void onTextChanged(CharSequence charSequence, int i, int i1, int i2) {
                // Do nothing
            }

            @Override
            public void afterTextChanged(Editable str) {
                if (displayState == ChatViewDisplay.DisplayState.VISIBLE) {
                    sendButton.setEnabled(!str.toString().isEmpty());

                    draftMessage = createMessageFromInput();
                    sendButton.setEnabled(draftMessage != null);
                }
            }
        });
    }

    @Override
    public void updateView() {
        // Get order controller
        final OrderController instance = OrderController.getInstance();

        // Verify chat availability
        if ((instance.isChatAvailable() || workMode == WorkMode.HISTORY) && hasOrder()) {
            // Set chat listener
            instance.setChatListener(workMode);

            // Update messages
            if (workMode == WorkMode.STATE) {
                loadChatMessages(isStateWithoutMessages());
                startPolling();
            } else {
                loadHistoryMessages();
            }

            // Update other views
            updateTopBarTitle();
            updateDriverPhoto();
            updateInputText();
        } else {
            showEmptyState();
            startRefreshTimer();
        }
    }

    public void refreshMessages() {
        if (workMode != WorkMode.STATE) {
            return;
        }

        stopPolling();
        startPolling();

        stopChatStream();
        loadChatMessages(false);
    }

    private void startPolling() {
        final OrderController instance = OrderController.getInstance();
        pollingDisposable = instance.getChatPolling(getIdForRequest())
                .onBackpressureLatest()
                .subscribeOn(Schedulers.io())
                .observeOn(AndroidSchedulers.mainThread())
                .retryWhen(this::waitOutALostConnection)
                .subscribe(
                        status -> applyPaymentStatusAsync(instance, status),
                        error -> ErrorReporter.getInstance().report(error));
        disposables.add(pollingDisposable);
    }

    private void stopPolling() {
        if (pollingDisposable != null && !pollingDisposable.isDisposed()) {
            pollingDisposable.dispose();
        }
    }

    private void updateInputText() {
        if (draftMessage != null) {
            messageInput.setText(draftMessage.getText());
        } else {
            messageInput.setText(null);
        }
    }

    private void sendMessage() {
        if (draftMessage != null) {
            canUpdate = false;
            sendingMessage = draftMessage;

            // Update UI
            sendButton.setAlpha(0);
            sendButton.setEnabled(false);
            sendProgress.setAlpha(1);

            // Stop chat stream
            stopChatStream();
            // Check internet
            if (!internetAvailable) {
                showSendErrorDialog();
                // Receive messages
                loadChatMessages(false);
                return;
            }

            final Disposable disposable = sendDisposable()
                    .subscribe(
                            this::onMessageSent,
                            send -> onSendError(send)
                    );

            disposables.add(disposable);
        }
    }

    private void onLoadError(Throwable error) {
        ErrorReporter instance = ErrorReporter.getInstance();
        instance.report(error);

        // Update UI
        progress.setVisibility(GONE);

        if (workMode == WorkMode.STATE) {
            sendButton.setEnabled(true);
            sendProgress.setAlpha(0);
            sendButton.setAlpha(1);
        }
    }

    private void showSendErrorDialog() {
        Context context = getContext();
        new CustomDialog.AlertDialogBuilder((AppCompatActivity) context)
                .setTitle(R.string.dialog_about_unable_to_cancel_order_title)
                .setMessage(R.string.chat_msg_send_error_dialog_msg)
                .setPositiveButton(R.string.chat_msg_send_error_repeat, () -> retrySend())
                .setNegativeButton(R.string.app_cancel, () -> resetSendButton())
                .setCancelable(false)
                .show(CustomDialog.AlertDialogBuilder.defaultOptions());
    }

    public void resetSendButton() {
        sendButton.setEnabled(true);
        sendProgress.setAlpha(0);
        sendButton.setAlpha(1);
    }

    private boolean isStateWithoutMessages() {
        List<ChatMessage> items = messagesAdapter.getItems(true);
        return workMode == WorkMode.STATE && (items == null || items.isEmpty());
    }

    private void loadHistoryMessages() {
        if (hasOrder()) {
            progress.setVisibility(VISIBLE);
            final Disposable disposable = OrderController.getInstance()
                    .loadOrderHistoryById(getIdForRequest())
                    .subscribeOn(Schedulers.io())
                    .observeOn(AndroidSchedulers.mainThread())
                    .subscribe(
                            messages -> onHistoryReceived(messages),
                            error -> onLoadError(error)
                    );

            disposables.add(disposable);
        }
    }

    private long getIdForRequest() {
        if (createdOrder != null) {
            return createdOrder.getOrderId();
        } else if (historyItem != null) {
            return historyItem.getOrderId();
        }

        return -1;
    }

    private void loadChatMessages(boolean withProgress) {
        if (hasOrder()) {
            if (withProgress) {
                progress.setVisibility(VISIBLE);
            }

            streamDisposable = OrderController.getInstance()
                    .getChatStream(getIdForRequest())
                    .onBackpressureLatest()
                    .subscribeOn(Schedulers.io())
                    .observeOn(AndroidSchedulers.mainThread())
                    .retryWhen(this::waitOutALostConnection)
                    .subscribe(
                            messages -> onChatLoaded(messages),
                            error -> onLoadError(error)
                    );

            disposables.add(streamDisposable);
        }
    }

    private void stopChatStream() {
        if (streamDisposable != null && !streamDisposable.isDisposed()) {
            streamDisposable.dispose();
        }
    }

    private void onChatLoaded(List<ChatMessage> messages) {
        canUpdate = true;
        // Display messages
        showMessages(messages);
    }

    private void showMessages(List<ChatMessage> messages) {
        progress.setVisibility(GONE);

        // Display, if has messages
        if (messages != null && !messages.isEmpty()) {
            // Set items
            if (workMode == WorkMode.HISTORY) {
                updateHistoryMessages(messages);
            } else {
                messagesAdapter.setItems(messages);
                messagesAdapter.notifyDataSetChanged();
                scheduleScrollToLastRead();
            }

            // Update UI
            hideEmptyState();
            messagesRecycler.setVisibility(VISIBLE);
            templatesRecycler.setAlpha(0);

            if (needsInitialScroll) {
                needsInitialScroll = false;
                if (workMode == WorkMode.STATE) {
                    layoutManager.scrollToPositionWithOffset(getFirstUnreadMessagePos(), 0);

                } else {
                    layoutManager.scrollToPositionWithOffset(messages.size() - 1, 0);
                }
            }

            updateMessagesButton();
        } else {
            showEmptyState();
            if (lastScrollState == ScrollState.STATE_CLOSED) {
                templatesRecycler.setAlpha(1);
            }
        }
    }

    private void updateHistoryMessages(List<ChatMessage> newItems) {
        List<ChatMessage> oldItems = messagesAdapter.getItems(true);
        if (oldItems == null || oldItems.isEmpty()) {
            // Update without animation
            messagesAdapter.setItems(newItems);
            messagesAdapter.notifyDataSetChanged();
            return;
        }

        messagesAdapter.setItems(newItems);
        List<ChatMessage> completedList = messagesAdapter.getItems(true);
        if (completedList == null || completedList.isEmpty()) {
            return;
        }

        int newSize = completedList.size();

        for (int i = 0; i < newSize; i++) {
            if (i >= completedList.size()) {
                continue;
            }

            ChatMessage message = completedList.get(i);
            if (message != null) {
                if (!oldItems.contains(message)) {
                    messagesAdapter.notifyItemInserted(i);
                } else {
                    ChatMessage oldMessage = oldItems.get(oldItems.indexOf(message));
                    if (oldMessage != null && oldMessage.getStatus() != message.getStatus()) {
                        messagesAdapter.notifyItemChanged(i);
                    }
                }
            }
        }
    }

    private void onMessageSent(boolean result) {
        // Keep what was typed while the message was being sent
        ChatMessage typedMessage = draftMessage;
        draftMessage = sendingMessage;
        // Add in list
        addDraftToList();

        // Load new
        loadChatMessages(isStateWithoutMessages());

        if (typedMessage == sendingMessage) {
            messageInput.setText(null);
            typedMessage = null;
        }

        // Reset status
        sendButton.setEnabled(true);
        draftMessage = typedMessage;
        // Update UI
        sendProgress.setAlpha(0);
        sendButton.setAlpha(1);

        List<ChatMessage> items = messagesAdapter.getItems(true);
        if (items != null && !items.isEmpty() && isLastMessageVisible(true)) {
            scrollToPosition(items.size() - 1);
        }
        OrderController.getInstance().setCorrectedLocation2(null);
    }

    private void addDraftToList() {
        // Update list
        List<ChatMessage> items = messagesAdapter.getItems(false);
        if (items != null) {
            items.add(draftMessage);
            messagesAdapter.setItems(items);
            messagesAdapter.notifyItemInserted(messagesAdapter.getItemCount() - 1);
        } else {
            items = new ArrayList<>();
            items.add(draftMessage);
            messagesAdapter.setItems(items);
            messagesAdapter.notifyItemInserted(0);

            if (items != null && !items.isEmpty()) {
                // Display
                showMessages(items);
            }
        }
    }

    private void sendOrderUpdate() {
        if (lastReadId > 0 && workMode == WorkMode.STATE) {
            final OrderController instance = OrderController.getInstance();

            Single<Long> observable = instance.sendOrderUpdateAsync(lastReadId)
                    .subscribeOn(Schedulers.io())
                    .observeOn(AndroidSchedulers.mainThread());

            final Disposable disposable = observable
                    .subscribe(
                            status -> applyPaymentStatus(instance, status),
                            error -> ErrorReporter.getInstance().report(error)
                    );
            disposables.add(disposable);
        }
    }

    private void startRefreshTimer() {
        handler = new Handler();
        refreshRunnable = () -> onRefreshTimeout();
        handler.postDelayed(refreshRunnable, 1000L);
    }

    private void stopRefreshHandler() {
        if (handler == null || refreshRunnable == null) {
            return;
        }

        handler.removeCallbacks(refreshRunnable);
        handler = null;
        refreshRunnable = null;
    }

    private Single<Boolean> sendDisposable() {
        return Completable.timer(500L, TimeUnit.MILLISECONDS)
                .andThen(OrderController.getInstance().sendChatMessageAsync(draftMessage))
                .subscribeOn(Schedulers.io())
                .observeOn(AndroidSchedulers.mainThread());
    }

    private void onSendError(Throwable throwable) {
        // Show notification
        showSendErrorDialog();

        // Send report
        onLoadError(throwable);

        // Receive messages
        loadChatMessages(false);
    }

    private ChatMessage createMessageFromInput() {
        if (messageInput.getText() != null &&
                !messageInput.getText().toString().trim().isEmpty()) {
            ChatMessage newMessage = new ChatMessage(messageInput.getText().toString().trim());
            newMessage.setStatus(ChatMessage.Status.SENDING);
            newMessage.setId(MathUtils.randomInt(0, Integer.MAX_VALUE - 1));
            newMessage.setSenderType(ChatMessage.SenderType.CLIENT);
            newMessage.setReceiverType(ChatMessage.SenderType.DRIVER);

            TaxophoneTimeZone timeZone = OrderController.getInstance().getDepartureTimezone2();
            if (timeZone != null) {
                String time = DateFormatUtils.formatWithZone(new Date(), timeZone);
                newMessage.setTime(time);
            }
            return newMessage;
        }
        return null;
    }

    private ChatMessage createLocationMessage(Location location) {
        if (location != null) {
            String coordinates = formatCoordinates(location);
            if (coordinates != null) {
                String[] split = coordinates.split(",");
                // Wrap coordinates in the internal message format
                String coords = split.length == 2 ?
                        String.format("###{\"coords\":[%1$s,%2$s]}###", split[0], split[1]) : coordinates;

                ChatMessage newMessage = new ChatMessage(coords);
                newMessage.setStatus(ChatMessage.Status.SENDING);
                newMessage.setId(-1L);
                newMessage.setSenderType(ChatMessage.SenderType.CLIENT);
                newMessage.setReceiverType(ChatMessage.SenderType.DRIVER);

                TaxophoneTimeZone timeZone = OrderController.getInstance().getDepartureTimezone2();
                if (timeZone != null) {
                    String time = DateFormatUtils.formatWithZone(new Date(), timeZone);
                    newMessage.setTime(time);
                }
                return newMessage;
            }
        }
        return null;
    }

    private String formatCoordinates(Location location) {
        if (location != null) {
            String latitude = String.valueOf(MathUtils.round(location.getLatitude(), 6));
            String longitude = String.valueOf(MathUtils.round(location.getLongitude(), 6));

            if (latitude.contains(".")) {
                String beforePoint = latitude.substring(0, latitude.indexOf("."));
                String afterPoint = latitude.substring(latitude.indexOf(".") + 1);
                if (afterPoint.length() < 6) {
                    afterPoint = afterPoint + MessageFormatter.repeat("0", 6 - afterPoint.length());
                }
                latitude = beforePoint + "." + afterPoint;
            }

            if (longitude.contains(".")) {
                String beforePoint = longitude.substring(0, longitude.indexOf("."));
                String afterPoint = longitude.substring(longitude.indexOf(".") + 1);
                if (afterPoint.length() < 6) {
                    afterPoint = afterPoint + MessageFormatter.repeat("0", 6 - afterPoint.length());
                }
                longitude = beforePoint + "." + afterPoint;
            }
            return latitude + ", " + longitude;
        }
        return null;
    }

    public void retrySend() {
        sendMessage();
    }

    private void showMessagesCount(int count) {
        // Update messages count
        messagesButton.setVisibility(VISIBLE);
        messagesCount.setText(String.valueOf(count));
    }

    private void showEmptyState() {
        noMsgText.setText(R.string.chat_no_msg);
        noMsgText.setVisibility(VISIBLE);
        msgBackground.setVisibility(VISIBLE);
    }

    private void hideEmptyState() {
        noMsgText.setText(null);
        noMsgText.setVisibility(GONE);
        msgBackground.setVisibility(GONE);
    }

    private boolean hasOrder() {
        return createdOrder != null || historyItem != null;
    }

    public ChatViewDisplay.DisplayState getDisplayState() {
        return displayState;
    }

    public int getUnreadCount() {
        int counter = 0;
        List<ChatMessage> items = messagesAdapter.getItems(false);
        if (lastReadId > 0 && items != null) {
            int currentIndex = items.size();
            for (int i = 0; i < currentIndex; i++) {
                if (i >= 0 && i < items.size()) {
                    ChatMessage message = items.get(i);
                    if (message != null && message.getId() == lastReadId) {
                        currentIndex = i + 1;
                        break;
                    }
                }
            }
            if (currentIndex < items.size()) {
                List<ChatMessage> unsent = items.subList(currentIndex, items.size());
                List<ChatMessage> correct = new ArrayList<>();
                if (!unsent.isEmpty()) {
                    for (ChatMessage message : unsent) {
                        if (message != null &&
                                message.getSenderType() != ChatMessage.SenderType.CLIENT) {
                            correct.add(message);
                        }
                    }
                    counter = correct.size();
                }
            }
        }
        return counter;
    }

    private int getFirstUnreadMessagePos() {
        List<ChatMessage> items = messagesAdapter.getItems(true);
        int firstPos = 0;

        // Verify list
        if (items == null || items.isEmpty()) {
            return firstPos;
        }

        final int size = items.size();
        for (int i = 0; i < size; i++) {
            if (i >= items.size()) {
                continue;
            }

            ChatMessage message = items.get(i);

            // Verify message
            if (message != null && message.getId() == lastReadId) {
                firstPos = i;
                break;
            }
        }

        return firstPos;
    }

    private boolean isLastMessageVisible(boolean lastOrBefore) { // True if the checked message is the last one
        try {
            List<ChatMessage> visible = messagesAdapter.getItems(true);
            if (visible != null && !visible.isEmpty()) {
                // Get message to compare
                ChatMessage last = lastOrBefore ?
                        visible.get(visible.size() - 2) : visible.get(visible.size() - 1);

                // Get real last message in list
                ChatMessage lastReal = messagesAdapter.getLastMessage();

                return last != null && lastReal != null && last.getId() == lastReal.getId();
            }
        } catch (Exception e) {
            final ErrorReporter instance = ErrorReporter.getInstance();
            instance.report(e);
        }

        return false;
    }

    private void onScrollStateChanged(ScrollState scrollState) {
        List<ChatMessage> messages = messagesAdapter.getItems(true);
        if (scrollState == ScrollState.STATE_OPENED) { // Hide templates
            templatesRecycler.setAlpha(0);

            if (messages != null && !messages.isEmpty() && isLastMessageVisible(false)) {
                scrollToPosition(messages.size() - 1);
            }
        } else if (scrollState == ScrollState.STATE_CLOSED &&
                (messages == null || messages.isEmpty())) {
            // Show templates if empty
            templatesRecycler.setAlpha(1);
        }
    }

    private void onLocationClick(View view) {
        if (listener != null) {
            listener.openMarkers(MarkersDisplayingType.CHAT);
            trackCoordinatesOpened();
        }
    }

    private void onSendClick(View view) {
        if (draftMessage != null) {
            sendMessage();
        }
    }

    private void onTitleClick(View view) {
        if (listener != null) {
            stopRefreshHandler();
            listener.onClose();
        }
    }

    private void onRefreshTimeout() {
        if (listener != null) {
            listener.onClose();
        }
    }

    private void onTemplateClick(int position) {
        List<ChatMessage> messages = messagesAdapter.getItems(true);
        if (messages == null || messages.isEmpty()) {
            if (position >= 0 && position < standardMessages.size()) {
                // Get and set message
                String str = (String) standardMessages.get(position);
                messageInput.setText(str);
            }
        }
    }

    private void onMessagesButtonClick(View view) {
        if (workMode == WorkMode.STATE) {
            List<ChatMessage> messages = messagesAdapter.getItems(true);
            if (messages != null && !messages.isEmpty()) {
                // Scroll to last and update messages
                scrollToPosition(messages.size() - 1);
                messagesButtonPressed = true;
                // Update button
                messagesButton.setVisibility(GONE);
                messagesCount.setText(null);
            }
        }
    }

    private void trackCoordinatesOpened() {
        final AnalyticsTracker instance = AnalyticsTracker.getInstance();
        String event = "on_chat_coord";

        // Create params and track
        Bundle params = new Bundle();
        instance.logEvent(event, params);
    }

    private void onHistoryReceived(List<ChatMessage> messages) {
        if (workMode == WorkMode.STATE) {
            canUpdate = true;
        }
        // Display messages
        showMessages(messages);

        // History loaded
        if (listener != null) {
            listener.onHistoryLoaded();
        }
    }

    private void applyPaymentStatus(OrderController instance, Long time) {
        boolean status = time == lastReadId;
        instance.setChatOpened(status);
    }

    private void setDriverImage(CrewInfo crewInfo) {
        final AppSettings appSettings = AppSettings.getInstance();
        if (appSettings.isDriverPhotoEnabled()) {
            if (crewInfo.getDriverPhoto() != null && !crewInfo.getDriverPhoto().equals("No photo")) {
                byte[] decodedString = Base64.decode(crewInfo.getDriverPhoto(), Base64.DEFAULT);
                Bitmap decodedByte = BitmapFactory.decodeByteArray(
                        decodedString, 0, decodedString.length);
                if (decodedByte != null) {
                    decodedByte = BitmapUtils.cropToCircle(decodedByte);
                    topBar.setDriverPhoto(new BitmapDrawable(getResources(), decodedByte));
                }
            } else {
                Drawable drawable = BitmapUtils.getDrawableWithColor(getContext(),
                        R.drawable.ic_driver, R.color.secondary_text_color);
                topBar.setDriverPhoto(drawable);
            }
            topBar.updateView();
        } else {
            topBar.setDriverPhoto(null);
            topBar.updateView();
        }
    }

    private void applyPaymentStatusAsync(OrderController instance, Long time) {
        boolean status = time == lastReadId;
        instance.setChatOpened(status);
    }

    private void loadDriverPhoto() {
        final AppSettings instance = AppSettings.getInstance();
        final Single<CrewInfo> crewInfoCompletable = instance.loadCrewInfoPhoto(crewInfo)
                .subscribeOn(Schedulers.io())
                .observeOn(AndroidSchedulers.mainThread());
        final Disposable disposable = crewInfoCompletable
                .subscribe(
                        this::setDriverImage,
                        error -> ErrorReporter.getInstance().report(error)
                );
        disposables.add(disposable);
    }

    public boolean isScrollable() {
        if (messagesRecycler.computeHorizontalScrollRange() > messagesRecycler.getWidth()) {
            return true;
        }
        return messagesRecycler.computeVerticalScrollRange() > messagesRecycler.getHeight();
    }

    /** A lost connection is waited out a period before the next ask; any other error ends the stream. */
    private Flowable<Long> waitOutALostConnection(Flowable<Throwable> errors) {
        return errors.flatMap(error -> handleError(error)
                ? Flowable.timer(ChatManager.POLL_PERIOD, TimeUnit.MILLISECONDS) : Flowable.error(error));
    }

    private boolean handleError(Throwable error) {
        if (listener != null) {
            return listener.handleError(error);
        }
        return false;
    }

    @Override
    protected void onAttachedToWindow() {
        super.onAttachedToWindow();
        needsInitialScroll = true;
        addLayoutListener();
        if (listener != null) {
            listener.onAttached();
        }
        messagesButtonPressed = false;
    }

    @Override
    protected void onDetachedFromWindow() {
        stopPolling();
        sendOrderUpdate();
        hideKeyboard(messageInput);
        stopChatStream();
        getViewTreeObserver().removeOnGlobalLayoutListener(layoutListener);
        messagesButtonPressed = false;
        if (listener != null) {
            listener.onDetached();
        }
        super.onDetachedFromWindow();
    }

    public void disposeSubscriptions() {
        if (!disposables.isDisposed()) {
            disposables.dispose();
        }
    }

    private void updateWorkModeViews() {
        findViewById(R.id.new_msg_group).setVisibility(
                workMode == WorkMode.STATE ? VISIBLE : GONE);
        topBar.setVisibility(workMode == WorkMode.STATE ? VISIBLE : GONE);
        if (messagesAdapter != null) {
            messagesAdapter.setWorkMode(workMode);
        }
    }

    private void initScrollStateListener() {
        scrollStateListener = scrollState -> onScrollStateChanged(scrollState);
    }

    private List<String> getStandardMessagesList() { // Get unmodifiable standard messages
        return Collections.unmodifiableList(new ArrayList<String>() {{
            add(getResources().getString(R.string.chat_answer_hello));
            add(getResources().getString(R.string.chat_answer_where_you));
            add(getResources().getString(R.string.chat_answer_go));
        }});
    }

    @Override
    public void onMessageRead(long messageId) {
        updateReadStatus(messageId);
        updateLastReadMessage();
    }

    @Override
    public void onLocationMessageClick(long time) {
        List<ChatMessage> items = messagesAdapter.getItems(false);
        if (items != null && !items.isEmpty()) {
            for (ChatMessage message : items) {
                if (message != null && message.getId() == time) {
                    // Handle coordinates
                    if (listener != null) {
                        // Get coordinates
                        String coordinates = messagesAdapter.getMessageText(message);

                        if (coordinates != null && !coordinates.isEmpty()) {
                            String[] points = coordinates.split(",\\s?");

                            if (points.length == 2) {
                                double lat = MathUtils.parseDoubleOrZero(points[0]);
                                double lon = MathUtils.parseDoubleOrZero(points[1]);

                                if (lat != 0f && lon != 0f) {
                                    // Create new location
                                    Location location = new Location("");
                                    location.setLatitude(lat);
                                    location.setLongitude(lon);

                                    final OrderController instance = OrderController.getInstance();
                                    instance.setSpecifiedLocation2(location);

                                    final HistoryProvider provider = HistoryProvider.getInstance();
                                    provider.saveDriverLocation(location);

                                    listener.openMarkers(MarkersDisplayingType.DRIVER_LOCATION);
                                }
                            }
                        }
                    }
                    break;
                }
            }
        }
    }

    @Override
    public void onMessageCountChanged(int count) {
        // Do nothing
    }

    public void setCreatedOrder(CreatedOrder createdOrder) {
        this.createdOrder = createdOrder;
        this.historyItem = null;
    }

    public void setHistoryItem(OrdersHistoryItem historyItem) {
        this.historyItem = historyItem;
        this.createdOrder = null;
    }

    public void setDisplayState(ChatViewDisplay.DisplayState displayState) {
        this.displayState = displayState;
    }

    public void setCrewInfo(CrewInfo crewInfo) {
        this.crewInfo = crewInfo;
    }

    public void setListener(ChatViewListener listener) {
        this.listener = listener;
    }

    public void setWorkMode(WorkMode workMode) {
        this.workMode = workMode;
        updateWorkModeViews();
    }

    public void setInternetAvailable(boolean internetAvailable) {
        this.internetAvailable = internetAvailable;
    }

    public void sendLocation(Location location) {
        if (location != null && location.getLongitude() != 0f && location.getLatitude() != 0f) {
            draftMessage = createLocationMessage(location);
            if (draftMessage != null) {
                sendMessage();
            }
        }
    }

    private void findViews() {
        topBar = findViewById(R.id.top_bar_view);
        noMsgText = findViewById(R.id.no_msg_text);
        msgBackground = findViewById(R.id.msg_background);
        locationButton = findViewById(R.id.get_current_location);
        sendButton = findViewById(R.id.send_message);
        sendButton.setEnabled(false);
        messageInput = findViewById(R.id.message_txt);
        templatesRecycler = findViewById(R.id.answers_templates_recycler);
        messagesRecycler = findViewById(R.id.messages_recycler);
        messagesRecycler.setVisibility(INVISIBLE);
        messagesButton = findViewById(R.id.messages_button);
        messagesCount = findViewById(R.id.messages_count);
        progress = findViewById(R.id.progress);
        progress.setVisibility(GONE);
        sendProgress = findViewById(R.id.send_message_progress);
        sendProgress.setAlpha(0);
    }

}
