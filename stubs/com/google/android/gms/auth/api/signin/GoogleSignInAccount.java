// Stand-in for Google sign-in's account (see GoogleSignInOptions): what a sign-in result carries.
package com.google.android.gms.auth.api.signin;

public class GoogleSignInAccount {
  private final String displayName;
  private final String email;
  private final String idToken;

  GoogleSignInAccount(String displayName, String email, String idToken) {
    this.displayName = displayName;
    this.email = email;
    this.idToken = idToken;
  }

  public String getDisplayName() {
    return displayName;
  }

  public String getEmail() {
    return email;
  }

  public String getIdToken() {
    return idToken;
  }
}
