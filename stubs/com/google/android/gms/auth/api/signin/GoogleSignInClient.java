// Stand-in for Google sign-in's client (see GoogleSignInOptions). The sign-in service and its
// account picker are not rebuilt: the sign-in intent names the picker's action, and its result
// intent carries the chosen account as the extras "displayName", "email" and "idToken".
package com.google.android.gms.auth.api.signin;

import android.content.Intent;
import com.google.android.gms.tasks.Task;

public class GoogleSignInClient {
  static final String ACTION_SIGN_IN = "com.google.android.gms.auth.GOOGLE_SIGN_IN";

  private final String packageName;
  private final GoogleSignInOptions options;

  GoogleSignInClient(String packageName, GoogleSignInOptions options) {
    this.packageName = packageName;
    this.options = options;
  }

  public Intent getSignInIntent() {
    return new Intent(ACTION_SIGN_IN)
        .putExtra("packageName", packageName)
        .putExtra("serverClientId", options.idTokenClientId);
  }

  /**
   * Done at once here; Play services signs out asynchronously.
   */
  public Task<Void> signOut() {
    GoogleSignIn.signedInAccount = null;
    return Task.forResult(null);
  }
}
