// The start of the program (README.md: "Start"). Under Robolectric it does what Android and the
// Unity engine do, and no more: Android launches the manifest's launcher activity (with its
// application) on a device with Play services and the manifest's install-time permissions; the
// stand-in servers of stubs/ run on loopback with the settings pointed at them. Then each line of
// the calls file (-Dcalls) is a call as Unity's CallStatic makes it, or a host event (the table
// below), and after each line it prints what came out. Only -Dtest=UnityHost runs it (pom.xml).

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlarmManager;
import android.app.Application;
import android.app.IntentService;
import android.app.Notification;
import android.app.NotificationManager;
import android.app.Service;
import android.content.ClipData;
import android.content.ClipboardManager;
import android.content.Intent;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.content.pm.PermissionInfo;
import android.media.SoundPool;
import android.net.Uri;
import android.os.Bundle;
import android.os.Looper;
import android.os.SystemClock;
import android.service.notification.StatusBarNotification;
import android.util.SparseArray;
import android.view.KeyEvent;
import android.view.View;
import android.webkit.WebView;

import com.unity3d.player.UnityPlayer;

import java.io.File;
import java.lang.reflect.Constructor;
import java.lang.reflect.Executable;
import java.lang.reflect.Field;
import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;
import java.lang.reflect.Modifier;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.time.Duration;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.HashMap;
import java.util.IdentityHashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.TreeSet;

import jp.co.calrotec.angeldrop.PostDataDownloader;
import jp.co.weltalin.android.mobileinsight.util.Constants;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowAlarmManager;
import org.robolectric.shadows.ShadowLog;
import org.robolectric.shadows.ShadowSoundPool;
import org.robolectric.util.ReflectionHelpers;

import stub.analytics.AnalyticsServer;
import stub.content.ContentServer;

/**
 * Runs as a JUnit test so the Robolectric runner supplies the simulated device and loads the
 * analytics package's classes instrumented; the instance initializer fills the event table before
 * run() reads any line.
 */
@RunWith(RobolectricTestRunner.class)
@Config(instrumentedPackages = "jp.co.weltalin.android.mobileinsight")
public class UnityHost {
    /**
     * Handler for one host-event line; f holds every tab-separated column with the event name at
     * f[0], and anything it throws is printed as a host error by run().
     */
    interface Event {
        void run(String[] f) throws Exception;
    }

    /**
     * Event name to handler; a first column not found here is treated as a call.
     */
    private final Map<String, Event> events = new HashMap<>();
    private Application app;
    private ActivityController<? extends Activity> main, top; // top: an activity opened over main
    private Object last;                                       // the last object a call returned
    private Intent lastStarted;
    private ShadowActivity.IntentForResult lastForResult;
    /**
     * Identity set, so a notification prints once per Notification object, and posting a new
     * object under the same id prints again.
     */
    private final Set<Object> seen = Collections.newSetFromMap(new IdentityHashMap<>()); // notifications
    /**
     * Key is the pool's identity hash, a bar and the path; the value is how many playbacks have
     * already been printed, and the key's presence means the load was already answered.
     */
    private final Map<String, Integer> sounds = new HashMap<>(); // pool|path -> playbacks shown
    /**
     * Indexes of the next Unity message and the next log item to print, so each prints once.
     */
    private int messages, logs;
    private long advanced;                                     // ms the host moved the clock on
    /**
     * now() subtracts the recorded value from advanced to find how far an RTC alarm's clock has
     * moved since it was set.
     */
    private final Map<Object, Long> alarms = new IdentityHashMap<>(); // alarm -> advanced when set

    // Host events: a line whose first column is one of these; the other columns are f[1], f[2]...
    {
        // Moves the simulated clock by the given ms, running main-looper tasks due in that span,
        // and adds the same amount to advanced for RTC alarms; e.g. an @advance line with 5000
        // runs what was posted up to 5 s ahead.
        events.put("@advance", f -> {
            advanced += Long.parseLong(f[1]);
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(Long.parseLong(f[1])));
        });
        // Sleeps the host thread in real time without moving the simulated clock, so work on other
        // threads can progress before report() runs.
        events.put("@wait", f -> Thread.sleep(Long.parseLong(f[1])));
        events.put("@pause", f -> main.pause());
        events.put("@resume", f -> main.resume());
        events.put("@stop", f -> main.stop());
        events.put("@start", f -> main.restart());
        // Answers the last startActivityForResult: an OK column gives RESULT_OK and any other word
        // RESULT_CANCELED; key=value columns from f[2] become string extras of the data intent,
        // which is null when the line has only two columns. With no request recorded, the null
        // lastForResult fails as a host error.
        events.put("@result", f -> shadowOf(main.get()).callOnActivityResult(lastForResult.requestCode,
                f[1].equals("OK") ? Activity.RESULT_OK : Activity.RESULT_CANCELED, f.length > 2 ? extras(new Intent(), f, 2) : null));
        // Answers the latest runtime permission request for all its names at once: granted grants
        // and reports each one, any other word denies each one.
        events.put("@permission", f -> {
            ShadowActivity.PermissionsRequest request = shadowOf(main.get()).getLastRequestedPermission();
            boolean granted = f[1].equals("granted");
            // Granting comes before the result is delivered, so a permission check made in the
            // callback already sees it.
            if (granted)
                shadowOf(app).grantPermissions(request.requestedPermissions);
            int[] results = new int[request.requestedPermissions.length];
            Arrays.fill(results, granted ? PackageManager.PERMISSION_GRANTED : PackageManager.PERMISSION_DENIED);
            // Android answers as the result of the ACTION_REQUEST_PERMISSIONS intent that the request started
            shadowOf(main.get()).receiveResult(new Intent(PackageManager.ACTION_REQUEST_PERMISSIONS)
                    .setPackage(app.getPackageManager().getPermissionControllerPackageName()), Activity.RESULT_OK,
                    new Intent().putExtra(PackageManager.EXTRA_REQUEST_PERMISSIONS_NAMES, request.requestedPermissions)
                            .putExtra(PackageManager.EXTRA_REQUEST_PERMISSIONS_RESULTS, results));
        });
        // Builds the activity that lastStarted names, with that intent, in Android's order for one
        // activity covering another: main paused, the new one set up through resume and given
        // window focus, then main stopped.
        events.put("@open", f -> {
            main.pause();
            top = Robolectric.buildActivity(Class.forName(lastStarted.getComponent().getClassName()).asSubclass(Activity.class),
                    lastStarted).setup().windowFocusChanged(true);
            main.stop();
        });
        // Clicks the view with that id name in the current activity, then handles a finish the
        // click caused.
        events.put("@click", f -> {
            view(f[1]).performClick();
            closeIfFinished();
        });
        // Sends both the down and the up of the back key, as a device does, before checking for a
        // finish.
        events.put("@back", f -> {
            current().dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK));
            current().dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_UP, KeyEvent.KEYCODE_BACK));
            closeIfFinished();
        });
        // Fires each scheduled alarm whose trigger time has been reached by now(alarm); later ones
        // are left alone for a later @alarms.
        events.put("@alarms", f -> {
            ShadowAlarmManager manager = shadowOf(app.getSystemService(AlarmManager.class));
            for (ShadowAlarmManager.ScheduledAlarm alarm : manager.getScheduledAlarms())
                if (alarm.getTriggerAtMs() <= now(alarm))
                    manager.fireAlarm(alarm);
        });
        // Delivers a push as a started service: the app's handler for the RECEIVE action gets from
        // set to column 1, plus the key=value columns from column 2, and report() then runs it.
        events.put("@push", f -> app.startService(extras(service("com.google.android.c2dm.intent.RECEIVE"), f, 2).putExtra("from", f[1])));
        // Starts the app's service for the InstanceID action, which report() then runs.
        events.put("@token", f -> app.startService(service("com.google.android.gms.iid.InstanceID")));
        events.put("@clipboard", f -> {
            ClipData clip = app.getSystemService(ClipboardManager.class).getPrimaryClip();
            // Only the primary clip's first item is shown, or null when there is no clip.
            say("clipboard " + (clip == null ? null : clip.getItemAt(0).getText()));
        });
        // Prints the URL of the WebView with that id name in the current activity.
        events.put("@webview", f -> say("webview " + ((WebView) view(f[1])).getUrl()));
        // Prints a file's size and, when it reads as plain text, its content; a missing or
        // non-regular file prints none.
        events.put("@file", f -> {
            File file = file(f[1]);
            byte[] bytes = file.isFile() ? Files.readAllBytes(file.toPath()) : null;
            String text = bytes == null ? "" : new String(bytes, StandardCharsets.UTF_8);
            // Plain means every character is printable or a tab or line break and none is U+FFFD,
            // the replacement a malformed UTF-8 byte decodes to; an empty file counts as plain.
            boolean plain = text.chars().allMatch(c -> c >= ' ' && c != 0xfffd || c == '\n' || c == '\t' || c == '\r');
            say("file " + file + (bytes == null ? ": none" : ": " + bytes.length + " bytes" + (plain ? "\n" + text : "")));
        });
        // Replaces the file with column 2 as UTF-8, creating parent directories first.
        events.put("@write", f -> {
            File file = file(f[1]);
            file.getParentFile().mkdirs();
            Files.write(file.toPath(), f[2].getBytes(StandardCharsets.UTF_8));
        });
    }

    @Test
    public void run() throws Exception {
        // The calls file is required; every other -D setting read here has a default.
        if (System.getProperty("calls") == null)
            throw new IllegalArgumentException("-Dcalls=<file> names the calls file");
        app = RuntimeEnvironment.getApplication();
        // Starts the simulated wall clock at the host's current time.
        SystemClock.setCurrentTimeMillis(System.currentTimeMillis());
        PackageManager pm = app.getPackageManager();
        // An installed com.google.android.gms package is what puts Play services on this device.
        PackageInfo gms = new PackageInfo();
        gms.packageName = "com.google.android.gms";
        shadowOf(pm).installPackage(gms);
        List<String> granted = new ArrayList<>();
        // Each non-dangerous permission the manifest requests is granted now and listed in the
        // launch line; dangerous ones wait for a @permission answer.
        for (String permission : pm.getPackageInfo(app.getPackageName(), PackageManager.GET_PERMISSIONS).requestedPermissions)
            if (!dangerous(pm, permission) && granted.add(permission))
                shadowOf(app).grantPermissions(permission);

        // The stand-in servers: one per outside server, each setting pointed at its own.
        ContentServer content = new ContentServer(new File(System.getProperty("content", "example/content")));
        // Each server's URL goes into the static setting the app reads, before the activity
        // launches, so the first requests already use it.
        PostDataDownloader._baseUrl = content.getUrl();
        AnalyticsServer analytics = new AnalyticsServer(System.getProperty("appId", "1234"), System.getProperty("appSecret", "secret"),
                new String(Files.readAllBytes(Paths.get(System.getProperty("config", "example/analytics.json"))), StandardCharsets.UTF_8));
        // start() returns the base URL that ConfigFetcher appends /config to.
        Constants.apiBaseUrl = analytics.start();

        Intent launch = pm.getLaunchIntentForPackage(app.getPackageName());
        // Launches the manifest's launcher activity with the launcher intent, set up through
        // resume.
        main = Robolectric.buildActivity(Class.forName(launch.getComponent().getClassName()).asSubclass(Activity.class), launch).setup();
        System.out.println("> launched " + describe(launch) + ", granted " + granted);
        // One report before the first line, so what the launch itself produced is printed.
        report();
        for (String line : Files.readAllLines(Paths.get(System.getProperty("calls")), StandardCharsets.UTF_8)) {
            // Blank lines and lines starting with # at column 0 are skipped without an echo.
            if (line.trim().isEmpty() || line.startsWith("#"))
                continue;
            System.out.println("> " + line);
            // A limit of -1 keeps trailing empty columns, so an empty last argument still counts
            // toward the parameter count.
            String[] f = line.split("\t", -1);
            try {
                if (events.containsKey(f[0]))
                    events.get(f[0]).run(f);
                else
                    call(f);
            } catch (InvocationTargetException e) {
                say("threw " + e.getCause());
            } catch (Exception e) {
                say("host: " + e);
            }
            // A report follows every line, including one that failed.
            report();
        }
        content.stop();
        analytics.stop();
    }

    // A call line: class (or @activity, @app, @last), a public method (static unless an object is
    // named; "new" for a constructor), then the arguments converted to the parameter types.
    private void call(String[] f) throws Exception {
        // An @-name selects an object and its instance methods; any other first column is a class
        // name and only its static methods are tried.
        Object target = f[0].startsWith("@") ? ref(f[0]) : null;
        // The object's runtime class is searched, so public methods of its actual subclass are
        // found; if the named object is null, the @-name itself goes to Class.forName and the line
        // fails as a host error.
        Class<?> c = target != null ? target.getClass() : Class.forName(f[0]);
        String[] args = Arrays.copyOfRange(f, 2, f.length);
        // getMethods includes inherited public methods, so methods declared by superclasses can be
        // called too.
        for (Executable m : f[1].equals("new") ? c.getConstructors() : c.getMethods()) {
            boolean isStatic = Modifier.isStatic(m.getModifiers());
            // A method is skipped when its name differs or its static-ness doesn't match the
            // target; any executable is skipped on a different parameter count.
            if (m instanceof Method && (!m.getName().equals(f[1]) || isStatic == (target != null)) || m.getParameterCount() != args.length)
                continue;
            // The first overload whose every argument converts is invoked; getMethods has no fixed
            // order, so for 5 both an int and a String parameter fit and either overload may win.
            Object[] values = new Object[args.length];
            try {
                for (int i = 0; i < args.length; i++)
                    values[i] = value(m.getParameterTypes()[i], args[i]);
            } catch (IllegalArgumentException e) {
                continue;
            }
            // Needed when the object's class is not public, since reflection refuses even its
            // public methods otherwise.
            m.setAccessible(true);
            Object result = m instanceof Method ? ((Method) m).invoke(target, values) : ((Constructor<?>) m).newInstance(values);
            // A void method prints nothing and leaves last unchanged.
            if (m instanceof Method && ((Method) m).getReturnType() == void.class)
                return;
            say("= " + result);
            // A null result still prints = null but keeps the earlier last.
            last = result != null ? result : last;
            return;
        }
        throw new NoSuchMethodException(f[0] + " " + f[1] + " taking " + args.length + " argument(s) of these values");
    }

    /**
     * Resolves the three @-names; an unknown one throws IllegalArgumentException, which inside
     * value() means trying the next overload and in the first column a host error.
     */
    private Object ref(String name) {
        switch (name) {
            case "@activity": return UnityPlayer.currentActivity;
            case "@app": return app;
            case "@last": return last;
        }
        throw new IllegalArgumentException("unknown " + name);
    }

    /**
     * Converts one column to a parameter type; throwing IllegalArgumentException means this
     * overload doesn't fit.
     */
    private Object value(Class<?> t, String s) {
        if (s.startsWith("@")) {
            Object v = ref(s);
            // A null reference fits any parameter type; a non-null one must be an instance of it,
            // which a primitive type never is.
            if (v != null && !t.isInstance(v))
                throw new IllegalArgumentException(s);
            return v;
        }
        if (t == String.class) return s;
        if (t == int.class || t == Integer.class) return Integer.valueOf(s);
        if (t == long.class || t == Long.class) return Long.valueOf(s);
        if (t == float.class || t == Float.class) return Float.valueOf(s);
        if (t == double.class || t == Double.class) return Double.valueOf(s);
        // Only exact true or false are accepted, since Boolean.valueOf would read any other text
        // as false; e.g. 1 is not a boolean and the next overload is tried.
        if ((t == boolean.class || t == Boolean.class) && s.matches("true|false")) return Boolean.valueOf(s);
        if (t == Uri.class) return Uri.parse(s);
        // An Intent column is space-separated: the action, then key=value string extras; e.g. A
        // x=1 y=2 gives action A with extras x and y.
        if (t == Intent.class) return extras(new Intent(s.split(" ")[0]), s.split(" "), 1);
        throw new IllegalArgumentException(s);
    }

    // What came out: services started (run as Android runs them), Unity messages, the log lines of
    // the tags -Dlog names, notifications, activities started, alarms set, sounds played.
    private void report() throws Exception {
        // Runs posted main-thread work first so its effects are collected below.
        shadowOf(Looper.getMainLooper()).idle();
        // Drains started services one by one, running IntentServices through handleIntent and
        // others through one startCommand, then destroying each; the looper is idled after each,
        // so services started along the way are caught by the same loop.
        for (Intent i; (i = shadowOf(app).getNextStartedService()) != null; shadowOf(Looper.getMainLooper()).idle()) {
            say("service " + describe(i));
            Class<? extends Service> c = Class.forName(i.getComponent().getClassName()).asSubclass(Service.class);
            if (IntentService.class.isAssignableFrom(c))
                Robolectric.buildIntentService(c.asSubclass(IntentService.class), i).create().handleIntent().destroy();
            else
                Robolectric.buildService(c, i).create().startCommand(0, 1).destroy();
        }
        playSounds();
        // The list's lock is held while the new entries are read.
        synchronized (UnityPlayer.messages) {
            // Each message is its parts joined by spaces and prints once, continuing from where
            // the last report stopped.
            for (; messages < UnityPlayer.messages.size(); messages++)
                say("unity " + String.join(" ", UnityPlayer.messages.get(messages)));
        }
        // -Dlog lists tags separated by commas; when it is unset the list holds one empty tag, so
        // only items with an empty tag print.
        List<String> tags = Arrays.asList(System.getProperty("log", "").split(","));
        for (List<ShadowLog.LogItem> items = ShadowLog.getLogs(); logs < items.size(); logs++)
            if (tags.contains(items.get(logs).tag))
                say("log " + items.get(logs).tag + ": " + items.get(logs).msg);
        for (StatusBarNotification n : app.getSystemService(NotificationManager.class).getActiveNotifications()) {
            Bundle extras = n.getNotification().extras;
            // Only a Notification object not seen before prints, named by tag when it has one,
            // else by id, with its title and text.
            if (seen.add(n.getNotification()))
                say("notification " + (n.getTag() != null ? "tag " + n.getTag() : "id " + n.getId()) + ": "
                        + extras.getCharSequence(Notification.EXTRA_TITLE) + " / " + extras.getCharSequence(Notification.EXTRA_TEXT));
        }
        for (Intent i; (i = shadowOf(app).getNextStartedActivity()) != null; lastStarted = i)
            say("activity " + describe(i));
        // Only the newest request for a result is kept; older ones drained in the same report are
        // discarded.
        for (ShadowActivity.IntentForResult r; (r = shadowOf(main.get()).getNextStartedActivityForResult()) != null; )
            lastForResult = r;
        // Each alarm prints once, when first seen, and the current advanced is recorded for now();
        // its delay is rounded to the nearest second, e.g. 59,600 ms gives (59,600 + 500) / 1000 =
        // 60 s.
        for (ShadowAlarmManager.ScheduledAlarm alarm : shadowOf(app.getSystemService(AlarmManager.class)).getScheduledAlarms())
            if (alarms.putIfAbsent(alarm, advanced) == null)
                say("alarm " + shadowOf(alarm.operation).getRequestCode() + " in " + (alarm.getTriggerAtMs() - now(alarm) + 500) / 1000
                        + " s: " + describe(shadowOf(alarm.operation).getSavedIntent()));
    }

    // The device's audio system: a load ends (it succeeds when the file is there) and playbacks show.
    private void playSounds() throws Exception {
        // Walks the main activity's class and superclasses for SoundPool fields; pools held
        // elsewhere, including by an activity opened over main, are not seen.
        for (Class<?> c = main.get().getClass(); c != null; c = c.getSuperclass()) {
            for (Field field : c.getDeclaredFields()) {
                field.setAccessible(true);
                if (field.getType() != SoundPool.class || field.get(main.get()) == null)
                    continue;
                SoundPool pool = (SoundPool) field.get(main.get());
                ShadowSoundPool shadow = shadowOf(pool);
                // Robolectric's shadow keeps the pool's paths in a private SparseArray, read here
                // by reflection.
                SparseArray<String> paths = ReflectionHelpers.getField(shadow, "idToPaths");
                for (int k = 0; k < paths.size(); k++) {
                    String path = paths.valueAt(k), key = System.identityHashCode(pool) + "|" + path;
                    // A path's load is answered once per pool, succeeding only when a file exists
                    // at that path as given, a relative path resolving from the host's working
                    // directory.
                    if (!sounds.containsKey(key)) {
                        sounds.put(key, 0);
                        shadow.notifyPathLoaded(path, new File(path).isFile());
                    }
                    List<ShadowSoundPool.Playback> played = shadow.getPathPlaybacks(path);
                    // put returns the count already printed, so only newer playbacks print; e.g.
                    // with 2 printed and 3 recorded, only index 2 prints.
                    for (int i = sounds.put(key, played.size()); i < played.size(); i++)
                        say("sound " + path + " volume " + played.get(i).leftVolume);
                }
            }
        }
    }

    private void closeIfFinished() {
        // Reports the finish of whichever activity is current.
        if (current().isFinishing())
            say("finished " + current().getLocalClassName());
        // When the covering activity finishes, Android's order returns to main: top paused, main
        // restarted and resumed, then top stopped and destroyed; clearing top makes main current
        // again.
        if (top != null && top.get().isFinishing()) {
            top.pause();
            main.restart().resume();
            top.stop().destroy();
            top = null;
        }
    }

    private Activity current() {
        return top != null ? top.get() : main.get();
    }

    private View view(String idName) {
        // getIdentifier gives 0 for an unknown id name.
        return current().findViewById(current().getResources().getIdentifier(idName, "id", app.getPackageName()));
    }

    private File file(String name) {
        // @last takes the path from the last call's result, which must then be a String; a
        // relative name is joined to the app's files directory.
        File file = new File(name.equals("@last") ? (String) last : name);
        return file.isAbsolute() ? file : new File(app.getFilesDir(), name);
    }

    private Intent service(String action) {
        // Makes an explicit intent for the app's own service that resolves the action, since
        // report() needs a component to build the service.
        return new Intent(action).setClassName(app, app.getPackageManager().resolveService(
                new Intent(action).setPackage(app.getPackageName()), 0).serviceInfo.name);
    }

    // Robolectric knows the levels of the app's own permissions only; the framework's dangerous ones
    // that the manifest asks for are named here.
    private static boolean dangerous(PackageManager pm, String permission) {
        try {
            return pm.getPermissionInfo(permission, 0).getProtection() == PermissionInfo.PROTECTION_DANGEROUS;
        } catch (PackageManager.NameNotFoundException e) {
            return Arrays.asList(android.Manifest.permission.READ_EXTERNAL_STORAGE,
                    android.Manifest.permission.WRITE_EXTERNAL_STORAGE).contains(permission);
        }
    }

    // The app reads the real wall clock, which the host can't move: an RTC alarm's time counts on
    // from when it was set by what the host has advanced since.
    private long now(ShadowAlarmManager.ScheduledAlarm alarm) {
        // The ELAPSED_REALTIME types have larger constants than RTC and RTC_WAKEUP and use the
        // simulated elapsed clock that @advance moves; for RTC, e.g. set at advanced 1000 and read
        // at advanced 31000, now is the wall clock plus 30,000 ms.
        return alarm.getType() > AlarmManager.RTC ? SystemClock.elapsedRealtime()
                : System.currentTimeMillis() + advanced - alarms.getOrDefault(alarm, advanced);
    }

    /**
     * Adds each column from index from that contains = as a string extra split at the first =, so
     * a=b=c gives key a with value b=c; columns without = are ignored.
     */
    private static Intent extras(Intent intent, String[] columns, int from) {
        for (String column : Arrays.copyOfRange(columns, from, columns.length))
            if (column.contains("="))
                intent.putExtra(column.substring(0, column.indexOf('=')), column.substring(column.indexOf('=') + 1));
        return intent;
    }

    private static String describe(Intent i) {
        StringBuilder s = new StringBuilder(i.getComponent() != null ? i.getComponent().getShortClassName() : String.valueOf(i.getAction()));
        if (i.getData() != null)
            s.append(' ').append(i.getData());
        Bundle extras = i.getExtras();
        // Extras are listed sorted by key so the output is stable; nested intents print in braces
        // and object arrays through Arrays.toString.
        for (String key : extras == null ? new TreeSet<String>() : new TreeSet<>(extras.keySet())) {
            Object v = extras.get(key);
            s.append(' ').append(key).append('=').append(v instanceof Intent ? "{" + describe((Intent) v) + "}"
                    : v instanceof Object[] ? Arrays.toString((Object[]) v) : v);
        }
        return s.toString();
    }

    private static void say(String s) {
        // Indented by two spaces under the > echo of the line that caused it.
        System.out.println("  " + s);
    }
}
