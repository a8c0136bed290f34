/*
 * Maps a language to a language_COUNTRY locale string, and gives null while GeocodingService is
 * disabled.
 */
package app.geo;

import java.util.Collections;
import java.util.HashMap;
import java.util.Locale;
import java.util.Map;

import geocoding.GeocodingService;
import locale.CurrencyFormat;

public abstract class LocaleMapper {

    /**
     * Only five languages are mapped; any other language falls back to en_US.
     */
    private static final Map localeCodes = Collections.unmodifiableMap(new HashMap() {{
        put("ru", "ru_RU");
        put("uk", "uk_UA");
        put("be", "be_BY");
        put("tr", "tr_TR");
        put("en", "en_US");
    }});

    public static String getLocaleCode(Locale locale) {
        if(!GeocodingService.getInstance().isEnabled()) {
            return null;
        }

        final String en = (String) localeCodes.get("en");

        if(locale == null) {
            return en;
        }
        // For a non-null locale the lookup uses the language of the CurrencyFormat locale: "uk"
        // gives "uk_UA", while "de" falls back to "en_US".
        String localeCode = (String) localeCodes.get(CurrencyFormat.getInstance().getLocale().getLanguage());

        return localeCode != null ? localeCode : en;
    }
}
