/*
 * Tests the mParticle plugins under the mcc001 resource qualifier, with which the app starts
 * mParticle. The session plugin answers the SDK's current session id. The consent plugin sets GDPR
 * consent on the current user and fails while there is none.
 */
package rbi.android.app;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import com.mparticle.MParticle;
import com.mparticle.identity.MParticleUser;
import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;

@RunWith(RobolectricTestRunner.class)
@Config(qualifiers = "mcc001")
public class MParticlePluginsTest {

  @Test
  public void getSessionAnswersTheCurrentSessionId() throws Exception {
    TestApp app = TestApp.launch();
    // mParticle begins a session on its own thread when the app logs something.
    MParticle.getInstance().logScreen("home");
    // Polls up to 500 times with 10 ms sleeps, about 5 s, running main looper tasks each time,
    // until the SDK has a session.
    for (int i = 0; i < 500 && MParticle.getInstance().getCurrentSession() == null; i++) {
      Thread.sleep(10);
      TestApp.idle();
    }
    JSONObject answer = app.call("MParticleSessionManagerPlugin", "getSession", "{}");
    assertEquals(MParticle.getInstance().getCurrentSession().getSessionID(),
        answer.getJSONObject("data").getLong("sessionId"));
  }

  @Test
  public void consentIsSetOnTheCurrentUserAndRefusedWithoutOne() throws Exception {
    TestApp app = TestApp.launch();
    String options = "{purpose: 'marketing', consented: true}";
    // Right after launch no user is current, so the call fails.
    assertFalse(app.call("MParticleConsentStatePlugin", "setConsentState", options).getBoolean("success"));

    // No identity server answers here: the current user is seeded as the SDK's login would.
    ((com.mparticle.internal.e) MParticle.getInstance().Internal().a()).a(42L, false);
    // With user 42 current, the same options now succeed and land on that user's GDPR state under
    // the purpose "marketing".
    assertTrue(app.call("MParticleConsentStatePlugin", "setConsentState", options).getBoolean("success"));
    MParticleUser user = MParticle.getInstance().Identity().getCurrentUser();
    assertTrue(user.getConsentState().getGDPRConsentState().get("marketing").isConsented());
  }
}
