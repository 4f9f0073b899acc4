/*
 * A default event named deep_link whose only value is the URI string stored under deep_link_uri.
 */
package jp.co.weltalin.android.mobileinsight.defaultevent;

/**
 * ディープリンクイベントのModelクラスです。
 */
public class MIDeepLinkEvent extends MIDefaultEvent {

    public MIDeepLinkEvent() {
        super("deep_link");
    }

    public MIDeepLinkEvent setDeepLinkUri(final String deepLinkUri) {
        putValue("deep_link_uri", deepLinkUri);
        return this;
    }
}
