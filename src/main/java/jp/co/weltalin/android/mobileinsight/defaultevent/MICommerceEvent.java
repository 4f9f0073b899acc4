/*
 * Extends the default event with a currency and an ordered item list. These sit outside the base
 * maps and are added to the attributes only in getAttr. The setters return this for chaining,
 * typed as MICommerceEvent, so chained calls continue at that type. DefaultEventValidator reads
 * mCurrency and mItems directly, which is why they are package-private.
 */
package jp.co.weltalin.android.mobileinsight.defaultevent;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import java.util.ArrayList;
import java.util.List;

import jp.co.weltalin.android.mobileinsight.MICurrency;
import jp.co.weltalin.android.mobileinsight.util.BooleanFlag;

/**
 * 通貨とアイテムを持つコマースイベントの基底Modelクラスです。
 */
public abstract class MICommerceEvent extends MIDefaultEvent {

    public static final String ITEMS = "items";

    MICurrency mCurrency = null;
    final List<MIEventItems> mItems = new ArrayList<MIEventItems>();

    protected MICommerceEvent(final String eventName) {
        super(eventName);
    }

    /**
     * 新規顧客かを設定します。
     */
    public MICommerceEvent setNewCustomer(final boolean newCustomer) {
        putFlag("new_customer", newCustomer);
        return this;
    }

    /**
     * 通貨を設定します。
     */
    public MICommerceEvent setCurrency(final MICurrency currency) {
        mCurrency = currency;
        return this;
    }

    /**
     * 流入元を設定します。
     */
    public MICommerceEvent setIn(final String in) {
        putValue("in", in);
        return this;
    }

    /**
     * 遷移先を設定します。
     */
    public MICommerceEvent setOut(final String out) {
        putValue("out", out);
        return this;
    }

    /**
     * アイテムを追加します。
     */
    public MICommerceEvent addItem(final MIEventItems item) {
        // Items are appended in call order and duplicates are kept, so each call adds one entry to
        // the items array.
        mItems.add(item);
        return this;
    }

    @Override
    public JSONObject getAttr() {
        JSONObject attr = super.getAttr();
        try {
            // Currency keys appear only when a currency was set. The items key is written even
            // when no item was added, as an empty array.
            if (mCurrency != null) {
                attr.put(MICurrency.CURRENCY, mCurrency.getName());
                attr.put(MICurrency.IS_SOFT_CURRENCY, new BooleanFlag(mCurrency.isSoftCurrency()).getValue());
            }
            JSONArray items = new JSONArray();
            for (MIEventItems item : mItems) {
                JSONObject json = new JSONObject();
                json.put("id", item.getId());
                json.put("price", item.getPrice());
                json.put("quantity", item.getQuantity());
                items.put(json);
            }
            attr.put(ITEMS, items);
        } catch (JSONException e) {
            // A NaN or infinite price cannot be put; the items are then left out.
        }
        return attr;
    }
}
