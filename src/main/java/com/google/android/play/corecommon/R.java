package com.google.android.play.corecommon;

/**
 * Convenience class that offers access to Google Play Core common resource IDs at runtime.
 */
public final class R {

  private R() {}

  public static final class style {
    private style() {}

    public static int Theme_PlayCore_Transparent = 2131689942;
  }
}
