/*
 * A default event named custom_event1 that carries up to four free string values under key1 to
 * key4.
 */
package jp.co.weltalin.android.mobileinsight.defaultevent;

/**
 * カスタム1イベントのModelクラスです。
 */
public class MICustomEvent1 extends MIDefaultEvent {

    public MICustomEvent1() {
        super("custom_event1");
    }

    /**
     * Each setter stores through putValue, so passing Constants.UNSET removes that key again.
     */
    public MICustomEvent1 setKey1(final String key1) {
        putValue("key1", key1);
        return this;
    }

    public MICustomEvent1 setKey2(final String key2) {
        putValue("key2", key2);
        return this;
    }

    public MICustomEvent1 setKey3(final String key3) {
        putValue("key3", key3);
        return this;
    }

    public MICustomEvent1 setKey4(final String key4) {
        putValue("key4", key4);
        return this;
    }
}
