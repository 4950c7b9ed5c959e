// Stand-in for Google Pay's readiness request (see Wallet): the request JSON as given.
package com.google.android.gms.wallet;

public class IsReadyToPayRequest {
  final String json;

  private IsReadyToPayRequest(String json) {
    this.json = json;
  }

  public static IsReadyToPayRequest fromJson(String json) {
    return new IsReadyToPayRequest(json);
  }
}
