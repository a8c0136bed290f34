package com.google.android.gms.wallet;

import android.content.Context;

/**
 * Stand-in for Google Pay's {@code com.google.android.gms.wallet.Wallet} (play-services-wallet,
 * which Maven Central does not serve): only the options builder and the payments client factory
 * the app calls. The client it hands out answers "not ready" and never pays.
 */
public final class Wallet {

    private Wallet() {
    }

    public static PaymentsClient getPaymentsClient(Context context, WalletOptions options) {
        return new PaymentsClient(context, options);
    }

    /**
     * The environment (1 production, 3 test) and the theme of the Google Pay sheet.
     */
    public static final class WalletOptions {
        public final int environment;
        public final int theme;

        private WalletOptions(int environment, int theme) {
            this.environment = environment;
            this.theme = theme;
        }

        public static final class Builder {
            private int environment = 3;
            private int theme = 1;

            public Builder setEnvironment(int environment) {
                this.environment = environment;
                return this;
            }

            public Builder setTheme(int theme) {
                this.theme = theme;
                return this;
            }

            public WalletOptions build() {
                return new WalletOptions(environment, theme);
            }
        }
    }
}
