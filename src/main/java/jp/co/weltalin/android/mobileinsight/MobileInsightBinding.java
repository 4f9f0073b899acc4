/*
 * Older flat-parameter API that builds MIDefaultEvent objects and updates user data. Each
 * add...Event method creates one event, fills it through chained setters and passes it with the
 * caller's context to MobileInsight.addEvent(Context, MIDefaultEvent), which queues it on
 * AsyncExecutor. The commerce bindings share one shape: a new currency from createCurrency and a
 * single item from createEventItem. The user-data setters read the current MIUserData from
 * UserDataProvider, change only the named fields and hand the object back to setUserData.
 */
package jp.co.weltalin.android.mobileinsight;

import android.content.Context;

import jp.co.weltalin.android.mobileinsight.core.log.UserDataProvider;
import jp.co.weltalin.android.mobileinsight.defaultevent.MIAddCartEvent;
import jp.co.weltalin.android.mobileinsight.defaultevent.MIAddFavoriteEvent;
import jp.co.weltalin.android.mobileinsight.defaultevent.MICheckOutEvent;
import jp.co.weltalin.android.mobileinsight.defaultevent.MICustomEvent1;
import jp.co.weltalin.android.mobileinsight.defaultevent.MICustomEvent2;
import jp.co.weltalin.android.mobileinsight.defaultevent.MICustomEvent3;
import jp.co.weltalin.android.mobileinsight.defaultevent.MIDeepLinkEvent;
import jp.co.weltalin.android.mobileinsight.defaultevent.MIEndLevelEvent;
import jp.co.weltalin.android.mobileinsight.defaultevent.MIEventItems;
import jp.co.weltalin.android.mobileinsight.defaultevent.MIInviteEvent;
import jp.co.weltalin.android.mobileinsight.defaultevent.MILoginEvent;
import jp.co.weltalin.android.mobileinsight.defaultevent.MIPaymentInfoEvent;
import jp.co.weltalin.android.mobileinsight.defaultevent.MIPurchaseEvent;
import jp.co.weltalin.android.mobileinsight.defaultevent.MIReviewEvent;
import jp.co.weltalin.android.mobileinsight.defaultevent.MISearchEvent;
import jp.co.weltalin.android.mobileinsight.defaultevent.MIShareEvent;
import jp.co.weltalin.android.mobileinsight.defaultevent.MISignUpEvent;
import jp.co.weltalin.android.mobileinsight.defaultevent.MIStartLevelEvent;
import jp.co.weltalin.android.mobileinsight.defaultevent.MIStartSessionEvent;
import jp.co.weltalin.android.mobileinsight.defaultevent.MITutorialEvent;
import jp.co.weltalin.android.mobileinsight.defaultevent.MIViewBasketEvent;
import jp.co.weltalin.android.mobileinsight.defaultevent.MIViewProductEvent;

/**
 * 従来の記述をサポートするクラスです。<br>
 *
 * @Deprecated MIDefaultEventを使用ください。
 */
@Deprecated
public class MobileInsightBinding {

    /** StartSession **/
    public static void addStartSessionEvent(final Context context) {
        // A session-start event takes no parameters and is sent exactly as it was constructed.
        MobileInsight.addEvent(context, new MIStartSessionEvent());
    }

    /** MIDefaultEventバインディングの定義 **/
    public static void addViewProductEvent(final Context context,
                                           final boolean newCustomer,
                                           final String currencyName, final boolean isHard, final String in,
                                           final String out, final String itemName, double price, int quantity) {
        // Each commerce binding carries exactly one item, built from itemName, price and quantity.
        // Sending several items in one event needs the event classes directly.
        MIViewProductEvent event = new MIViewProductEvent();
        // A new currency instance is made on every call, hard or soft depending on isHard. in and
        // out are passed through as given.
        event.setNewCustomer(newCustomer).setCurrency(createCurrency(currencyName, isHard)).setIn(in).setOut(out)
             .addItem(createEventItem(itemName, price, quantity));
        MobileInsight.addEvent(context, event);
    }

    /**
     * Same shape as addViewProductEvent, but it builds an MIAddCartEvent.
     */
    public static void addAddCartEvent(final Context context,
                                       final boolean newCustomer, final String currencyName, final boolean isHard,
                                       final String in, final String out, final String itemName, double price,
                                       int quantity) {
        MIAddCartEvent event = new MIAddCartEvent();
        event.setNewCustomer(newCustomer).setCurrency(createCurrency(currencyName, isHard)).setIn(in).setOut(out)
             .addItem(createEventItem(itemName, price, quantity));
        MobileInsight.addEvent(context, event);
    }

    /**
     * Same shape as addViewProductEvent, but it builds an MIViewBasketEvent.
     */
    public static void addViewBasketEvent(final Context context,
                                          final boolean newCustomer, final String currencyName, final boolean isHard,
                                          final String in, final String out, final String itemName, double price,
                                          int quantity) {
        MIViewBasketEvent event = new MIViewBasketEvent();
        event.setNewCustomer(newCustomer).setCurrency(createCurrency(currencyName, isHard)).setIn(in).setOut(out)
             .addItem(createEventItem(itemName, price, quantity));
        MobileInsight.addEvent(context, event);
    }

    /**
     * Same shape as addViewProductEvent, but it builds an MICheckOutEvent.
     */
    public static void addCheckOutEvent(final Context context,
                                        final boolean newCustomer, final String currencyName, final boolean isHard,
                                        final String in, final String out, final String itemName, double price,
                                        int quantity) {
        MICheckOutEvent event = new MICheckOutEvent();
        event.setNewCustomer(newCustomer).setCurrency(createCurrency(currencyName, isHard)).setIn(in).setOut(out)
             .addItem(createEventItem(itemName, price, quantity));
        MobileInsight.addEvent(context, event);
    }

    public static void addPurchaseEvent(final Context context,
                                        final boolean newCustomer, final String currencyName, final boolean isHard,
                                        final String orderId, final String in, final String out,
                                        final String itemName, double price, int quantity) {
        // Unlike the other commerce bindings, the purchase event takes its currency and item as
        // constructor arguments rather than through setters.
        MIPurchaseEvent event = new MIPurchaseEvent(createCurrency(currencyName, isHard), createEventItem(
                itemName, price, quantity));
        // orderId is recorded through setId; this is the only commerce binding with an order id.
        event.setNewCustomer(newCustomer).setId(orderId).setIn(in).setOut(out);
        MobileInsight.addEvent(context, event);
    }

    /**
     * Same shape as addViewProductEvent, but it builds an MIPaymentInfoEvent.
     */
    public static void addPaymentInfoEvent(final Context context,
                                           final boolean newCustomer, final String currencyName, final boolean isHard,
                                           final String in, final String out, final String itemName, double price,
                                           int quantity) {
        MIPaymentInfoEvent event = new MIPaymentInfoEvent();
        event.setNewCustomer(newCustomer).setCurrency(createCurrency(currencyName, isHard)).setIn(in).setOut(out)
             .addItem(createEventItem(itemName, price, quantity));
        MobileInsight.addEvent(context, event);
    }

    /**
     * Same shape as addViewProductEvent, but it builds an MIAddFavoriteEvent.
     */
    public static void addAddFavoriteEvent(final Context context,
                                           final boolean newCustomer, final String currencyName, final boolean isHard,
                                           final String in, final String out, final String itemName, double price,
                                           int quantity) {
        MIAddFavoriteEvent event = new MIAddFavoriteEvent();
        event.setNewCustomer(newCustomer).setCurrency(createCurrency(currencyName, isHard)).setIn(in).setOut(out)
             .addItem(createEventItem(itemName, price, quantity));
        MobileInsight.addEvent(context, event);
    }

    public static void addSearchEvent(final Context context, final String query) {
        MISearchEvent event = new MISearchEvent();
        // The query is passed to the event as given, with no check here for null or empty.
        event.setQuery(query);
        MobileInsight.addEvent(context, event);
    }

    public static void addShareEvent(final Context context, final String contentType,
                                     final String method, final String itemId, final int itemNumber) {
        MIShareEvent event = new MIShareEvent();
        event.setContentType(contentType).setMethod(method).setContentName(itemId).setContentId(itemNumber);
        MobileInsight.addEvent(context, event);
    }

    public static void addReviewEvent(final Context context, final int rate,
                                      final String description, final String reviewId, final String itemId) {
        MIReviewEvent event = new MIReviewEvent();
        event.setRate(rate).setContentName(description).setContentType(reviewId).setContentId(itemId);
        MobileInsight.addEvent(context, event);
    }

    public static void addSignUpEvent(final Context context, final String method,
                                      final String description, final boolean isSucceeded) {
        MISignUpEvent event = new MISignUpEvent();
        // description is recorded as the status, and isSucceeded as the success flag.
        event.setMethod(method).setStatus(description).setSuccess(isSucceeded);
        MobileInsight.addEvent(context, event);
    }

    public static void addLoginEvent(final Context context, final String method,
                                     final String description, final boolean isSucceeded) {
        MILoginEvent event = new MILoginEvent();
        // Same field mapping as addSignUpEvent; only the event class differs.
        event.setMethod(method).setStatus(description).setSuccess(isSucceeded);
        MobileInsight.addEvent(context, event);
    }

    public static void addInviteEvent(final Context context, final String method) {
        MIInviteEvent event = new MIInviteEvent();
        // Only the invite method is recorded; no other field is set.
        event.setMethod(method);
        MobileInsight.addEvent(context, event);
    }

    public static void addStartLevelEvent(final Context context, final String eventType,
                                          int uiLevel) {
        MIStartLevelEvent event = new MIStartLevelEvent();
        // The level goes through setUiLevel here, while the end-level binding sends its level
        // through setUiAchievement.
        event.setEvent(eventType).setUiLevel(uiLevel);
        MobileInsight.addEvent(context, event);
    }

    public static void addEndLevelEvent(final Context context, final String eventType,
                                        final int uiLevle, final boolean isSucceeded) {
        MIEndLevelEvent event = new MIEndLevelEvent();
        // The uiLevle argument becomes the achievement value, together with the event type and the
        // success flag.
        event.setEvent(eventType).setUiAchievement(uiLevle).setSuccess(isSucceeded);
        MobileInsight.addEvent(context, event);
    }

    public static void addTutorialEvent(final Context context, final String step,
                                        final boolean isSucceeded) {
        MITutorialEvent event = new MITutorialEvent();
        // The tutorial step string is used as the content id, and isSucceeded as the success flag.
        event.setContentId(step).setSuccess(isSucceeded);
        MobileInsight.addEvent(context, event);
    }

    public static void addDeepLinkEvent(final Context context, final String deepliniUri) {
        MIDeepLinkEvent event = new MIDeepLinkEvent();
        // The URI string is stored as given; this binding does not parse or check it.
        event.setDeepLinkUri(deepliniUri);
        MobileInsight.addEvent(context, event);
    }

    public static void addCustomEvent1(final Context context, final String key1, final String key2,
                                       final String key3, final String key4) {
        MICustomEvent1 event = new MICustomEvent1();
        // Custom events 1 to 3 take four free string keys in the same order; only the event class
        // differs.
        event.setKey1(key1).setKey2(key2).setKey3(key3).setKey4(key4);
        MobileInsight.addEvent(context, event);
    }

    public static void addCustomEvent2(final Context context, final String key1, final String key2,
                                       final String key3, final String key4) {
        MICustomEvent2 event = new MICustomEvent2();
        // Same four-key mapping as addCustomEvent1, on an MICustomEvent2.
        event.setKey1(key1).setKey2(key2).setKey3(key3).setKey4(key4);
        MobileInsight.addEvent(context, event);
    }

    public static void addCustomEvent3(final Context context, final String key1, final String key2,
                                       final String key3, final String key4) {
        MICustomEvent3 event = new MICustomEvent3();
        // Same four-key mapping as addCustomEvent1, on an MICustomEvent3.
        event.setKey1(key1).setKey2(key2).setKey3(key3).setKey4(key4);
        MobileInsight.addEvent(context, event);
    }

    public static void setUserData(final Context context, final String customerId,
                                   final int gender, final int year) {
        // Read-modify-write: any field not passed here keeps the value returned by getUserData().
        // Each setter logs its new value, and a year of 0 or less is stored as 0, the unset value.
        MIUserData userData = UserDataProvider.getInstance(context).getUserData();
        userData.setId(customerId);
        userData.setGender(gender);
        userData.setBirth(year);
        UserDataProvider.getInstance(context).setUserData(userData);
    }

    public static void setUserData(final Context context, final String customerId,
                                   final int gender, final int year, final String attribute) {
        // Same as the four-argument overload, but it also replaces the attribute.
        MIUserData userData = UserDataProvider.getInstance(context).getUserData();
        userData.setId(customerId);
        userData.setGender(gender);
        userData.setBirth(year);
        userData.setAttribute(attribute);
        UserDataProvider.getInstance(context).setUserData(userData);
    }

    public static void setUserId(final Context context, final String customerId) {
        // Replaces only the id; gender, birth year and attribute keep the values the provider
        // returned.
        MIUserData userData = UserDataProvider.getInstance(context).getUserData();
        userData.setId(customerId);
        UserDataProvider.getInstance(context).setUserData(userData);
    }

    public static void setUserGender(final Context context, final int gender) {
        // The gender is stored without a check, so a value other than the GENDER_* codes is kept
        // and logged as ERROR.
        MIUserData userData = UserDataProvider.getInstance(context).getUserData();
        userData.setGender(gender);
        UserDataProvider.getInstance(context).setUserData(userData);
    }

    public static void setUserBirth(final Context context, final int year) {
        // A year of 0 or less is stored as 0, which getBirth() renders as an empty string. For
        // example, 1990 is stored and read back as "1990".
        MIUserData userData = UserDataProvider.getInstance(context).getUserData();
        userData.setBirth(year);
        UserDataProvider.getInstance(context).setUserData(userData);
    }

    public static void setUserAttribute(final Context context, final String attribute) {
        // Replaces only the attribute; the id, gender and birth year are left unchanged.
        MIUserData userData = UserDataProvider.getInstance(context).getUserData();
        userData.setAttribute(attribute);
        UserDataProvider.getInstance(context).setUserData(userData);
    }

    private static MICurrency createCurrency(final String currencyName, final boolean isHardCurrency) {
        // true picks MICurrency.hard and false picks MICurrency.soft. For example, ("GEM", false)
        // gives a soft currency named GEM, and even "USD" makes a new instance rather than
        // returning MICurrency.USD.
        return isHardCurrency ? MICurrency.hard(currencyName) : MICurrency.soft(currencyName);
    }

    private static MIEventItems createEventItem(final String itemName, final double price, int quantity) {
        // Name, price and quantity are passed through unchanged and unchecked. For example,
        // ("shirt", 19.99, 2) gives one item with those exact values.
        return new MIEventItems(itemName, price, quantity);
    }
}
