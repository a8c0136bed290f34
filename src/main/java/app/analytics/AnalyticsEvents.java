/*
 * Collects the current state of the order, crew type, Vtm group, payment and geocoder from their
 * singletons and sends it as analytics events to MetricaEvents, or switches MetricaClient on. Many
 * methods only forward a call to MetricaEvents. The rest read the uncreated or active order from
 * OrderController, the selected crew type, the current Vtm and city, and PaymentCoordinator's
 * payment options. They turn missing objects into empty strings or zero, and booleans into 1 or 0,
 * before reporting. Nothing is cached here: every value is read at call time, so the result
 * depends on what those managers hold at that moment.
 */
package app.analytics;

import android.app.Activity;
import android.text.TextUtils;

import com.zenrenix.taxophone.R;
import com.zenrenix.taxophone.TaxophoneApplication;
import com.zenrenix.taxophone.provider.crew_types_provider.models.CrewType;
import com.zenrenix.taxophone.provider.crew_types_provider.models.FakeCrewType;
import com.zenrenix.taxophone.provider.order_provider.models.address_models.AddressBeforeCreating;
import com.zenrenix.taxophone.provider.order_provider.models.order_models.CreatedOrder;
import com.zenrenix.taxophone.provider.order_provider.models.order_models.UncreatedOrder;
import com.zenrenix.taxophone.provider.vtm_group_provider.models.CityInfo;
import com.zenrenix.taxophone.provider.vtm_group_provider.models.VtmGroupInfo;
import com.zenrenix.taxophone.provider.vtm_group_provider.models.VtmInfo;

import app.order.OrderController;

import app.vtm.VtmGroupManager;

import geocoding.GeocodingService;

import metrica.MetricaClient;
import metrica.MetricaEvents;

import java.util.List;

import config.MapConfig;

import payment.checkout.PaymentCoordinator;
import payment.prefs.PaymentConfig;

import client.ClientInfoManager;

import crewtypes.CrewTypeManager;

import requirements.RequirementsManager;

/**
 * Declared abstract and made only of static methods, so callers use it without creating an
 * instance.
 */
public abstract class AnalyticsEvents {
    /**
     * This method and the similar one-line methods below forward to the MetricaEvents method of
     * the same name without reading any state.
     */
    public static void trackOrderCreateStart() {
        MetricaEvents.trackOrderCreateStart();
    }
    public static void trackOrderFormOpened() {
        MetricaEvents.trackOrderFormOpened();
    }
    public static void trackAddressPickerOpened() {
        MetricaEvents.trackAddressPickerOpened();
    }
    public static void trackTariffScreenOpened() {
        MetricaEvents.trackTariffScreenOpened();
    }
    public static void trackOrderCancelled() {
        MetricaEvents.trackOrderCancelled();
    }
    public static void trackOrderAccepted() {
        MetricaEvents.trackOrderAccepted();
    }
    public static void trackCarFound() {
        MetricaEvents.trackCarFound();
    }
    public static void trackCarArrived() {
        MetricaEvents.trackCarArrived();
    }
    public static void trackTripStarted() {
        MetricaEvents.trackTripStarted();
    }
    public static void trackTripFinished() {
        MetricaEvents.trackTripFinished();
    }
    public static void trackOrderRated() {
        MetricaEvents.trackOrderRated();
    }

    /**
     * Reports the active order's state, or the literal "new" when OrderController has no active
     * order.
     */
    public static void trackOrderStatus() {
        CreatedOrder orderEntity = OrderController.getInstance().getActiveOrder();
        String orderStatus = orderEntity != null ? orderEntity.getState() : "new";
        MetricaEvents.trackOrderStatus(orderStatus);
    }

    /**
     * Sends a snapshot of the order being composed, and sends nothing when OrderController holds
     * no uncreated order.
     */
    public static void trackOrderSummary() {
        UncreatedOrder order = OrderController.getInstance().getUncreatedOrder();
        if (order == null) {
            return;
        }

        boolean isPrior = order.isPrior();
        int addressPoints = order.getAddressesCount();
        CrewTypeManager crewTypeManager = CrewTypeManager.getInstance();
        CrewType crewType = crewTypeManager.getSelectedCrewType();
        // Stays null when no crew type is selected, and the count below then treats that as zero
        // requirements.
        List<?> requirements = null;
        if (crewType != null) {
            requirements = RequirementsManager.getInstance().getRequirementsForType(crewType, true, false);
        }
        int requirementsAmount = requirements != null ? requirements.size() : 0;
        // A FakeCrewType counts as no tariff chosen, so only a real selected crew type gives 1.
        boolean anyTariffSelected = crewType != null && !(crewType instanceof FakeCrewType);
        boolean hasComment = !TextUtils.isEmpty(order.getComment());
        boolean hasContactlessPayment = PaymentCoordinator.getInstance().isGpayAvailable();
        // The payment method count and the smart service value are integers read from MapConfig
        // and are sent as they are, unlike the boolean fields.
        int paymentMethods = MapConfig.getInstance().getPaymentMethodsCount();
        // Card payment counts only when the config flag and PaymentCoordinator both allow cashless
        // for the current client.
        boolean hasCardPayment = isCashlessAllowed();
        int smartService = MapConfig.getInstance().getSmartService();

        // Each boolean is sent as 1 or 0. For example, a prior order with a comment and
        // isGpayAvailable false sends isPrior 1, hasComment 1 and hasContactlessPayment 0.
        MetricaEvents.trackOrderSummary(isPrior ? 1 : 0, addressPoints, requirementsAmount, anyTariffSelected ? 1 : 0,
            hasComment ? 1 : 0, hasContactlessPayment ? 1 : 0, paymentMethods, hasCardPayment ? 1 : 0, smartService);
    }

    public static void trackPaymentStarted() {
        MetricaEvents.trackPaymentStarted();
    }

    /**
     * The caller's amount is passed through as the last argument. A missing Vtm, city or crew type
     * is sent as an empty string.
     */
    public static void trackPaymentDetails(int amount) {
        VtmInfo vtmInfo = VtmGroupManager.getInstance().findCurrentVtm();
        String vtmName = vtmInfo != null ? vtmInfo.getCompanyName() : "";

        CityInfo cityInfo = VtmGroupManager.getInstance().findSelectedCity();
        String cityName = cityInfo != null ? cityInfo.getName() : "";

        CrewType crewTypeEntity = CrewTypeManager.getInstance().getSelectedCrewType();
        String crewTypeName = crewTypeEntity != null ? crewTypeEntity.getName() : "";

        // All seven payment values come from PaymentCoordinator's payment options as they stand at
        // the moment of the call.
        boolean useCashless = PaymentCoordinator.getInstance().getPaymentOptions().useCashless();
        boolean useBonus =  PaymentCoordinator.getInstance().getPaymentOptions().useBonus();
        boolean useCard =  PaymentCoordinator.getInstance().getPaymentOptions().useCard();
        double cardSum =  PaymentCoordinator.getInstance().getPaymentOptions().getCardSum();
        double bonusSum =  PaymentCoordinator.getInstance().getPaymentOptions().getBonusSum();
        double cashSum =  PaymentCoordinator.getInstance().getPaymentOptions().getCashSum();
        double cashlessAmount = PaymentCoordinator.getInstance().getPaymentOptions().getCashlessSum();

        // The cashless flag is sent as true only when cashless is chosen and its sum is positive.
        // For example, useCashless true with a cashless sum of 0 sends false, and the sum 0 is
        // still sent.
        MetricaEvents.trackPaymentDetails(vtmName, cardSum, bonusSum, cashSum,
            useCashless && cashlessAmount > 0, cashlessAmount,
            cityName, useBonus, useCard, crewTypeName, amount);
    }

    /**
     * Reports the active order's state as progress, using "new" when there is no active order.
     */
    public static void trackOrderProgress() {
        CreatedOrder orderEntity = OrderController.getInstance().getActiveOrder();
        String orderStatus = orderEntity != null ? orderEntity.getState() : "new";
        // A "finished" state is not sent from here. trackOrderFinished sends that value through
        // the same trackOrderProgress event.
        if ("finished".equals(orderStatus)) {
            return;
        }
        MetricaEvents.trackOrderProgress(orderStatus);
    }

    public static void trackOrderFinished() {
        MetricaEvents.trackOrderProgress("finished");
    }

    /**
     * Sends the fixed stage "pay_type_defined" through the progress event instead of an order
     * state.
     */
    public static void trackPaymentMethodDefined() {
        MetricaEvents.trackOrderProgress("pay_type_defined");
    }

    public static void trackTipSelected(int tipAmount) {
        MetricaEvents.trackTipSelected(tipAmount);
    }

    /**
     * Nothing is reported until a payment type is set: a null or empty type returns before any
     * other value is read.
     */
    public static void trackPaymentSummary() {
        String paymentType = PaymentCoordinator.getInstance().getPaymentOptions().getCurrentPaymentType();
        if (TextUtils.isEmpty(paymentType)) return;

        VtmInfo vtmInfo = VtmGroupManager.getInstance().findCurrentVtm();
        String vtmName = vtmInfo != null ? vtmInfo.getCompanyName() : "";

        CityInfo cityInfo = VtmGroupManager.getInstance().findSelectedCity();
        String cityName = cityInfo != null ? cityInfo.getName() : "";

        CrewType crewTypeEntity = CrewTypeManager.getInstance().getSelectedCrewType();
        String crewTypeName = crewTypeEntity != null ? crewTypeEntity.getName() : "";

        boolean useCashless = PaymentCoordinator.getInstance().getPaymentOptions().useCashless();
        boolean useBonus =  PaymentCoordinator.getInstance().getPaymentOptions().useBonus();
        boolean useCard =  PaymentCoordinator.getInstance().getPaymentOptions().useCard();

        // Unlike trackPaymentDetails, the cashless flag is sent as chosen, whatever the cashless
        // sum is, and the payment type is sent last.
        MetricaEvents.trackPaymentSummary(vtmName, PaymentCoordinator.getInstance().getPaymentOptions().getCardSum(),
            PaymentCoordinator.getInstance().getPaymentOptions().getBonusSum(),
            PaymentCoordinator.getInstance().getPaymentOptions().getCashSum(),
            useCashless, PaymentCoordinator.getInstance().getPaymentOptions().getCashlessSum(),
            cityName, useBonus, useCard, crewTypeName, paymentType);
    }

    public static void trackRatingSelected(int rating) {
        MetricaEvents.trackRatingSelected(rating);
    }

    public static void trackDiscountSelected(int discount) {
        MetricaEvents.trackDiscountSelected(discount);
    }

    /**
     * Sends the same Vtm, city, crew type and payment fields as trackPaymentSummary to the bonus
     * event. It has no early return and no payment type argument.
     */
    public static void trackBonusPaymentSummary() {
        VtmInfo vtmInfo = VtmGroupManager.getInstance().findCurrentVtm();
        String vtmName = vtmInfo != null ? vtmInfo.getCompanyName() : "";

        CityInfo cityInfo = VtmGroupManager.getInstance().findSelectedCity();
        String cityName = cityInfo != null ? cityInfo.getName() : "";

        CrewType crewTypeEntity = CrewTypeManager.getInstance().getSelectedCrewType();
        String crewTypeName = crewTypeEntity != null ? crewTypeEntity.getName() : "";

        boolean useCashless = PaymentCoordinator.getInstance().getPaymentOptions().useCashless();
        boolean useBonus =  PaymentCoordinator.getInstance().getPaymentOptions().useBonus();
        boolean useCard =  PaymentCoordinator.getInstance().getPaymentOptions().useCard();

        MetricaEvents.trackBonusPaymentSummary(vtmName, PaymentCoordinator.getInstance().getPaymentOptions().getCardSum(),
            PaymentCoordinator.getInstance().getPaymentOptions().getBonusSum(),
            PaymentCoordinator.getInstance().getPaymentOptions().getCashSum(),
            useCashless, PaymentCoordinator.getInstance().getPaymentOptions().getCashlessSum(),
            cityName, useBonus, useCard, crewTypeName);
    }

    public static void trackOrderPopupShown() {
        MetricaEvents.trackOrderPopupShown();
    }
    public static void trackOrderPopupDismissed() {
        MetricaEvents.trackOrderPopupDismissed();
    }

    /**
     * hasHistoryInStore is true when OrderController holds at least one order. A null list counts
     * as no history.
     */
    public static void trackCashlessToggled(boolean isEnabled) {
        List<?> createdOrders = OrderController.getInstance().getOrders();
        boolean hasHistoryInStore = createdOrders != null && !createdOrders.isEmpty();
        MetricaEvents.trackCashlessToggled(isEnabled, hasHistoryInStore);
    }

    public static void trackAppStart() {
        MetricaEvents.trackAppStart();
    }

    public static void trackCallTaxi() {
        MetricaEvents.trackCallTaxi();
    }

    /**
     * Either condition alone switches MetricaClient on, so the resource flag activates it even
     * when the group options disable it. If called before group info is loaded,
     * isYandexMetricEnabled returns true and activation happens anyway.
     */
    public static void initYandexMetrica(){
        boolean isYandexMetricByRes = TaxophoneApplication.instance().getResources().getBoolean(R.bool.yandex_metrica_active);
        if (isYandexMetricEnabled() || isYandexMetricByRes) {
            MetricaClient.activate();
        }
    }

    public static void trackActivityShown() {
        MetricaEvents.trackActivityShown();
    }
    public static void trackSplashShown() {
        MetricaEvents.trackSplashShown();
    }
    public static void trackSettingsOpened() {
        MetricaEvents.trackSettingsOpened();
    }
    public static void trackMenuOpened() {
        MetricaEvents.trackMenuOpened();
    }
    public static void trackSearchQuery(String order) {
        MetricaEvents.trackSearchQuery(order);
    }
    public static void trackLoginStart() {
        MetricaEvents.trackLoginStart();
    }
    public static void trackLogout() {
        MetricaEvents.trackLogout();
    }
    public static void trackRegistration() {
        MetricaEvents.trackRegistration();
    }
    public static void trackProfileUpdate(String orderStatus) {
        MetricaEvents.trackProfileUpdate(orderStatus);
    }
    public static void trackNotificationShown() {
        MetricaEvents.trackNotificationShown();
    }

    public static void trackScreenVisible(Activity screen){
        MetricaEvents.trackScreenVisible(screen);
    }

    public static void trackHelpOpened() {
        MetricaEvents.trackHelpOpened();
    }

    public static void trackFeedbackOpened() {
        MetricaEvents.trackFeedbackOpened();
    }

    // Enabled by default while the group info is not loaded
    private static boolean isYandexMetricEnabled() {
        VtmGroupInfo vtmGroupInfo = VtmGroupManager.getInstance().getGroupInfo();
        if (vtmGroupInfo == null) {
            return true;
        }
        VtmGroupInfo.Options options = vtmGroupInfo.getOptions();
        // Once group info is loaded, missing options mean disabled; only an explicit
        // isUseYandexMetric true enables it.
        return options != null && options.isUseYandexMetric();
    }

    /**
     * Reports where the destination address came from. It returns without reporting when no order
     * is being composed or the order has no destination.
     */
    public static void trackAddressOrigin() {
        UncreatedOrder order = OrderController.getInstance().getUncreatedOrder();
        if (order == null) {
            return;
        }

        AddressBeforeCreating destination = order.getDestinationAddress();

        if (destination == null) {
            return;
        }

        String obtainedFrom = destination.getObtainedFrom();
        // The geocoder name is used only when the address carries coordinates; otherwise the fixed
        // "unrecognized" is sent.
        String geoServiceName = destination.withCoordinates() ? getGeoServiceName() : "unrecognized";

        MetricaEvents.trackAddressOrigin(geoServiceName, obtainedFrom);
    }

    public static void trackOrderDetailsOpened() {
        MetricaEvents.trackOrderDetailsOpened();
    }

    /**
     * Same checks as trackAddressOrigin, applied to the departure address, with one extra flag.
     */
    public static void trackDepartureAddress() {
        UncreatedOrder order = OrderController.getInstance().getUncreatedOrder();
        if (order == null) {
            return;
        }

        AddressBeforeCreating departure = order.getDepartureAddress();

        if (departure == null) {
            return;
        }

        String obtainedFrom = departure.getObtainedFrom();
        String geoServiceName = departure.withCoordinates() ? getGeoServiceName() : "unrecognized";
        // isEnteredByUser is true only when the departure has a non-empty entrance number.
        boolean isEnteredByUser = !TextUtils.isEmpty(departure.getEntranceNumber());

        MetricaEvents.trackDepartureAddress(geoServiceName, obtainedFrom, isEnteredByUser);
    }

    public static void trackChatOpened() {
        MetricaEvents.trackChatOpened();
    }
    public static void trackChatMessage(String message) {
        MetricaEvents.trackChatMessage(message);
    }

    public static void trackMapClosed() {
        MetricaEvents.trackMapClosed();
    }

    /**
     * Passes both strings straight to MetricaClient.reportEvent, without going through
     * MetricaEvents.
     */
    public static void reportYandexEvent(String eventName, String eventHandler) {
        MetricaClient.reportEvent(eventName, eventHandler);
    }

    /**
     * Nothing is reported when no crew type is selected. Otherwise the toggle state is sent with
     * that crew type's name.
     */
    public static void trackFavoriteToggled(boolean isEnabled) {
        CrewType crewTypeEntity = CrewTypeManager.getInstance().getSelectedCrewType();
        if (crewTypeEntity != null) {
            MetricaEvents.trackFavoriteToggled(isEnabled, crewTypeEntity.getName());
        }
    }

    /**
     * A missing Vtm or city is sent as an empty string.
     */
    public static void trackVtmSelected() {
        VtmInfo vtmInfo = VtmGroupManager.getInstance().findCurrentVtm();
        String vtmName = vtmInfo != null ? vtmInfo.getCompanyName() : "";

        CityInfo cityLocationEntity = VtmGroupManager.getInstance().findSelectedCity();
        String cityName = cityLocationEntity != null
            ? cityLocationEntity.getName()
            : "";

        MetricaEvents.trackVtmSelected(vtmName, cityName);
    }

    public static void trackHistoryOpened() {
        MetricaEvents.trackHistoryOpened();
    }

    public static void trackSupportCall() {
        MetricaEvents.trackSupportCall();
    }

    public static void trackDriverRated() {
        MetricaEvents.trackDriverRated();
    }

    public static void trackEmergencyShown() {
        MetricaEvents.trackEmergencyShown();
    }

    public static void trackInvoicesOpened() {
        MetricaEvents.trackInvoicesOpened();
    }

    public static void trackSharedTrip() {
        MetricaEvents.trackSharedTrip();
    }

    public static void trackPromoApplied() {
        MetricaEvents.trackPromoApplied();
    }

    public static void trackMultiStopOrder() {
        MetricaEvents.trackMultiStopOrder();
    }

    public static void trackLocationSelected() {
        MetricaEvents.trackLocationSelected();
    }

    public static void trackAddressEntered() {
        MetricaEvents.trackAddressEntered();
    }

    public static void trackError(Throwable throwable) {
        MetricaEvents.trackError(throwable);
    }

    public static void trackOffersShown() {
        MetricaEvents.trackOffersShown();
    }

    public static void trackCityChanged() {
        MetricaEvents.trackCityChanged();
    }

    /**
     * Reports only when there are more than two addresses: a count of 3 reports and a count of 2
     * does not. A missing uncreated order reports nothing.
     */
    public static void trackMultipleAddresses(){
        UncreatedOrder order = OrderController.getInstance().getUncreatedOrder();
        if(order == null) return;
        if(order.getAddressesCount() > 2){
            MetricaEvents.trackMultipleAddresses();
        }
    }

    /**
     * Maps the geocoder type to the name sent in address events. Any value not listed in the
     * switch falls through to "unrecognized".
     */
    private static String getGeoServiceName(){
        switch (GeocodingService.getInstance().getGeocoderType()){
            case GOOGLE: return "google";
            case LOCAL: return "local_db";
            case DOUBLE_GIS: return "2gis";
            case YANDEX: return "yandex";
            case TM_GEO_SERVICE: return "tmgeoservice";
            case TAXI_MASTER: return "tm";
        }

        return "unrecognized";
    }

    public static void trackGeoLookup() {
        MetricaEvents.trackGeoLookup();
    }

    /**
     * The config check runs first, so PaymentCoordinator is not asked about the client when
     * cashless is switched off in PaymentConfig.
     */
    private static boolean isCashlessAllowed() {
        return PaymentConfig.isCashlessEnabled()
            && PaymentCoordinator.getInstance().isCashlessAllowed(ClientInfoManager.getInstance().getClientInfo());
    }

    public static void trackPaymentMethodSelected() {
        MetricaEvents.trackPaymentMethodSelected();
    }

    public static void trackTripCancelled() {
        MetricaEvents.trackTripCancelled();
    }

    public static void trackDriverCall() {
        MetricaEvents.trackDriverCall();
    }

    public static void trackOrderCopied() {
        MetricaEvents.trackOrderCopied();
    }
}
