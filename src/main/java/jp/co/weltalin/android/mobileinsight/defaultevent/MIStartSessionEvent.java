/*
 * A "start_session" event that carries no parameters of its own.
 */
package jp.co.weltalin.android.mobileinsight.defaultevent;

/**
 * セッション開始イベントのModelクラスです。
 */
public class MIStartSessionEvent extends MIDefaultEvent {

    public MIStartSessionEvent() {
        super("start_session");
    }
}
