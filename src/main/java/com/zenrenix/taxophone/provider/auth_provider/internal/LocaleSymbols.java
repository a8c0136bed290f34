package com.zenrenix.taxophone.provider.auth_provider.internal;

/**
 * Locale tags are stored the Java way ("ru_RU"); BCP 47 parsers want a hyphen ("ru-RU"). Replacing
 * FROM with TO turns the first form into the second.
 */
public final class LocaleSymbols {
    public static final String FROM = "_";
    public static final String TO = "-";

    private LocaleSymbols() {
    }
}
