// Stand-in for the fraud-signal SDK's TrackType (see com.aldabex.mobile.fortersdk.AldabexSDK).
package com.aldabex.mobile.fortersdk.models;

public enum TrackType {
  APP_ACTIVE, ACCOUNT_LOGIN, ACCOUNT_LOGOUT, ADD_TO_CART, PAYMENT_INFO, BUY, OTHER
}
