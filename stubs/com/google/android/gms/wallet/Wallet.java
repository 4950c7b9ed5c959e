// Stand-in for Google Pay (com.google.android.gms:play-services-wallet), which no registry here
// serves: only the members this app calls. The payment service is not rebuilt (see PaymentsClient).
package com.google.android.gms.wallet;

import android.app.Activity;

public class Wallet {
  public static PaymentsClient getPaymentsClient(Activity activity, WalletOptions options) {
    return new PaymentsClient(options.environment);
  }

  public static final class WalletOptions {
    final int environment;

    private WalletOptions(int environment) {
      this.environment = environment;
    }

    public static final class Builder {
      private int environment = WalletConstants.ENVIRONMENT_PRODUCTION;

      public Builder setEnvironment(int environment) {
        this.environment = environment;
        return this;
      }

      public WalletOptions build() {
        return new WalletOptions(environment);
      }
    }
  }
}
