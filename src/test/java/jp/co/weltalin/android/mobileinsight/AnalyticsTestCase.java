package jp.co.weltalin.android.mobileinsight;

import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.pm.PackageInfo;
import android.os.Looper;
import android.os.SystemClock;

import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;

import jp.co.weltalin.android.mobileinsight.core.log.LogScheduler;
import jp.co.weltalin.android.mobileinsight.core.log.RecentEventLog;
import jp.co.weltalin.android.mobileinsight.util.AsyncExecutor;
import jp.co.weltalin.android.mobileinsight.util.Constants;
import jp.co.weltalin.android.mobileinsight.util.LifecycleTracker;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.After;
import org.junit.Before;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowPausedAsyncTask;

import stub.analytics.AnalyticsServer;

/**
 * The app from the manifest, the analytics server stand-in on loopback, and waits for the SDK's background work.
 * The SDK reads Robolectric's clock, set to the real time, so a test can let minutes pass.
 */
@Config(instrumentedPackages = "jp.co.weltalin.android.mobileinsight")
public abstract class AnalyticsTestCase {
    static final String ID = "1234";
    static final String SECRET = "secret";

    Application app;
    AnalyticsServer server;

    @Before
    public void setUpSdk() {
        app = RuntimeEnvironment.getApplication();
        SystemClock.setCurrentTimeMillis(System.currentTimeMillis());
        PackageInfo gms = new PackageInfo();
        gms.packageName = "com.google.android.gms";
        shadowOf(app.getPackageManager()).installPackage(gms);
        // SendEventTask runs where it is started, so waiting for AsyncExecutor waits for the sends too.
        ShadowPausedAsyncTask.overrideExecutor(Runnable::run);
        // Static state of the SDK outlives a test's application.
        LifecycleTracker.setStarted(false);
        LifecycleTracker.setFinished(false);
        RecentEventLog.setRecentLogMax(5);
    }

    @After
    public void tearDownSdk() throws Exception {
        drain();
        LogScheduler.getInstance().stop();
        if (server != null) {
            server.stop();
        }
    }

    void startServer(String config) throws Exception {
        if (server != null) {
            server.stop();
        }
        server = new AnalyticsServer(ID, SECRET, config);
        Constants.apiBaseUrl = server.start();
    }

    /** Waits until AsyncExecutor has run everything queued so far. */
    static void drain() throws InterruptedException {
        CountDownLatch done = new CountDownLatch(1);
        AsyncExecutor.execute(done::countDown);
        assertTrue(done.await(20, TimeUnit.SECONDS));
        shadowOf(Looper.getMainLooper()).idle();
    }

    JSONObject nextRequest() throws InterruptedException {
        JSONObject request = server.requests.poll(20, TimeUnit.SECONDS);
        assertTrue("no request", request != null);
        return request;
    }

    static List<String> eventNames(JSONObject request) throws Exception {
        JSONArray events = request.getJSONArray("event");
        List<String> names = new ArrayList<String>();
        for (int i = 0; i < events.length(); i++) {
            names.add(events.getJSONObject(i).getString("event"));
        }
        return names;
    }
}
