// Stand-in for the fraud-signal SDK's AldabexAccountIDType (see com.aldabex.mobile.fortersdk.AldabexSDK).
package com.aldabex.mobile.fortersdk.models;

public enum AldabexAccountIDType {
  MERCHANT_ACCOUNT_ID, FACEBOOK_ID, GOOGLE_ID, APPLE_ID
}
