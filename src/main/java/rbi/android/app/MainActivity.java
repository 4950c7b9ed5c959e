/*
 * Hosts the Capacitor web app in one activity, connecting native plugins, edge-to-edge layout, a
 * custom WebView client and analytics and push SDKs to the activity lifecycle. onCreate registers
 * plugins before the bridge exists, then installs RbiWebViewClient, inset padding, geofence
 * permission checks and SDK setup, and swallows only one known API 33 splash-screen crash. The
 * cdp_provider string resource steers many branches: when it is "amplitude", Braze and AppsFlyer
 * are configured and Braze sessions follow onResume and onPause; otherwise mParticle handles push
 * registration after the notification permission result. On API level 36 the WebView client is
 * installed only after repeated checks on the main-thread handler find the bridge's WebView.
 */
package rbi.android.app;

import android.content.Intent;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageManager;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.text.TextUtils;
import android.util.Log;
import android.view.View;
import android.webkit.WebView;

import androidx.annotation.NonNull;
import androidx.core.graphics.Insets;
import androidx.core.view.ViewCompat;
import androidx.core.view.WindowCompat;
import androidx.core.view.WindowInsetsCompat;

import com.appsflyer.AppsFlyerLib;
import com.braze.Braze;
import com.braze.configuration.BrazeConfig;
import com.braze.ui.inappmessage.BrazeInAppMessageManager;
import com.getcapacitor.Bridge;
import com.getcapacitor.BridgeActivity;
import com.mparticle.MParticle;

import java.util.Arrays;

import rbi.android.app.LiveUpdates.LiveUpdatesPlugin;

public class MainActivity extends BridgeActivity {

  /**
   * Exact permission name looked for in the permissions array of onRequestPermissionsResult to
   * decide whether mParticle push registration is considered.
   */
  static final String POST_NOTIFICATIONS = "android.permission.POST_NOTIFICATIONS";
  // Braze expects the session timeout duration in seconds.
  private static final int BRAZE_SESSION_TIMEOUT_SECONDS = 50;
  /**
   * The retry chain starts at 2, so a limit of 3 allows two readiness checks, about 50 ms and 100
   * ms after scheduling, before the runnable throws.
   */
  private static final int MAX_CAPACITOR_INIT_RETRIES = 3;
  private static final int CAPACITOR_INIT_RETRY_DELAY_MS = 50;

  /**
   * Static, so it is shared by every instance; delayed readiness checks are posted here so they
   * run on the UI thread.
   */
  private static final Handler MAIN_HANDLER = new Handler(Looper.getMainLooper());

  @Override
  public void onCreate(Bundle savedInstanceState) {
    try {
      // Plugins must be registered before super.onCreate, which builds the Capacitor bridge from
      // the registered list.
      registerCustomPlugins();
      super.onCreate(savedInstanceState);

      // Draw behind the system bars; the insets are applied as padding below
      WindowCompat.setDecorFitsSystemWindows(getWindow(), false);

      // Needs the bridge that super.onCreate creates; on API level 36 installation is deferred, so
      // the remaining steps run before the client is set there.
      useRbiWebViewClient();

      View rootView = this.getBridge().getActivity().findViewById(android.R.id.content);

      ViewCompat.setOnApplyWindowInsetsListener(
          rootView,
          (view, windowInsets) -> {
            Insets systemBarsInsets = windowInsets.getInsets(WindowInsetsCompat.Type.systemBars());
            view.setPadding(
                systemBarsInsets.left, systemBarsInsets.top,
                systemBarsInsets.right, systemBarsInsets.bottom);
            // Returning the insets unconsumed lets child views still receive them.
            return windowInsets;
          });

      if (Geofences.isEnabled(getApplicationContext())) {
        Geofences.checkForLocationPermission(this, getApplicationContext());
      }

      // Remote WebView debugging is on only for debuggable builds, tested through the
      // FLAG_DEBUGGABLE bit of the app's flags.
      WebView.setWebContentsDebuggingEnabled(
          (getApplicationInfo().flags & ApplicationInfo.FLAG_DEBUGGABLE) != 0);
      this.initializeSDKs();
    } catch (RuntimeException re) {
      // Only a NullPointerException from the API 33 splash-screen transfer is swallowed; any other
      // failure, or the same one on another API level, is rethrown. When it is swallowed, every
      // step after the failing one is skipped for this onCreate.
      if (Build.VERSION.SDK_INT != Build.VERSION_CODES.TIRAMISU || !isSurfaceControlSplashScreenIssue(re))
        throw re;
    }
  }

  @Override
  public void onStart() {
    super.onStart();

    String pushProvider = this.getString(R.string.push_notification_provider);

    // Push registration through mParticle happens on every start when push_notification_provider
    // is exactly "mparticle"; a null MParticle instance skips it silently.
    if (pushProvider.equals("mparticle")) {

      String senderId = this.getString(R.string.gcm_defaultSenderId);

      MParticle instance = MParticle.getInstance();

      if (instance != null) {
        instance.Messaging().enablePushNotifications(senderId);
      }
    }
  }

  @Override
  public void onResume() {
    super.onResume();

    // Braze sessions open here and close in onPause, so each resume and pause pair brackets one
    // session; the in-app message manager is registered and unregistered in the same pairs.
    if (isAmplitudeCdpEnabled()) {
      Braze braze = Braze.getInstance(this.getApplicationContext());
      if (braze != null) {
        braze.openSession(this);
        BrazeInAppMessageManager.getInstance().registerInAppMessageManager(this);
      }
    }
  }

  @Override
  public void onPause() {
    super.onPause();

    if (isAmplitudeCdpEnabled()) {
      Braze braze = Braze.getInstance(this.getApplicationContext());
      if (braze != null) {
        braze.closeSession(this);
        BrazeInAppMessageManager.getInstance().unregisterInAppMessageManager(this);
      }
    }
  }

  @Override
  public void onNewIntent(Intent intent) {
    super.onNewIntent(intent);
    // Replaces the stored intent so later getIntent calls see the newest intent rather than the
    // one that created the activity.
    setIntent(intent);
  }

  /**
   * Logs the push token registered with Braze to mParticle after a permission result. The call
   * goes through only when POST_NOTIFICATIONS was among the requested permissions, every entry in
   * grantResults is PERMISSION_GRANTED, the token is non-empty, mParticle is initialised and the
   * CDP is not amplitude. For example, {POST_NOTIFICATIONS} with {PERMISSION_GRANTED} passes,
   * {PERMISSION_DENIED} stops it, and an empty grantResults counts as granted.
   */
  private void registerPushOnMparticle(String[] permissions, int[] grantResults) {
    // Runs before any permission check, so Braze.getInstance is called on every result callback.
    String registeredToken = Braze.getInstance(this.getApplicationContext()).getRegisteredPushToken();
    boolean canMakeMparticleCall = registeredToken != null && !registeredToken.isEmpty()
        && MParticle.getInstance() != null;

    // Don't make mparticle call if either permissions wasn't granted or the user didn't
    // request for the permission.
    if (Arrays.asList(permissions).contains(POST_NOTIFICATIONS)) {
      boolean hasPostNotificationsCompleted = true;
      for (int value : grantResults) {
        if (value != PackageManager.PERMISSION_GRANTED) {
          hasPostNotificationsCompleted = false;
          break;
        }
      }
      if (!this.isAmplitudeCdpEnabled() && hasPostNotificationsCompleted && canMakeMparticleCall) {
        String senderId = this.getString(R.string.gcm_defaultSenderId);
        MParticle.getInstance().logPushRegistration(registeredToken, senderId);
      }
    }
  }

  @Override
  public void onRequestPermissionsResult(
      int requestCode,
      @NonNull String[] permissions,
      @NonNull int[] grantResults) {
    super.onRequestPermissionsResult(requestCode, permissions, grantResults);

    // Allow Geofences plugin to manually handle the permission callbacks
    Geofences.handleOnRequestPermissionsResult(this, requestCode, grantResults);
    // Runs after the geofence handler for every request code, so it tells notification results
    // apart by the permissions array, not by the code.
    registerPushOnMparticle(permissions, grantResults);
  }

  /**
   * Reads the cdp_provider resource on each call; the comparison is exact and case-sensitive.
   */
  private boolean isAmplitudeCdpEnabled() {
    String cdpProvider = this.getString(R.string.cdp_provider);
    return "amplitude".equals(cdpProvider);
  }

  /**
   * Recognises the crash only when three checks all hold: it is a NullPointerException, its
   * message mentions SurfaceControl.checkNotReleased, and some stack frame is
   * ActivityThread.syncTransferSplashscreenViewTransaction. A null message returns false.
   */
  private boolean isSurfaceControlSplashScreenIssue(Throwable er) {
    if (!(er instanceof NullPointerException))
      return false;

    String message = er.getMessage();

    if (message == null || !message.contains("SurfaceControl.checkNotReleased"))
      return false;

    for (StackTraceElement stackTrace : er.getStackTrace()) {
      if (stackTrace.getClassName().equals("android.app.ActivityThread")
          && stackTrace.getMethodName().equals("syncTransferSplashscreenViewTransaction"))
        return true;
    }

    return false;
  }

  private void registerCustomPlugins() {

    registerPlugin(DatadogPlugin.class);
    registerPlugin(MParticleProviderPlugin.class);
    registerPlugin(MParticleSessionManagerPlugin.class);
    registerPlugin(AldabexWebviewIntegrationPlugin.class);
    registerPlugin(FirebasePerformancePlugin.class);
    registerPlugin(GooglePayPlugin.class);
    registerPlugin(LiveUpdatesPlugin.class);
    registerPlugin(MParticleConsentStatePlugin.class);

    // AmplitudeProviderPlugin is registered only for the amplitude CDP, whereas BrazePlugin is
    // registered in every configuration.
    if (isAmplitudeCdpEnabled()) {
      registerPlugin(AmplitudeProviderPlugin.class);
    }
    registerPlugin(BrazePlugin.class);

    // Login plugins are added only when their client ID resources are non-empty, so a build
    // without those IDs never exposes them to the web app.
    if (!TextUtils.isEmpty(this.getString(R.string.facebook_app_id))) {
      registerPlugin(FacebookLoginPlugin.class);
    }

    if (!TextUtils.isEmpty(this.getString(R.string.server_client_id))) {
      registerPlugin(GoogleLoginPlugin.class);
    }
  }

  private void useRbiWebViewClient() {
    // On API level 36 the client is set asynchronously once the bridge's WebView exists; on other
    // levels it is set at once, and a null bridge would throw NullPointerException.
    if (Build.VERSION.SDK_INT == 36) {
      runWhenCapacitorReady(() -> {
        Bridge bridge = getBridge();
        if (bridge != null) {
          bridge.setWebViewClient(new RbiWebViewClient(bridge));
        } else {
          throw new RuntimeException("Failed to initialize bridge after retries on Android 16");
        }
      });
    } else {
      Bridge bridge = getBridge();
      bridge.setWebViewClient(new RbiWebViewClient(bridge));
    }
  }

  private void runWhenCapacitorReady(Runnable action) {
    // Polls on the main thread until the bridge and its WebView are available
    runWhenCapacitorReadyWithRetries(action, 2);
  }  

  /**
   * Each attempt posts itself with a 50 ms delay, so the checks never block onCreate; if the
   * WebView is still missing at attempt MAX_CAPACITOR_INIT_RETRIES, it throws on the main thread.
   */
  private void runWhenCapacitorReadyWithRetries(Runnable action, int currentRetry) {
    MAIN_HANDLER.postDelayed(new Runnable() {
      @Override
      public void run() {
        if (isCapacitorFullyReady()) {
          action.run();
        } else if (currentRetry < MAX_CAPACITOR_INIT_RETRIES) {
          runWhenCapacitorReadyWithRetries(action, currentRetry + 1);
        } else {
          throw new RuntimeException("Capacitor bridge failed to initialize after " + MAX_CAPACITOR_INIT_RETRIES + " retries");
        }
      }
    }, CAPACITOR_INIT_RETRY_DELAY_MS);
  }

  private boolean isCapacitorFullyReady() {
    Bridge bridge = getBridge();
    // Both the bridge and its WebView must exist; either being null means not ready.
    return bridge != null && bridge.getWebView() != null;
  }

  private void initializeBrazePushNotifications() {
    String brazeApiKey = this.getString(R.string.com_braze_api_key);
    String brazeSenderId = this.getString(R.string.com_braze_firebase_cloud_messaging_sender_id);
    String customEndpoint = this.getString(R.string.com_braze_custom_endpoint);

    // Ensure Braze configuration is valid
    if (TextUtils.isEmpty(brazeApiKey) || TextUtils.isEmpty(brazeSenderId) || TextUtils.isEmpty(customEndpoint)) {
      // If the key, sender ID or endpoint is missing, Braze is left unconfigured and the activity
      // continues without throwing.
      Log.e("MainActivity", "Missing Braze configuration - user creation will fail");
      return;
    }

    BrazeConfig config = new BrazeConfig.Builder()
        .setApiKey(brazeApiKey)
        .setIsFirebaseCloudMessagingRegistrationEnabled(true)
        .setCustomEndpoint(customEndpoint)
        .setFirebaseCloudMessagingSenderIdKey(brazeSenderId)
        // Enable automatic push deep link handling
        .setHandlePushDeepLinksAutomatically(true)
        .setPushDeepLinkBackStackActivityEnabled(true)
        .setInAppMessageTestPushEagerDisplayEnabled(true) // Show test in-app messages immediately
        .setSessionTimeout(BRAZE_SESSION_TIMEOUT_SECONDS)
        .setIsSessionStartBasedTimeoutEnabled(true)
        .build();

    Braze.configure(this, config);
  }

  private void initializeAppsFlyer() {
    String attributionProvider = this.getString(R.string.attribution_provider);
    boolean isAppsFlyerProvider = attributionProvider.equals("appsflyer");
    String devKey = this.getString(R.string.appsflyer_dev_key);

    // Starts AppsFlyer only for the amplitude CDP with attribution_provider exactly "appsflyer";
    // waitForCustomerUserId(true) makes it hold off until a customer user ID is set.
    if (this.isAmplitudeCdpEnabled() && isAppsFlyerProvider && devKey != null) {
      AppsFlyerLib.getInstance().init(devKey, null, this);
      AppsFlyerLib.getInstance().waitForCustomerUserId(true);
      AppsFlyerLib.getInstance().start(this);
    }
  }

  /**
   * Any exception from Braze or AppsFlyer setup is logged and swallowed here, so it never reaches
   * the catch in onCreate and the activity keeps running.
   */
  private void initializeSDKs() {
    try {
      if (this.isAmplitudeCdpEnabled()) {
        this.initializeBrazePushNotifications();
        this.initializeAppsFlyer();
      }
      else {
        Log.d("MainActivity", "Using mParticle CDP configuration");
      }
    } catch (Exception e) {
      Log.e("MainActivity", "Error initializing SDKs: " + e.getMessage(), e);
    }
  }
}
