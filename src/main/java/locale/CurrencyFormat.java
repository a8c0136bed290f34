package locale;

import com.zenrenix.taxophone.provider.auth_provider.internal.LocaleSymbols;

import java.util.Locale;

import settings.AppSettings;

/**
 * The locale money amounts and the numbers next to them are written in: the app's language
 * setting, or the device's locale when the setting names none.
 */
public class CurrencyFormat {
    private static CurrencyFormat instance;

    public static synchronized CurrencyFormat getInstance() {
        if (instance == null) {
            instance = new CurrencyFormat();
        }
        return instance;
    }

    /**
     * Read on every call, so a changed language setting applies at once.
     */
    public Locale getLocale() {
        String tag = AppSettings.getInstance().getLocaleTag();
        if (tag == null || tag.trim().isEmpty()) {
            return Locale.getDefault();
        }
        Locale locale = Locale.forLanguageTag(tag.trim().replace(LocaleSymbols.FROM, LocaleSymbols.TO));
        return locale.getLanguage().isEmpty() ? Locale.getDefault() : locale;
    }
}
