/*
 * Robolectric tests of the MobileInsight SDK end to end. Each test starts the local analytics
 * server with a JSON config, calls init, and consumes init's first request before checking later
 * ones. Events are added through MobileInsight or MobileInsightBinding. drain waits for the SDK's
 * background work, and nextRequest blocks until the server receives the next request, so
 * assertions see requests in the order they were sent. Lifecycle tests drive PuzzmatsuActivity and
 * the main looper's clock to cross session boundaries.
 */
package jp.co.weltalin.android.mobileinsight;

import static android.os.Looper.getMainLooper;
import static java.util.Arrays.asList;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.net.Uri;

import java.time.Duration;

import com.pridatra.puzzmatsu2.PuzzmatsuActivity;

import jp.co.weltalin.android.mobileinsight.core.log.EventLogStore;
import jp.co.weltalin.android.mobileinsight.core.log.RecentEventLog;
import jp.co.weltalin.android.mobileinsight.core.store.IdentifierStore;
import jp.co.weltalin.android.mobileinsight.defaultevent.MISearchEvent;
import jp.co.weltalin.android.mobileinsight.util.AppUpdateUtil;
import jp.co.weltalin.android.mobileinsight.util.TimeUtil;

import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowLog;

/** Jobs 19-26: MobileInsight and MobileInsightBinding called as Unity calls them. */
@RunWith(RobolectricTestRunner.class)
public class MobileInsightTest extends AnalyticsTestCase {

    /**
     * Starts the SDK and waits until its background start work, including the first send, has
     * finished.
     */
    private void init() throws Exception {
        MobileInsight.init(app, ID, SECRET);
        drain();
    }

    @Test
    public void initLogsUpdateAndStartsTheSession() throws Exception {
        startServer("{}");
        // After checkVersion with "0.9", init's request carries an update event ahead of
        // session_start.
        AppUpdateUtil.checkVersion(app, "0.9");
        init();
        JSONObject request = nextRequest();
        assertEquals(asList("update", "session_start"), eventNames(request));
        String uuid = IdentifierStore.getTemporaryUuid(app);
        assertNotNull(uuid);
        assertEquals(uuid, request.getJSONObject("meta").getJSONObject("identifier").getString("temporary_uuid"));
        // Logs are removed from the store once they are sent.
        assertEquals(0, EventLogStore.loadEventLogs(app).length());

        // A second init keeps the same temporary UUID.
        MobileInsight.init(app, ID, SECRET);
        assertEquals(uuid, IdentifierStore.getTemporaryUuid(app));
    }

    @Test
    public void sessionsContinueWithinFiveMinutesAndRenewAfter() throws Exception {
        startServer("{}");
        init();
        nextRequest();
        ActivityController<PuzzmatsuActivity> activity = Robolectric.buildActivity(PuzzmatsuActivity.class).setup();
        // An immediate pause and resume, of both the activity and MobileInsight, neither ends the
        // session nor logs anything.
        activity.pause();
        activity.resume();
        MobileInsight.onPause();
        MobileInsight.onResume();
        drain();
        assertTrue(server.requests.isEmpty());
        assertEquals(0, EventLogStore.loadEventLogs(app).length());

        activity.pause();
        long paused = TimeUtil.now();
        // 301 seconds is one more than five minutes (300 s). The main looper's clock is the one
        // the SDK reads, so this crosses the session boundary.
        shadowOf(getMainLooper()).idleFor(Duration.ofSeconds(301));
        activity.resume();
        drain();
        JSONObject request = nextRequest();
        // The new session_start records the time of the pause in p_session_end.
        assertEquals(asList("session_end", "session_start"), eventNames(request));
        assertEquals(paused, request.getJSONArray("event").getJSONObject(1).getLong("p_session_end"));
    }

    @Test
    public void eventsAreValidatedStoredAndSentAtTheThreshold() throws Exception {
        // With count_threshold 3, events are sent once three are stored.
        startServer("{\"count_threshold\": 3}");
        init();
        nextRequest();
        PuzzmatsuActivity activity = Robolectric.buildActivity(PuzzmatsuActivity.class).setup().get();
        MobileInsightBinding.addViewProductEvent(activity, true, "JPY", true, "top", "detail", "sword", 120, 1);
        // A price of -5 fails validation, so only two events are stored and nothing is sent.
        MobileInsightBinding.addViewProductEvent(activity, true, "JPY", true, "top", "detail", "sword", -5, 1);
        MobileInsightBinding.addPurchaseEvent(activity, false, "gem", false, "order-1", "shop", "done", "gem pack", 480, 2);
        drain();
        assertEquals(2, EventLogStore.loadEventLogs(app).length());
        assertTrue(server.requests.isEmpty());

        // The search is the third stored event and triggers the send of all three.
        MobileInsight.addEvent(new MISearchEvent().setQuery("sword"));
        drain();
        JSONObject request = nextRequest();
        assertEquals(asList("view_product", "purchase", "search"), eventNames(request));
        JSONObject purchase = request.getJSONArray("event").getJSONObject(1);
        assertEquals("gem", purchase.getJSONObject("attr").getString("currency"));
        // The purchase goes out with is_soft_currency 1 and with gem pack as its item id.
        assertEquals(1, purchase.getJSONObject("attr").getInt("is_soft_currency"));
        assertEquals("gem pack", purchase.getJSONObject("attr").getJSONArray("items").getJSONObject(0).getString("id"));
        long viewId = request.getJSONArray("event").getJSONObject(0).getLong("id");
        // previous_custom_event lists the ids of the recent events before the purchase, here only
        // the view_product.
        assertEquals("[" + viewId + "]", purchase.getJSONArray("previous_custom_event").toString());
        assertEquals(3, RecentEventLog.getRecentEventLogs(app).length());
        assertEquals(0, EventLogStore.loadEventLogs(app).length());
    }

    @Test
    public void periodicSendingSendsStoredEvents() throws Exception {
        // Periodic sending with a one-second interval sends stored events without reaching any
        // threshold; nextRequest waits up to 20 seconds for it.
        startServer("{\"periodic_send_flag\": true, \"interval_seconds\": 1}");
        init();
        nextRequest();
        MobileInsightBinding.addStartLevelEvent(app, "stage", 3);
        assertEquals(asList("start_level"), eventNames(nextRequest()));
    }

    @Test
    public void userDataGoesInTheRequestUntilCleared() throws Exception {
        // count_threshold 1 sends each event as soon as it is stored.
        startServer("{\"count_threshold\": 1}");
        init();
        nextRequest();
        MobileInsightBinding.setUserData(app, "user 1&2", MIUserData.GENDER_FEMALE, 1990, "vip");
        assertEquals("user 1&2", MobileInsight.getUserData().getId());
        MobileInsightBinding.addInviteEvent(app, "mail");
        drain();
        JSONObject user = nextRequest().getJSONObject("user");
        // The customer id is form-encoded: the space becomes + and & becomes %26.
        assertEquals("user+1%262", user.getJSONObject("identifier").getString("customer_id"));
        // GENDER_FEMALE goes out as gender 1, and the birth year goes out as a string.
        assertEquals("{\"gender\":1,\"birth\":\"1990\",\"attribute\":\"vip\"}", user.getJSONObject("segment").toString());

        MobileInsight.clearUserData();
        MobileInsightBinding.addInviteEvent(app, "mail");
        drain();
        user = nextRequest().getJSONObject("user");
        assertEquals("", user.getJSONObject("identifier").getString("customer_id"));
        // After clearUserData the id and the segment strings are empty, and gender falls back to
        // 2.
        assertEquals("{\"gender\":2,\"birth\":\"\",\"attribute\":\"\"}", user.getJSONObject("segment").toString());

        MIUserData noId = new MIUserData();
        noId.setId(null);
        noId.setGender(MIUserData.GENDER_FEMALE);
        // User data with a null id is still accepted, and its gender is kept.
        MobileInsight.setUserData(noId);
        assertEquals(MIUserData.GENDER_FEMALE, MobileInsight.getUserData().getGender());
    }

    @Test
    public void deepLinkKeepsTheTrackIdAndSendsIt() throws Exception {
        startServer("{}");
        init();
        nextRequest();
        // A deep link carrying ymi_trackid sends a deeplink_open event with that id in the
        // identifiers and records when it was sent.
        MobileInsight.setOpenURL(Uri.parse("puzzmatsu://open?ymi_trackid=trk42"));
        drain();
        JSONObject request = nextRequest();
        assertEquals(asList("deeplink_open"), eventNames(request));
        assertEquals("trk42", request.getJSONObject("meta").getJSONObject("identifier").getString("ymi_trackid"));
        assertTrue(IdentifierStore.getTrackIdSentTime(app) > 0);

        MobileInsight.onPause();
        // A link set while paused is sent on resume, with no events but with the new track id in
        // the identifiers.
        MobileInsight.setOpenURL(Uri.parse("puzzmatsu://open?ymi_trackid=t1"));
        MobileInsight.onResume();
        drain();
        request = nextRequest();
        assertEquals("[]", request.getJSONArray("event").toString());
        assertEquals("t1", request.getJSONObject("meta").getJSONObject("identifier").getString("ymi_trackid"));
    }

    @Test
    public void installReferrerIsSent() throws Exception {
        startServer("{}");
        init();
        nextRequest();
        // An INSTALL_REFERRER broadcast passed to onReceive yields a referrer event.
        Intent referrer = new Intent("com.android.vending.INSTALL_REFERRER").putExtra("referrer", "utm_source=ad");
        MobileInsight.onReceive(app, referrer);
        drain();
        assertEquals(asList("referrer"), eventNames(nextRequest()));
    }

    @Test
    public void openBrowserOpensTheConfigUrlOnceWhenAllowed() throws Exception {
        // With open_flag false, openBrowser starts nothing.
        startServer("{\"url\": \"http://lp.example/x\", \"open_flag\": false}");
        init();
        PuzzmatsuActivity activity = Robolectric.buildActivity(PuzzmatsuActivity.class).setup().get();
        // Clears the activities started during setup, so only a start made by openBrowser can be
        // seen.
        shadowOf(app).clearNextStartedActivities();
        MobileInsight.openBrowser(activity, "banner");
        drain();
        assertNull(shadowOf(app).getNextStartedActivity());

        // A new server with open_flag true; the next openBrowser call picks up this config and
        // opens the page.
        startServer("{\"url\": \"http://lp.example/x\", \"open_flag\": true}");
        MobileInsight.openBrowser(activity, "banner");
        drain();
        Intent intent = shadowOf(app).getNextStartedActivity();
        assertEquals(Intent.ACTION_VIEW, intent.getAction());
        Uri uri = intent.getData();
        // The page opens at the config URL, with the advertising id as idfa and the tracking
        // argument as trk.
        assertEquals("http://lp.example/x", uri.getScheme() + "://" + uri.getHost() + uri.getPath());
        assertEquals(IdentifierStore.getGoogleAdvertisingId(app), uri.getQueryParameter("idfa"));
        assertEquals("banner", uri.getQueryParameter("trk"));

        // A third call opens nothing more.
        MobileInsight.openBrowser(activity, "banner");
        drain();
        assertNull(shadowOf(app).getNextStartedActivity());
    }

    @Test
    public void setDebugTurnsTheLogOnAndOff() {
        // With debug on, onPause writes under the MobileInsight tag; with debug off it writes
        // nothing there.
        MobileInsight.setDebug(true);
        ShadowLog.clear();
        MobileInsight.onPause();
        assertFalse(ShadowLog.getLogsForTag("MobileInsight").isEmpty());
        MobileInsight.setDebug(false);
        ShadowLog.clear();
        MobileInsight.onPause();
        assertTrue(ShadowLog.getLogsForTag("MobileInsight").isEmpty());
    }
}
