/*
 * Runs background work on one shared worker thread. Submitted tasks execute one at a time in
 * submission order, so a slow task delays all later ones.
 */
package jp.co.weltalin.android.mobileinsight.util;

import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

/**
 * バックグラウンドの処理を1つのスレッドで順番に実行します。
 */
public class AsyncExecutor {

    private static final ExecutorService sExecutor = Executors.newSingleThreadExecutor();

    /**
     * 処理をバックグラウンドで実行します。
     *
     * @param task 処理
     */
    public static void execute(Runnable task) {
        sExecutor.execute(task);
    }
}
