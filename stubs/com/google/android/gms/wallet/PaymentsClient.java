// Stand-in for Google Pay's client (see Wallet). With no payment service here it answers not ready
// and a cancelled payment, unless a test's own call sets it otherwise.
package com.google.android.gms.wallet;

import com.google.android.gms.common.api.ApiException;
import com.google.android.gms.tasks.Task;

public class PaymentsClient {
  /** Status code of a payment that the user cancelled. */
  static final int CANCELED = 16;

  private static boolean readyToPay;
  private static String paymentDataJson;

  final int environment;

  PaymentsClient(int environment) {
    this.environment = environment;
  }

  /** For tests only: how the stand-in service answers from now on. */
  public static void setServiceAnswers(boolean ready, String paymentData) {
    readyToPay = ready;
    paymentDataJson = paymentData;
  }

  public Task<Boolean> isReadyToPay(IsReadyToPayRequest request) {
    return Task.forResult(readyToPay);
  }

  public Task<PaymentData> loadPaymentData(PaymentDataRequest request) {
    if (paymentDataJson == null) {
      return Task.forException(new ApiException(CANCELED, "Payment cancelled"));
    }
    return Task.forResult(new PaymentData(paymentDataJson));
  }
}
