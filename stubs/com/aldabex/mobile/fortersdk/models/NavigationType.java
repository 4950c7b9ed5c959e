// Stand-in for the fraud-signal SDK's NavigationType (see com.aldabex.mobile.fortersdk.AldabexSDK).
package com.aldabex.mobile.fortersdk.models;

public enum NavigationType {
  PRODUCT, ACCOUNT, SEARCH, CART, CHECKOUT, HELP, APP
}
