// Stand-in for Google Pay's payment request (see Wallet): the request JSON as given.
package com.google.android.gms.wallet;

public class PaymentDataRequest {
  final String json;

  private PaymentDataRequest(String json) {
    this.json = json;
  }

  public static PaymentDataRequest fromJson(String json) {
    return new PaymentDataRequest(json);
  }
}
