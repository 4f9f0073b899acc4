/*
 * A commerce event whose log event name is fixed to add_favorite.
 */
package jp.co.weltalin.android.mobileinsight.defaultevent;

/**
 * お気に入り追加イベントのModelクラスです。
 */
public class MIAddFavoriteEvent extends MICommerceEvent {

    public MIAddFavoriteEvent() {
        super("add_favorite");
    }
}
