/*
 * Extends the Unity activity with native services that Unity calls through static methods; each
 * one finds the current activity through AFW_UnityLink and passes the call to an instance method.
 * It schedules and cancels local notifications with AlarmManager. A reminder with id 2 is set
 * 604800 seconds (seven days) ahead whenever the activity stops, and it is cancelled on create and
 * on start. The activity also keeps the window immersive on resume, opens and closes a web
 * activity, and plays sounds through a SoundPool whose sample ids are cached by file path.
 */
package com.pridatra.puzzmatsu2;

import afw.external.unityandroid.AFW_UnityLink;
import afw.external.unityandroid.activity.AFW_UnityActivity;
import afw.external.unityandroid.modules.AFW_StoreModule;

import android.app.Activity;
import android.app.AlarmManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.media.AudioManager;
import android.media.SoundPool;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.view.View;
import android.view.ViewGroup;
import android.widget.RelativeLayout;

import com.pridatra.puzzmatsu2.push.MtAlarmBroadcastReceiver;
import com.pridatra.puzzmatsu2.push.MtRegistrationIntentService;
import com.google.android.gms.appindexing.Action;
import com.google.android.gms.appindexing.Thing;
import com.unity3d.player.UnityPlayer;

import java.util.Calendar;
import java.util.HashMap;
import java.util.Iterator;

public class PuzzmatsuActivity extends AFW_UnityActivity {
    /**
     * Text of the reminder scheduled in onStop; RequestNotification replaces it.
     */
    static public String _pushMsg = "6つ子たちが寂しそうにこちらを見ている・・・";
    /**
     * Only closeWebActivity reads this layout; when it is set and attached, that method removes it
     * from its parent.
     */
    static RelativeLayout _parentLayout;
    static boolean _isOpen = false;
    private final Handler handler = new Handler();

    private SoundPool _soundPool;
    private static final int MAX_SIMULTANEOUS_STREAMS_DEFAULT = 5;
    /**
     * Maps a file path to the pool sample id loaded for it.
     */
    private HashMap<String, Integer> _pathIdMap = new HashMap<String, Integer>();
    /**
     * Maps a sample id to the time its load first completed, used for pruning.
     */
    private HashMap<Integer, Calendar> _idDatesMap = new HashMap<Integer, Calendar>();
    /**
     * Maps a sample id to the stream id of its latest play, so that stream can be stopped before
     * replaying.
     */
    private HashMap<Integer, Integer> _playIdDatesMap = new HashMap<Integer, Integer>();
    /**
     * Maps a sample id to its path while the load is pending; onLoadComplete removes the entry.
     */
    private HashMap<Integer, String> _loadPathMap = new HashMap<Integer, String>();
    private HashMap<Integer, Float> _loadVolMap = new HashMap<Integer, Float>();
    /**
     * Throttle flag: set by each accepted _PlaySound call and cleared by clearWaitTask.
     */
    private boolean _isWait = false;
    private int _soundId = INVALID_SOUND_ID;
    private static final int INVALID_SOUND_ID = -1;
    private static final int INVALID_STREAM_ID = -1;
    private static final int SOUND_PRIORITY = 1;
    private static final float SOUND_RATE = 1f;
    private static final int SOUND_QUALITY = 5;
    private static final float SOUND_VOLUME = 0.5f;
    private final Runnable clearWaitTask = new Runnable() {
        @Override
        public void run() {
            _isWait = false;
        }
    };


    public class OnLoadCompletedListener implements SoundPool.OnLoadCompleteListener {
        public void onLoadComplete(SoundPool soundPool, int sampleId, int status) {

        }
    }

    /**
     * Cancels reminder 2 so it cannot fire while the app is open. It then rewrites the stored
     * receipt, which lives in shared preferences named after the package, without leading '|'
     * characters. The SoundPool it creates must exist before PlaySound or onDestroy runs.
     */
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        AFW_StoreModule.setPublicKey("YOUR_BASE64_ENCODED_PUBLIC_KEY");
        _CancelLocalNotification(2);

        Context context = AFW_UnityLink.getActivity().getApplicationContext();
        SharedPreferences prefs = context.getSharedPreferences(context.getPackageName(), Context.MODE_PRIVATE);
        String nowReceipt = prefs.getString("__PlayerRepositories__Receipt__", "");
        // Strips only leading separators; for example "||a|b" becomes "a|b", and inner or trailing
        // ones stay.
        while (nowReceipt.startsWith("|"))
            nowReceipt = nowReceipt.substring(1);
        prefs.edit().putString("__PlayerRepositories__Receipt__", nowReceipt).commit();

        initSoundPool();
    }

    @Override
    protected void onResume() {
        PuzzmatsuApplication.setActive();

        // API 21 and later hide the navigation and status bars, which come back briefly on a
        // swipe; older versions show the bars.
        if (Build.VERSION.SDK_INT >= 21) {
            getWindow().getDecorView().setSystemUiVisibility(View.SYSTEM_UI_FLAG_HIDE_NAVIGATION |
                    View.SYSTEM_UI_FLAG_IMMERSIVE_STICKY |
                    View.SYSTEM_UI_FLAG_FULLSCREEN);
        } else {
            getWindow().getDecorView().setSystemUiVisibility(View.SYSTEM_UI_FLAG_VISIBLE);
        }

        super.onResume();
    }

    @Override
    protected void onPause() {
        PuzzmatsuApplication.setInActive();

        super.onPause();
    }

    @Override
    protected void onDestroy() {
        _soundPool.release();
        super.onDestroy();
    }

    /**
     * Static form of the onResume logic. Only the API 21+ branch is posted with runOnUiThread; the
     * older branch sets the flags directly on the calling thread.
     */
    public static void hideNavigation(final Activity activity) {
        if (Build.VERSION.SDK_INT < 21) {
            activity.getWindow().getDecorView().setSystemUiVisibility(View.SYSTEM_UI_FLAG_VISIBLE);
        } else {
            activity.runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    activity.getWindow().getDecorView().setSystemUiVisibility(View.SYSTEM_UI_FLAG_HIDE_NAVIGATION |
                            View.SYSTEM_UI_FLAG_IMMERSIVE_STICKY |
                            View.SYSTEM_UI_FLAG_FULLSCREEN);
                }
            });
        }
    }

    public void _RequestNotification() {
        Intent intent = new Intent(this, MtRegistrationIntentService.class);
        startService(intent);
    }

    /**
     * Stores the message for the next onStop reminder and starts the registration service.
     */
    public static void RequestNotification(String pushMsg) {
        _pushMsg = pushMsg;
        PuzzmatsuActivity matsuAct = (PuzzmatsuActivity) AFW_UnityLink.getActivity();
        matsuAct._RequestNotification();
    }

    // 受け取ったトークンをC#側の同名のメソッドへパススルーしている
    public void RequestNotificationReturnInstance(String token) {
        UnityPlayer.UnitySendMessage("TitleScene", "RequestNotificationReturnInstance", token);
    }

    /**
     * Takes "id,seconds,message" and splits it into at most three parts, so commas inside the
     * message survive. For example, "2,604800,Hi, there" gives id 2, a delay of 604800 s and the
     * message "Hi, there". Any alarm with that id is cancelled first, and a delay of -1 only
     * cancels. Non-numeric fields throw NumberFormatException.
     */
    public void _RequestLocalNotification(String data) {
        String[] data_split = data.split(",", 3);
        _CancelLocalNotification(Integer.valueOf(data_split[0]));
        if (Integer.valueOf(data_split[1]) == -1)
            return;

        // Resources are looked up by name at run time; getIdentifier returns 0 when a name is
        // missing.
        int iconId = getResources().getIdentifier("push_icon", "drawable", getPackageName());
        String appName = getResources().getString(getResources().getIdentifier("app_name", "string", getPackageName()));
        int appNameId = getResources().getIdentifier("app_name", "string", getPackageName());
        Intent intent = new Intent(getApplicationContext(), MtAlarmBroadcastReceiver.class);
        intent.putExtra("MESSAGE", data_split[2]);
        intent.putExtra("APPNAME", appName);
        intent.putExtra("APPNAMEID", appNameId);
        intent.putExtra("APPICON", iconId);

        Calendar calendar = Calendar.getInstance();
        calendar.setTimeInMillis(System.currentTimeMillis());
        // The alarm time is now plus the delay in seconds.
        calendar.add(Calendar.SECOND, Integer.valueOf(data_split[1]));
        // PendingItentの作成
        PendingIntent pending = PendingIntent.getBroadcast(getApplicationContext(), Integer.valueOf(data_split[0]), intent, PendingIntent.FLAG_UPDATE_CURRENT);

        AlarmManager am = (AlarmManager) getApplicationContext().getSystemService(ALARM_SERVICE);
        // アラームをセットする
        am.set(AlarmManager.RTC_WAKEUP, calendar.getTimeInMillis(), pending);
    }

    /**
     * Builds a PendingIntent that matches the scheduled one, with the same receiver class and the
     * id as its request code, and then cancels both the PendingIntent and any alarm that uses it.
     */
    public void _CancelLocalNotification(int id) {
        // AlarmManagerの取得
        AlarmManager am = (AlarmManager) getApplicationContext().getSystemService(ALARM_SERVICE);
        Intent intent = new Intent(getApplicationContext(), MtAlarmBroadcastReceiver.class);
        PendingIntent pending = PendingIntent.getBroadcast(getApplicationContext(), id, intent, PendingIntent.FLAG_UPDATE_CURRENT);
        pending.cancel();
        am.cancel(pending);
    }

    public static void RequestLocalNotification(String data) {
        PuzzmatsuActivity matsuAct = (PuzzmatsuActivity) AFW_UnityLink.getActivity();
        matsuAct._RequestLocalNotification(data);
    }

    public Action getIndexApiAction() {
        Thing object = new Thing.Builder()
                .setName("Puzzmatsu Page")
                .setUrl(Uri.parse("http://[ENTER-YOUR-URL-HERE]"))
                .build();
        return new Action.Builder(Action.TYPE_VIEW)
                .setObject(object)
                .setActionStatus(Action.STATUS_TYPE_COMPLETED)
                .build();
    }

    @Override
    public void onStart() {
        super.onStart();
        _CancelLocalNotification(2);
    }

    /**
     * Schedules reminder 2 with the current _pushMsg. Because onStart cancels it, it fires only if
     * the app stays unopened for seven days.
     */
    @Override
    public void onStop() {
        super.onStop();
        String localMessageData = "2,604800," + _pushMsg;
        _RequestLocalNotification(localMessageData);
    }

    static public void setIsShowWebActivity(boolean isOpen) {
        _isOpen = isOpen;
    }

    static public boolean isShowWebActivity() {
        return _isOpen;
    }

    /**
     * Sets _isOpen at once, before the activity actually starts on the UI thread;
     * setIsShowWebActivity is the only method here that sets it false.
     */
    static public void showWebActivity(final Activity activity, final String urlStr) {
        _isOpen = true;
        activity.runOnUiThread(new Runnable() {
            @Override
            public void run() {
                Intent i = new Intent(activity.getApplicationContext(), WebActivity.class);
                i.putExtra("url", urlStr);
                activity.startActivity(i);
            }
        });
    }

    /**
     * Runs on the UI thread. It does nothing when no layout is stored or the layout is already
     * detached.
     */
    static public void closeWebActivity(final Activity activity) {
        activity.runOnUiThread(new Runnable() {
            @Override
            public void run() {
                if (_parentLayout != null) {
                    ViewGroup parentView = (ViewGroup) _parentLayout.getParent();
                    if (parentView == null)
                        return;
                    else {
                        parentView.removeView(_parentLayout);
                        _parentLayout = null;
                    }
                }
            }
        });
    }

    /**
     * Allows up to five simultaneous streams on the music stream; SOUND_QUALITY is the
     * constructor's source-quality argument.
     */
    private void initSoundPool() {
        _soundPool = new SoundPool(
                MAX_SIMULTANEOUS_STREAMS_DEFAULT,
                AudioManager.STREAM_MUSIC,
                SOUND_QUALITY);
    }

    public static void PlaySound(String path, float vol) {
        PuzzmatsuActivity matsuAct = (PuzzmatsuActivity) AFW_UnityLink.getActivity();

        // 端末側のファイルディレクトリを基準にしたパスへ変換する
        String localPath = getFilesDirectory() + "/" + path;
        matsuAct._PlaySound(localPath, vol);
    }

    public static void SoundClear() {
        PuzzmatsuActivity matsuAct = (PuzzmatsuActivity) AFW_UnityLink.getActivity();
        matsuAct._Clear();
    }

    /**
     * Clears the path and timestamp maps and replaces the pool. The pending-load maps are left
     * untouched. The new pool gets its load listener only at the next load in _PlaySound.
     */
    private void _Clear() {
    	_pathIdMap.clear();
    	_idDatesMap.clear();
    	_playIdDatesMap.clear();
    	
        _soundPool.release();
        // soundPoolを作り直して、読み込まれているサウンドを破棄する
        _soundPool = new SoundPool(
                MAX_SIMULTANEOUS_STREAMS_DEFAULT,
                AudioManager.STREAM_MUSIC,
                SOUND_QUALITY);
    }


    /**
     * サウンドの再生
     *
     * @param path 再生するサウンドのパス(端末側のパスをいれてね)
     * @param vol  音量
     */
    private void _PlaySound(String path, float vol) {
        int id = INVALID_SOUND_ID;
        int playId = INVALID_STREAM_ID;

        // Calls that arrive while _isWait is set are dropped, so roughly one sound starts per 100
        // ms. Each call posts its own clear, and the earliest pending one ends the wait.
        handler.postDelayed(clearWaitTask, 100);

        if (_isWait)
            return;

        _isWait = true;

        // Pruning starts once more than 32 ids have timestamps. It removes every entry older than
        // now and drops one path mapping that holds that id. The sample stays loaded in the pool,
        // so that path is loaded again as a new sample the next time it plays.
        if (!_idDatesMap.isEmpty() && _idDatesMap.size() > 32) {
            // 現在日時
            Calendar cal = Calendar.getInstance();
            for (Iterator i = _idDatesMap.keySet().iterator(); i.hasNext(); ) {
                Object k = i.next();
                Calendar v = _idDatesMap.get(k);
                if (cal.getTimeInMillis() > v.getTimeInMillis()) {
                    i.remove();
                    _pathIdMap.values().remove(k);
                }
            }
        }

        // A cached id means the sound is already loaded; its previous stream is stopped so the
        // sound restarts instead of overlapping.
        if (!_pathIdMap.isEmpty() && _pathIdMap.get(path) != null) {
            id = _pathIdMap.get(path);
            if (!_playIdDatesMap.isEmpty() && _playIdDatesMap.get(id) != null)
                playId = _playIdDatesMap.get(id);
        }

        if (playId != INVALID_STREAM_ID) {
            _soundPool.stop(playId);
        }

        if (id != INVALID_SOUND_ID) {
            // Arguments are left and right volume, priority 0, no loop and normal rate.
            playId = _soundPool.play(id, vol, vol, 0, 0, SOUND_RATE);
            _playIdDatesMap.put(id, playId);
            return;
        } else {
            try {
                // For an unknown path the load is asynchronous, so the path and volume are kept
                // under the new sample id until onLoadComplete. The second argument is the load
                // priority.
                _soundId = _soundPool.load(path, 0);
                _loadPathMap.put(_soundId, path);
                _loadVolMap.put(_soundId, vol);
            } catch (Exception e) {
            }
        }

        // The listener captures this pool, so playback uses the pool that loaded the sample even
        // if _Clear replaces _soundPool.
        final SoundPool sounPoolWork = _soundPool;

        // The pool keeps one listener, so this replaces the previous one; each sample's path and
        // volume are kept by its id, so a sample still loading plays as it was asked. A status of 0
        // means the load succeeded.
        _soundPool.setOnLoadCompleteListener(new SoundPool.OnLoadCompleteListener() {
            @Override
            public void onLoadComplete(SoundPool soundPool, int sampleId, int status) {
                String pathWork = _loadPathMap.remove(sampleId);
                Float volWork = _loadVolMap.remove(sampleId);
                if (status == 0) {
                    int workPlayId = sounPoolWork.play(sampleId, volWork, volWork, 0, 0, SOUND_RATE);
                    int idwork = INVALID_SOUND_ID;
                    if (!_pathIdMap.isEmpty() && _pathIdMap.get(pathWork) != null)
                        idwork = _pathIdMap.get(pathWork);
                    // Records the mapping and the stream only for a sample id not yet stored for
                    // that path. The timestamp is set once per id, so pruning ages each id from
                    // its first load.
                    if (idwork != sampleId) {
                        _pathIdMap.put(pathWork, sampleId);
                        _playIdDatesMap.put(sampleId, workPlayId);
                        // 現在日時
                        Calendar cal = Calendar.getInstance();
                        if (_idDatesMap.get(sampleId) == null) {
                            _idDatesMap.put(sampleId, cal);
                        }
                    }
                }
            }
        });

    }


}
