// Stand-in for the fraud-signal SDK (com.aldabex.mobile.fortersdk), which no registry here serves:
// only the members this app calls. Its service can't be had (see AldabexSDK).
package com.aldabex.mobile.fortersdk.interfaces;

import android.app.Application;
import com.aldabex.mobile.fortersdk.models.AldabexAccountIDType;
import com.aldabex.mobile.fortersdk.models.NavigationType;
import com.aldabex.mobile.fortersdk.models.TrackType;
import org.json.JSONObject;

public interface IAldabexSDK {
  void init(Application application, String siteId, String deviceId, String accountUID);

  Application.ActivityLifecycleCallbacks getActivityLifecycleCallbacks();

  void setAccountUID(AldabexAccountIDType accountIDType, String accountUID);

  void trackNavigation(NavigationType navigationType, String page);

  void trackNavigation(NavigationType navigationType, String page, String category, String subCategory, String phone);

  void trackAction(TrackType trackType);

  void trackAction(TrackType trackType, String payload);

  void trackAction(TrackType trackType, JSONObject payload);
}
