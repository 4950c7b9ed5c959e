// Stand-in for Google sign-in (com.google.android.gms:play-services-auth), which no registry here
// serves: the options builder keeps what it is given.
package com.google.android.gms.auth.api.signin;

import com.google.android.gms.common.api.Scope;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

public class GoogleSignInOptions {
  /**
   * Empty here; the library's default requests the user's ID and basic profile.
   */
  public static final GoogleSignInOptions DEFAULT_SIGN_IN = new Builder().build();

  final String idTokenClientId;
  final String serverAuthCodeClientId;
  final boolean forceCodeForRefreshToken;
  final boolean email;
  final List<Scope> scopes;

  private GoogleSignInOptions(Builder builder) {
    idTokenClientId = builder.idTokenClientId;
    serverAuthCodeClientId = builder.serverAuthCodeClientId;
    forceCodeForRefreshToken = builder.forceCodeForRefreshToken;
    email = builder.email;
    scopes = new ArrayList<>(builder.scopes);
  }

  public static final class Builder {
    private String idTokenClientId;
    private String serverAuthCodeClientId;
    private boolean forceCodeForRefreshToken;
    private boolean email;
    private final List<Scope> scopes = new ArrayList<>();

    public Builder() {}

    public Builder(GoogleSignInOptions options) {
      idTokenClientId = options.idTokenClientId;
      serverAuthCodeClientId = options.serverAuthCodeClientId;
      forceCodeForRefreshToken = options.forceCodeForRefreshToken;
      email = options.email;
      scopes.addAll(options.scopes);
    }

    /**
     * The library rejects an empty server client ID; this stub takes any value.
     */
    public Builder requestIdToken(String serverClientId) {
      idTokenClientId = serverClientId;
      return this;
    }

    public Builder requestEmail() {
      email = true;
      return this;
    }

    public Builder requestServerAuthCode(String serverClientId, boolean forceCodeForRefreshToken) {
      serverAuthCodeClientId = serverClientId;
      this.forceCodeForRefreshToken = forceCodeForRefreshToken;
      return this;
    }

    public Builder requestScopes(Scope scope, Scope... scopes) {
      this.scopes.add(scope);
      this.scopes.addAll(Arrays.asList(scopes));
      return this;
    }

    public GoogleSignInOptions build() {
      return new GoogleSignInOptions(this);
    }
  }
}
