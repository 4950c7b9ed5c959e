/*
 * Runs Facebook Login for the web layer and answers with the user's name, email and provider
 * token. signIn saves the call and starts the SDK's login. The login activity's result reaches
 * handleOnActivityResult, which passes it to the CallbackManager built in load; the callback
 * registered there then answers the saved call. On success, handleSignInResult first asks the
 * Graph API for name and email, so the call is answered only when that request completes. load
 * must have run before any result arrives, because callbackManager is set only there.
 */
package rbi.android.app;

import android.content.Intent;
import android.os.Bundle;

import com.facebook.AccessToken;
import com.facebook.CallbackManager;
import com.facebook.FacebookCallback;
import com.facebook.FacebookException;
import com.facebook.FacebookSdk;
import com.facebook.GraphRequest;
import com.facebook.login.LoginManager;
import com.facebook.login.LoginResult;
import com.getcapacitor.JSObject;
import com.getcapacitor.NativePlugin;
import com.getcapacitor.Plugin;
import com.getcapacitor.PluginCall;
import com.getcapacitor.PluginMethod;

import java.util.Arrays;

/**
 * This plugin is written to implement Facebook Login on Android.
 */
@NativePlugin(requestCodes = {FacebookLoginPlugin.RC_SIGN_IN})
public class FacebookLoginPlugin extends Plugin {

    // The Facebook SDK starts its login activity under this request code.
    static final int RC_SIGN_IN = 64206;

    // Created in load and fed by handleOnActivityResult. It hands each login result to the
    // callback registered on the LoginManager singleton.
    private CallbackManager callbackManager;

    @Override
    public void load() {
        // The SDK is initialised at most once per process; a plugin loaded again reuses the
        // existing initialisation.
        if (!FacebookSdk.isInitialized()) {
            FacebookSdk.sdkInitialize(getContext().getApplicationContext());
        }
        callbackManager = CallbackManager.Factory.create();
        // The callback sits on the LoginManager singleton rather than on a call. Each branch
        // therefore looks up whichever call is saved at that moment.
        LoginManager.getInstance().registerCallback(callbackManager, new FacebookCallback<LoginResult>() {
            @Override
            public void onSuccess(LoginResult loginResult) {
                // Only success goes on to a Graph request; cancel and error answer straight away.
                handleSignInResult(loginResult.getAccessToken());
            }

            @Override
            public void onCancel() {
                // Cancel and error answer only while a sign-in call is still saved. If none is
                // saved, the event is dropped.
                PluginCall savedCall = getSavedCall();
                if (savedCall != null) {
                    savedCall.error("Sign in cancelled");
                }
            }

            @Override
            public void onError(FacebookException e) {
                PluginCall savedCall = getSavedCall();
                if (savedCall != null) {
                    savedCall.error("Something went wrong", e);
                }
            }
        });
    }

    @PluginMethod
    public void signIn(PluginCall call) {
        // The saved call is answered later by the login callback; a second sign-in before then
        // replaces it.
        saveCall(call);
        LoginManager.getInstance().logInWithReadPermissions(getActivity(), Arrays.asList("public_profile", "email"));
    }

    @Override
    protected void handleOnActivityResult(int requestCode, int resultCode, Intent data) {
        super.handleOnActivityResult(requestCode, resultCode, data);
        // Only the Facebook login's request code is handed to the SDK; results for other codes go
        // to the base class alone.
        if (requestCode == RC_SIGN_IN) {
            callbackManager.onActivityResult(requestCode, resultCode, data);
        }
    }

    /**
     * Name and email are read from the Graph API with the new token; if that fails, the sign-in
     * answers an error.
     */
    private void handleSignInResult(AccessToken accessToken) {
        // The completion callback reads the saved call when the Graph request finishes. If a later
        // signIn replaced the call meanwhile, the newer call receives this answer.
        GraphRequest request = GraphRequest.newMeRequest(accessToken, (object, response) -> {
            PluginCall savedCall = getSavedCall();
            if (savedCall == null) {
                return;
            }
            // A null object means the Graph request gave no user, so the call is rejected and
            // response is not examined.
            if (object == null) {
                savedCall.error("Something went wrong");
                return;
            }
            JSObject jsObject = new JSObject();
            jsObject.put("name", object.optString("name"));
            jsObject.put("email", object.optString("email"));
            // The token comes from the login result captured by this closure, not from the Graph
            // response.
            jsObject.put("providerToken", accessToken.getToken());
            jsObject.put("providerType", "FACEBOOK");
            savedCall.success(jsObject);
        });
        Bundle parameters = new Bundle();
        // Only name and email are asked for. optString gives a default instead of throwing when a
        // field is missing, for example a user with no email.
        parameters.putString("fields", "name,email");
        request.setParameters(parameters);
        request.executeAsync();
    }

    @PluginMethod
    public void signOut(PluginCall call) {
        // Logging out needs no saved call and answers at once.
        LoginManager.getInstance().logOut();
        call.success();
    }
}
