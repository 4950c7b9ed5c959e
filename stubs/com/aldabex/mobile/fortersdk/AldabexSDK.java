// Stand-in for the fraud-signal SDK (com.aldabex.mobile.fortersdk), which no registry here serves.
// Its service can't be had: the one instance keeps what it is told (the site, device and account
// ids, the activity lifecycle events, and the tracked navigations and actions in order, with their
// payloads), where a test reads it.
package com.aldabex.mobile.fortersdk;

import android.app.Activity;
import android.app.Application;
import android.os.Bundle;
import com.aldabex.mobile.fortersdk.interfaces.IAldabexSDK;
import com.aldabex.mobile.fortersdk.models.AldabexAccountIDType;
import com.aldabex.mobile.fortersdk.models.NavigationType;
import com.aldabex.mobile.fortersdk.models.TrackType;
import java.util.ArrayList;
import java.util.List;
import org.json.JSONObject;

public class AldabexSDK implements IAldabexSDK {
  private static final AldabexSDK INSTANCE = new AldabexSDK();

  public String siteId;
  public String deviceId;
  public String accountUID;
  public AldabexAccountIDType accountIDType;
  /** Everything tracked, in order, as "kind:type[:details]". */
  public final List<String> events = new ArrayList<>();

  private final Application.ActivityLifecycleCallbacks lifecycleCallbacks =
      new Application.ActivityLifecycleCallbacks() {
        @Override
        public void onActivityCreated(Activity activity, Bundle savedInstanceState) {
          record("lifecycle:created:" + activity.getLocalClassName());
        }

        @Override
        public void onActivityStarted(Activity activity) {
          record("lifecycle:started:" + activity.getLocalClassName());
        }

        @Override
        public void onActivityResumed(Activity activity) {
          record("lifecycle:resumed:" + activity.getLocalClassName());
        }

        @Override
        public void onActivityPaused(Activity activity) {
          record("lifecycle:paused:" + activity.getLocalClassName());
        }

        @Override
        public void onActivityStopped(Activity activity) {
          record("lifecycle:stopped:" + activity.getLocalClassName());
        }

        @Override
        public void onActivitySaveInstanceState(Activity activity, Bundle outState) {}

        @Override
        public void onActivityDestroyed(Activity activity) {
          record("lifecycle:destroyed:" + activity.getLocalClassName());
        }
      };

  public static IAldabexSDK getInstance() {
    return INSTANCE;
  }

  private synchronized void record(String event) {
    events.add(event);
  }

  @Override
  public void init(Application application, String siteId, String deviceId, String accountUID) {
    this.siteId = siteId;
    this.deviceId = deviceId;
    this.accountUID = accountUID;
  }

  @Override
  public Application.ActivityLifecycleCallbacks getActivityLifecycleCallbacks() {
    return lifecycleCallbacks;
  }

  @Override
  public void setAccountUID(AldabexAccountIDType accountIDType, String accountUID) {
    this.accountIDType = accountIDType;
    this.accountUID = accountUID;
  }

  @Override
  public void trackNavigation(NavigationType navigationType, String page) {
    record("navigation:" + navigationType + ":" + page);
  }

  @Override
  public void trackNavigation(NavigationType navigationType, String page, String category, String subCategory, String phone) {
    record("navigation:" + navigationType + ":" + page + ":" + category + ":" + subCategory + ":" + phone);
  }

  @Override
  public void trackAction(TrackType trackType) {
    record("action:" + trackType);
  }

  @Override
  public void trackAction(TrackType trackType, String payload) {
    record("action:" + trackType + ":" + payload);
  }

  @Override
  public void trackAction(TrackType trackType, JSONObject payload) {
    record("action:" + trackType + ":" + payload);
  }
}
