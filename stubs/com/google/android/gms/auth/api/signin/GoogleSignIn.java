// Stand-in for Google sign-in's entry point (see GoogleSignInOptions and GoogleSignInClient).
package com.google.android.gms.auth.api.signin;

import android.content.Context;
import android.content.Intent;
import com.google.android.gms.common.api.ApiException;
import com.google.android.gms.tasks.Task;

public class GoogleSignIn {
  /** Status code of a sign-in that the user cancelled. */
  static final int SIGN_IN_CANCELLED = 12501;

  static GoogleSignInAccount signedInAccount;

  public static GoogleSignInClient getClient(Context context, GoogleSignInOptions options) {
    return new GoogleSignInClient(context.getPackageName(), options);
  }

  public static Task<GoogleSignInAccount> getSignedInAccountFromIntent(Intent data) {
    // Any missing idToken fails as cancelled here; the library succeeds with a null token when no
    // token was requested.
    if (data == null || data.getStringExtra("idToken") == null) {
      return Task.forException(new ApiException(SIGN_IN_CANCELLED, "Sign in cancelled"));
    }
    signedInAccount = new GoogleSignInAccount(
        data.getStringExtra("displayName"), data.getStringExtra("email"), data.getStringExtra("idToken"));
    return Task.forResult(signedInAccount);
  }
}
