package config;

import preferences.PreferenceStorage;

/**
 * The promo and referral codes of the order being composed, kept in the preferences. A promo code
 * is entered by the user and checked by the server (active, and whether it gives bonuses); a
 * referral code waits (pending) until the first order of the session applies it.
 */
public class MapConfig {
    private static final String PROMO_CODE = "map_config_promo_code";
    private static final String PROMO_ACTIVE = "map_config_promo_active";
    private static final String PROMO_KIND = "map_config_promo_kind";
    private static final String BONUS_APPLIED = "map_config_bonus_applied";
    private static final String PENDING_REFERRAL = "map_config_pending_referral";
    private static final String SESSION_REFERRAL = "map_config_session_referral";
    private static final String KIND_BONUS = "bonus";

    private static MapConfig instance;

    public static synchronized MapConfig getInstance() {
        if (instance == null) {
            instance = new MapConfig();
        }
        return instance;
    }

    /**
     * "" when no promo code is entered.
     */
    public String getPromoCode() {
        return PreferenceStorage.getString(PROMO_CODE);
    }

    /**
     * Forgets the promo code and what the server said about it.
     */
    public void clearPromoCode() {
        PreferenceStorage.remove(PROMO_CODE);
        PreferenceStorage.remove(PROMO_ACTIVE);
        PreferenceStorage.remove(PROMO_KIND);
        PreferenceStorage.remove(BONUS_APPLIED);
    }

    public boolean isPromoActive() {
        return !getPromoCode().isEmpty() && PreferenceStorage.getBoolean(PROMO_ACTIVE, false);
    }

    public boolean isBonusPromo() {
        return KIND_BONUS.equals(PreferenceStorage.getString(PROMO_KIND));
    }

    public boolean isBonusApplied() {
        return PreferenceStorage.getBoolean(BONUS_APPLIED, false);
    }

    /**
     * The referral code waiting to be applied, "" when none.
     */
    public String getPendingReferral() {
        return PreferenceStorage.getString(PENDING_REFERRAL);
    }

    /**
     * The referral code applied in this session, "" when none.
     */
    public String getSessionReferral() {
        return PreferenceStorage.getString(SESSION_REFERRAL);
    }

    /**
     * Applies the pending referral code to the session. The pending code is kept, so it can still
     * be reported.
     */
    public void applyReferral() {
        String pending = getPendingReferral();
        if (!pending.isEmpty()) {
            PreferenceStorage.putString(SESSION_REFERRAL, pending);
        }
    }
}
