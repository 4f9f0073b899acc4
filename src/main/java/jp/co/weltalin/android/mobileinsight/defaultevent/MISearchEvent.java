/*
 * Builds a "search" event whose single parameter, the "query" string, is set through a chainable
 * setter.
 */
package jp.co.weltalin.android.mobileinsight.defaultevent;

/**
 * 検索イベントのModelクラスです。
 */
public class MISearchEvent extends MIDefaultEvent {

    public MISearchEvent() {
        super("search");
    }

    public MISearchEvent setQuery(final String query) {
        putValue("query", query);
        return this;
    }
}
