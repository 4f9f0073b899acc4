/*
 * Robolectric tests that run PuzzmatsuActivity through its lifecycle and call its static entry
 * points and push services the way the Unity side does. setUp resets static state that would
 * otherwise carry over between tests, builds and resumes a fresh activity, and keeps the shadow
 * alarm and notification managers, which the tests read to see what was scheduled or posted.
 * alarm() tells alarms apart only by the request code of their PendingIntent. Several steps queue
 * work on the main looper, so tests idle it before asserting.
 */
package com.pridatra.puzzmatsu2;

import static android.os.Looper.getMainLooper;
import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import afw.external.unityandroid.AFW_UnityLink;

import android.app.AlarmManager;
import android.app.Notification;
import android.app.NotificationManager;
import android.content.Context;
import android.content.Intent;
import android.media.SoundPool;
import android.view.KeyEvent;
import android.view.View;
import android.webkit.WebView;

import com.google.android.gms.appindexing.Action;
import com.pridatra.puzzmatsu2.push.MtAlarmBroadcastReceiver;
import com.pridatra.puzzmatsu2.push.MtGcmListenerService;
import com.pridatra.puzzmatsu2.push.MtInstanceIDListenerService;
import com.pridatra.puzzmatsu2.push.MtRegistrationIntentService;
import com.unity3d.player.UnityPlayer;

import java.time.Duration;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowAlarmManager;
import org.robolectric.shadows.ShadowAlarmManager.ScheduledAlarm;
import org.robolectric.shadows.ShadowNotificationManager;
import org.robolectric.util.ReflectionHelpers;

/** The game's activity and services, launched from the manifest and called as Unity calls them. */
@RunWith(RobolectricTestRunner.class)
public class PuzzmatsuActivityTest {
    /**
     * Preferences key for the receipt string, kept in the preferences file named after the
     * package.
     */
    private static final String RECEIPT = "__PlayerRepositories__Receipt__";
    private ActivityController<PuzzmatsuActivity> ctl;
    private PuzzmatsuActivity act;
    private ShadowAlarmManager alarms;
    private ShadowNotificationManager notes;

    @Before
    public void setUp() {
        // Nulls the static link instance so that a link made by an earlier test's activity does
        // not carry into this one.
        ReflectionHelpers.setStaticField(AFW_UnityLink.class, "_sharedAfwUnityLinkInstance", null);
        // UnityPlayer.messages records every message sent to Unity; clearing it lets a test count
        // only its own sends.
        UnityPlayer.messages.clear();
        // setup() runs create, start and resume, so every test begins with a resumed activity.
        ctl = Robolectric.buildActivity(PuzzmatsuActivity.class).setup();
        act = ctl.get();
        alarms = shadowOf((AlarmManager) act.getSystemService(Context.ALARM_SERVICE));
        notes = shadowOf((NotificationManager) act.getSystemService(Context.NOTIFICATION_SERVICE));
    }

    /** The alarm scheduled under this id, or null. */
    private ScheduledAlarm alarm(int id) {
        // Returns the first scheduled alarm whose PendingIntent request code equals id. The
        // request code matches the id given to RequestLocalNotification, e.g. 5 for "5,60,x", and
        // is 2 for the reminder scheduled on stop.
        for (ScheduledAlarm a : alarms.getScheduledAlarms())
            if (shadowOf(a.operation).getRequestCode() == id)
                return a;
        return null;
    }

    @Test
    public void launchCleansTheReceiptOfLeadingBars() {
        // Writes a receipt with two leading bars, then launches a second activity, because the
        // cleanup runs at launch.
        act.getSharedPreferences(act.getPackageName(), Context.MODE_PRIVATE).edit().putString(RECEIPT, "||a|b").commit();
        Robolectric.buildActivity(PuzzmatsuActivity.class).setup();
        // Both leading bars are gone and the bar between entries stays, so "||a|b" becomes "a|b".
        assertEquals("a|b", act.getSharedPreferences(act.getPackageName(), Context.MODE_PRIVATE).getString(RECEIPT, null));
    }

    @Test
    public void resumeAndPauseMarkActiveAndHideNavigation() {
        // The three flags that hide the navigation and status bars; the decor view must hold
        // exactly this combination.
        int immersive = View.SYSTEM_UI_FLAG_HIDE_NAVIGATION | View.SYSTEM_UI_FLAG_IMMERSIVE_STICKY | View.SYSTEM_UI_FLAG_FULLSCREEN;
        View decor = act.getWindow().getDecorView();
        assertTrue(PuzzmatsuApplication.isActive());
        assertEquals(immersive, decor.getSystemUiVisibility());
        ctl.pause();
        assertFalse(PuzzmatsuApplication.isActive());
        // Clears the flags by hand so that the next check shows hideNavigation setting them again,
        // not the value left from resume.
        decor.setSystemUiVisibility(0);
        PuzzmatsuActivity.hideNavigation(act);
        // Idling the main looper runs anything hideNavigation queued there before the flags are
        // checked.
        shadowOf(getMainLooper()).idle();
        assertEquals(immersive, decor.getSystemUiVisibility());
    }

    @Test
    public void localNotificationAlarmPostsTheMessageAndStopSchedulesTheReminder() throws Exception {
        long now = System.currentTimeMillis();
        // The argument is "id,delaySeconds,message": id 5, 60 seconds, and a message that itself
        // holds a comma, which must survive the split.
        PuzzmatsuActivity.RequestLocalNotification("5,60,Come back, please");
        ScheduledAlarm a = alarm(5);
        // 60 seconds becomes a trigger time of now + 60000 ms; the 5000 ms tolerance absorbs the
        // time between reading the clock and scheduling.
        assertEquals(now + 60000, a.triggerAtTime, 5000);
        // Stopping the activity schedules a reminder under request code 2.
        ctl.pause().stop();
        ScheduledAlarm reminder = alarm(2);
        // 7 * 86400000 ms is seven days after now; the reminder carries the current _pushMsg as
        // its MESSAGE extra.
        assertEquals(now + 7 * 86400000L, reminder.triggerAtTime, 5000);
        assertEquals(PuzzmatsuActivity._pushMsg, shadowOf(reminder.operation).getSavedIntent().getStringExtra("MESSAGE"));
        // Fires the first alarm by hand; the activity is paused and stopped at this point, so the
        // app is not active.
        a.operation.send();
        shadowOf(getMainLooper()).idle();
        Notification n = notes.getAllNotifications().get(0);
        // The title is fixed, and the text is everything after the second comma.
        assertEquals("Puzzmatsu", n.extras.getString(Notification.EXTRA_TITLE));
        assertEquals("Come back, please", n.extras.getString(Notification.EXTRA_TEXT));
        // Starting the activity again cancels the seven-day reminder but leaves alarm 5 in place.
        ctl.start();
        assertNull(alarm(2));
        assertNotNull(alarm(5));
    }

    @Test
    public void delayMinusOneOnlyCancelsAndTheAlarmPostsNothingWhileActive() throws Exception {
        PuzzmatsuActivity.RequestLocalNotification("5,60,x");
        // A delay of -1 cancels alarm 5 and schedules nothing. No reminder exists either, because
        // the activity was never stopped.
        PuzzmatsuActivity.RequestLocalNotification("5,-1,x");
        assertTrue(alarms.getScheduledAlarms().isEmpty());
        // Delivers the alarm intent straight to the receiver while the activity is resumed; no
        // notification may appear while the app is active.
        act.sendBroadcast(new Intent(act, MtAlarmBroadcastReceiver.class).putExtra("MESSAGE", "x"));
        shadowOf(getMainLooper()).idle();
        assertTrue(notes.getAllNotifications().isEmpty());
    }

    @Test
    public void pushRegistrationAndTokenRefreshHandTheTokenToUnity() {
        // RequestNotification keeps the message for later reminders and starts the registration
        // service.
        PuzzmatsuActivity.RequestNotification("Play again");
        assertEquals("Play again", PuzzmatsuActivity._pushMsg);
        Intent started = shadowOf(act.getApplication()).getNextStartedService();
        assertEquals(MtRegistrationIntentService.class.getName(), started.getComponent().getClassName());
        // Handling the registration intent obtains a token and sends it to Unity.
        Robolectric.buildIntentService(MtRegistrationIntentService.class, started).create().handleIntent();
        // A token refresh starts the registration service again; the test takes that start from
        // the started-service queue and handles it a second time.
        Robolectric.buildService(MtInstanceIDListenerService.class).create().startCommand(0, 1);
        started = shadowOf(act.getApplication()).getNextStartedService();
        Robolectric.buildIntentService(MtRegistrationIntentService.class, started).create().handleIntent();
        assertEquals(2, UnityPlayer.messages.size());
        // Each recorded message is {game object, method, argument}.
        String[] m = UnityPlayer.messages.get(0);
        assertEquals("TitleScene/RequestNotificationReturnInstance", m[0] + "/" + m[1]);
        // The token must be non-empty, and the refresh must hand Unity the same token as the first
        // registration.
        assertFalse(m[2].isEmpty());
        assertEquals(m[2], UnityPlayer.messages.get(1)[2]);
    }

    @Test
    public void pushMessagePostsABigTextNotificationUnderItsTag() {
        // The push payload carries the sender, the message text and a tag.
        Intent push = new Intent().putExtra("from", "sender").putExtra("message", "New stage!").putExtra("tag", "news");
        Robolectric.buildService(MtGcmListenerService.class, push).create().startCommand(0, 1);
        // The notification is posted under the payload's tag with id 0.
        Notification n = notes.getNotification("news", 0);
        assertEquals("Puzzmatsu", n.extras.getString(Notification.EXTRA_TITLE));
        assertEquals("New stage!", n.extras.getString(Notification.EXTRA_TEXT));
        // The text is also set as big text, so the whole message shows when the notification is
        // expanded.
        assertEquals("New stage!", n.extras.getCharSequence(Notification.EXTRA_BIG_TEXT).toString());
    }

    @Test
    public void showWebActivityOpensThePageAndIgnoresTheBackKey() {
        // The shown flag is static and outlives earlier tests, so it is cleared first.
        PuzzmatsuActivity.setIsShowWebActivity(false);
        PuzzmatsuActivity.showWebActivity(act, "http://example.com/news");
        // Once the main looper is idled, the flag is set and a WebActivity start has been recorded
        // with the page URL.
        shadowOf(getMainLooper()).idle();
        assertTrue(PuzzmatsuActivity.isShowWebActivity());
        Intent started = shadowOf(act).getNextStartedActivity();
        ActivityController<WebActivity> web = Robolectric.buildActivity(WebActivity.class, started).setup();
        // The activity is given window focus before the URL check.
        web.windowFocusChanged(true);
        WebActivity w = web.get();
        WebView view = w.findViewById(R.id.my_webview);
        assertEquals("http://example.com/news", shadowOf(view).getLastLoadedUrl());
        // Navigating inside the view and then losing and regaining focus must not reload the first
        // URL: the last loaded one stays .../news/2.
        view.loadUrl("http://example.com/news/2");
        web.windowFocusChanged(false).windowFocusChanged(true);
        assertEquals("http://example.com/news/2", shadowOf(view).getLastLoadedUrl());
        // The back key is consumed (true is returned) and the page stays open; only the close
        // button finishes the activity.
        assertTrue(w.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK)));
        assertFalse(w.isFinishing());
        w.findViewById(R.id.close_button).performClick();
        assertTrue(w.isFinishing());
        PuzzmatsuActivity.closeWebActivity(act);
    }

    @Test
    public void playSoundPlaysAFileOfTheFilesDirectory() throws Exception {
        // PlaySound takes a path relative to the files directory, while the shadow pool is queried
        // with the full canonical path.
        String path = act.getFilesDir().getCanonicalPath() + "/se/tap.ogg";
        PuzzmatsuActivity.PlaySound("se/tap.ogg", 0.3f);
        // The SoundPool is a private field, so it is read by reflection to let its shadow report
        // loads and plays.
        SoundPool pool = ReflectionHelpers.getField(act, "_soundPool");
        // The first call only starts a load; the sound plays at the requested volume once the load
        // is reported complete.
        shadowOf(pool).notifyPathLoaded(path, true);
        assertEquals(0.3f, shadowOf(pool).getPathPlaybacks(path).get(0).leftVolume, 0);
        // Lets 100 ms of main-looper time pass before the next call.
        shadowOf(getMainLooper()).idleFor(Duration.ofMillis(100));
        // A second play of an already loaded path plays at once with no new load, making two
        // playbacks.
        PuzzmatsuActivity.PlaySound("se/tap.ogg", 0.3f);
        assertEquals(2, shadowOf(pool).getPathPlaybacks(path).size());
        // After SoundClear the earlier load no longer counts, so the play that follows adds no
        // playback to the pool read above. The pool field is read again before the next part.
        PuzzmatsuActivity.SoundClear();
        shadowOf(getMainLooper()).idleFor(Duration.ofMillis(100));
        PuzzmatsuActivity.PlaySound("se/tap.ogg", 0.3f);
        assertEquals(2, shadowOf(pool).getPathPlaybacks(path).size());
        // A second new sound while the first still loads: the first keeps its path and volume.
        pool = ReflectionHelpers.getField(act, "_soundPool");
        String a = act.getFilesDir().getCanonicalPath() + "/se/a.ogg";
        shadowOf(getMainLooper()).idleFor(Duration.ofMillis(100));
        PuzzmatsuActivity.PlaySound("se/a.ogg", 0.2f);
        shadowOf(getMainLooper()).idleFor(Duration.ofMillis(100));
        // b.ogg is requested while a.ogg is still loading, and b.ogg is never reported as loaded.
        PuzzmatsuActivity.PlaySound("se/b.ogg", 0.8f);
        shadowOf(pool).notifyPathLoaded(a, true);
        // a.ogg still plays at its own 0.2 volume, not at b's 0.8.
        assertEquals(0.2f, shadowOf(pool).getPathPlaybacks(a).get(0).leftVolume, 0);
        shadowOf(getMainLooper()).idleFor(Duration.ofMillis(100));
        // Once a.ogg is loaded, the next request plays it directly.
        PuzzmatsuActivity.PlaySound("se/a.ogg", 0.2f);
        assertEquals(2, shadowOf(pool).getPathPlaybacks(a).size());
    }

    @Test
    public void indexApiActionViewsThePage() {
        Action action = act.getIndexApiAction();
        assertEquals(Action.TYPE_VIEW, action.getType());
        assertEquals(Action.STATUS_TYPE_COMPLETED, action.getActionStatus());
        assertEquals("Puzzmatsu Page", action.getObject().getName());
    }
}
