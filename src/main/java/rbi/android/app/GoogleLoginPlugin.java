/*
 * Connects Google Sign-In to the web layer. load builds a single sign-in client from string
 * resources. signIn saves the call and launches the sign-in activity, and the activity result
 * under RC_SIGN_IN resolves that saved call with the account's name, email and ID token. load must
 * run before signIn or signOut, since both use the client it sets. signOut ends the client's
 * session and resolves at once, while refresh always rejects.
 */
package rbi.android.app;

import android.content.Intent;

import com.getcapacitor.JSObject;
import com.getcapacitor.NativePlugin;
import com.getcapacitor.Plugin;
import com.getcapacitor.PluginCall;
import com.getcapacitor.PluginMethod;
import com.google.android.gms.auth.api.signin.GoogleSignIn;
import com.google.android.gms.auth.api.signin.GoogleSignInAccount;
import com.google.android.gms.auth.api.signin.GoogleSignInClient;
import com.google.android.gms.auth.api.signin.GoogleSignInOptions;
import com.google.android.gms.common.api.ApiException;
import com.google.android.gms.common.api.Scope;
import com.google.android.gms.tasks.Task;

import org.json.JSONArray;
import org.json.JSONException;

/**
 * This plugin is written to implement Google Sign In on Android.
 */
@NativePlugin(requestCodes = {GoogleLoginPlugin.RC_SIGN_IN})
public class GoogleLoginPlugin extends Plugin {

    // The plugin annotation and the result check share this code, so the returned activity result
    // is routed here.
    static final int RC_SIGN_IN = 1337;

    private GoogleSignInClient googleSignInClient;

    @Override
    public void load() {
        String serverClientId = getContext().getString(R.string.server_client_id);
        // Any text other than true, ignoring case, leaves the server auth code request off.
        boolean forceCodeForRefreshToken = Boolean.parseBoolean(getContext().getString(R.string.forceCodeForRefreshToken));

        GoogleSignInOptions.Builder builder = new GoogleSignInOptions.Builder(GoogleSignInOptions.DEFAULT_SIGN_IN)
                .requestIdToken(serverClientId)
                .requestEmail();
        if (forceCodeForRefreshToken) {
            // Asks for a server auth code with forced refresh-token issue, using the same client
            // ID as the ID token.
            builder = builder.requestServerAuthCode(serverClientId, true);
        }

        // Default scopes; the first one is passed separately to requestScopes.
        try {
            JSObject scopesConfig = new JSObject("{\"scopes\": [\"profile\",\"email\"]}");
            JSONArray scopesArray = scopesConfig.getJSONArray("scopes");
            // The array has one slot fewer than the list because the first entry goes to scopeOne;
            // with two scopes, it has length 1 and holds email.
            Scope[] scopes = new Scope[scopesArray.length() - 1];
            Scope scopeOne = new Scope(scopesArray.getString(0));
            for (int index = 1; index < scopesArray.length(); index++) {
                Scope scope = new Scope(scopesArray.getString(index));
                scopes[index - 1] = scope;
            }
            builder.requestScopes(scopeOne, scopes);
        } catch (JSONException e) {
            // A parse failure skips the extra scopes, but the client is still built.
            e.printStackTrace();
        }

        GoogleSignInOptions signInOptions = builder.build();

        googleSignInClient = GoogleSignIn.getClient(getContext(), signInOptions);
    }

    @PluginMethod
    public void signIn(PluginCall call) {
        // The call is saved so handleSignInResult can resolve it after the activity returns.
        saveCall(call);
        Intent signInIntent = googleSignInClient.getSignInIntent();
        startActivityForResult(call, signInIntent, RC_SIGN_IN);
    }

    @Override
    protected void handleOnActivityResult(int requestCode, int resultCode, Intent data) {
        super.handleOnActivityResult(requestCode, resultCode, data);
        if (requestCode == RC_SIGN_IN) {
            // A failed or cancelled sign-in comes out as an ApiException in handleSignInResult.
            Task<GoogleSignInAccount> task = GoogleSignIn.getSignedInAccountFromIntent(data);
            handleSignInResult(task);
        }
    }

    private void handleSignInResult(Task<GoogleSignInAccount> completedTask) {
        PluginCall savedCall = getSavedCall();
        // With no pending call there is nothing to answer, so the result is dropped.
        if (savedCall == null) {
            return;
        }

        try {
            GoogleSignInAccount account = completedTask.getResult(ApiException.class);
            JSObject jsObject = new JSObject();
            jsObject.put("name", account.getDisplayName());
            jsObject.put("email", account.getEmail());
            // This is the ID token issued for serverClientId, as requested in load.
            jsObject.put("providerToken", account.getIdToken());
            jsObject.put("providerType", "GOOGLE");
            savedCall.success(jsObject);
        } catch (ApiException e) {
            savedCall.error("Something went wrong", e);
        }
    }

    @PluginMethod
    public void refresh(PluginCall call) {
        call.error("I don't know how to refresh token on Android");
    }

    @PluginMethod
    public void signOut(PluginCall call) {
        googleSignInClient.signOut();
        call.success();
    }
}
