/*
 * Robolectric tests of the limits and storage rules in the MobileInsight SDK, mostly made by
 * calling its validator, log stores and request builders directly. repeat and items build strings
 * and item lists of a chosen size, so each limit is probed at its last valid and first invalid
 * value. Tests that need the network start the local analytics server from AnalyticsTestCase and
 * call init. They then use drain to wait for the SDK's background work before checking what was
 * stored or sent.
 */
package jp.co.weltalin.android.mobileinsight;

import static java.util.Arrays.asList;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

import jp.co.weltalin.android.mobileinsight.core.log.EventLogStore;
import jp.co.weltalin.android.mobileinsight.core.log.EventValidator;
import jp.co.weltalin.android.mobileinsight.core.log.RecentEventLog;
import jp.co.weltalin.android.mobileinsight.core.log.RequestBuilder;
import jp.co.weltalin.android.mobileinsight.core.log.SessionLogBuilder;
import jp.co.weltalin.android.mobileinsight.core.store.IdentifierStore;
import jp.co.weltalin.android.mobileinsight.defaultevent.MIEventItems;
import jp.co.weltalin.android.mobileinsight.defaultevent.MIPurchaseEvent;
import jp.co.weltalin.android.mobileinsight.defaultevent.MIViewProductEvent;
import jp.co.weltalin.android.mobileinsight.tracking.AppTracking;
import jp.co.weltalin.android.mobileinsight.util.Constants;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/** The rules jobs 19-26 rest on. */
@RunWith(RobolectricTestRunner.class)
public class MobileInsightRulesTest extends AnalyticsTestCase {

    /**
     * A string of n 'a' characters, used to hit length limits exactly.
     */
    private static String repeat(int n) {
        return String.join("", Collections.nCopies(n, "a"));
    }

    /**
     * n items named item0, item1 and so on, all with the same price and quantity.
     */
    private static List<MIEventItems> items(int n, double price, int quantity) {
        List<MIEventItems> items = new ArrayList<MIEventItems>();
        for (int i = 0; i < n; i++) {
            items.add(new MIEventItems("item" + i, price, quantity));
        }
        return items;
    }

    @Test
    public void validatorLimitsOnNamesKeysValuesAndNumbers() {
        // Names may be 255 characters long; 256 is rejected.
        assertFalse(EventValidator.isNameInvalid(repeat(255)));
        assertTrue(EventValidator.isNameInvalid(repeat(256)));
        // Keys may be 63 characters and values 255. A 64-character key, a 256-character value or
        // the UNSET key is rejected.
        assertFalse(EventValidator.isValueInvalid(repeat(63), repeat(255)));
        assertTrue(EventValidator.isValueInvalid(repeat(64), "v"));
        assertTrue(EventValidator.isValueInvalid("k", repeat(256)));
        assertTrue(EventValidator.isValueInvalid(Constants.UNSET, "v"));
        // Integer values must not be negative; 0 is allowed.
        assertFalse(EventValidator.isIntValueInvalid("k", 0));
        assertTrue(EventValidator.isIntValueInvalid("k", -1));
        // Currency names, hard or soft, share the 255-character limit.
        assertFalse(EventValidator.isCurrencyInvalid(MICurrency.hard(repeat(255))));
        assertTrue(EventValidator.isCurrencyInvalid(MICurrency.soft(repeat(256))));
    }

    @Test
    public void validatorItemListsAndRequiredVariants() {
        // An optional item list allows up to 10 items. -1 for price and quantity passes, other
        // negatives such as -0.5 or -2 fail, and an UNSET item id is accepted.
        assertFalse(EventValidator.isItemListInvalid("items", items(10, 1, 1)));
        assertTrue(EventValidator.isItemListInvalid("items", items(11, 1, 1)));
        assertFalse(EventValidator.isItemListInvalid("items", items(1, -1, -1)));
        assertTrue(EventValidator.isItemListInvalid("items", items(1, -0.5, 1)));
        assertTrue(EventValidator.isItemListInvalid("items", items(1, 1, -2)));
        assertFalse(EventValidator.isItemListInvalid("items", asList(new MIEventItems(Constants.UNSET, 1, 1))));

        // The required variant accepts 10 items with zero price and quantity, but rejects null, an
        // empty list, 11 items and -1 in either field.
        assertFalse(EventValidator.isItemListRequiredInvalid("items", items(10, 0, 0)));
        assertTrue(EventValidator.isItemListRequiredInvalid("items", null));
        assertTrue(EventValidator.isItemListRequiredInvalid("items", items(0, 1, 1)));
        assertTrue(EventValidator.isItemListRequiredInvalid("items", items(11, 1, 1)));
        assertTrue(EventValidator.isItemListRequiredInvalid("items", items(1, -1, 1)));
        assertTrue(EventValidator.isItemListRequiredInvalid("items", items(1, 1, -1)));

        // The nullable-currency check rejects null and a currency whose name is UNSET.
        assertFalse(EventValidator.isNullableCurrencyInvalid(MICurrency.JPY));
        assertTrue(EventValidator.isNullableCurrencyInvalid(null));
        assertTrue(EventValidator.isNullableCurrencyInvalid(MICurrency.hard(Constants.UNSET)));
    }

    @Test
    public void invalidEventsAreNotStored() throws Exception {
        // Init sends one request carrying the session start, and that is the only request
        // expected.
        startServer("{}");
        MobileInsight.init(app, ID, SECRET);
        drain();
        // Four events, each breaking one rule: a purchase with a null currency, a quantity of -3,
        // a 256-character search query and 11 items.
        MobileInsight.addEvent(new MIPurchaseEvent(null, new MIEventItems("gem", 100, 1)));
        MobileInsightBinding.addViewProductEvent(app, true, "JPY", true, "in", "out", "sword", 100, -3);
        MobileInsightBinding.addSearchEvent(app, repeat(256));
        MIViewProductEvent tooMany = new MIViewProductEvent();
        for (MIEventItems item : items(11, 1, 1)) {
            tooMany.addItem(item);
        }
        MobileInsight.addEvent(tooMany);
        drain();
        // None of the four reaches the store, and no second request goes out.
        assertEquals(0, EventLogStore.loadEventLogs(app).length());
        assertEquals(1, server.requests.size());
    }

    @Test
    public void eventLogStoreKeeps150AndRemovesSentLogs() throws Exception {
        // 151 adds against a cap of 150 drop the oldest log, so the first one kept has id 2.
        for (int i = 0; i < 151; i++) {
            EventLogStore.add(app, "session_start", "system", i);
        }
        JSONArray logs = EventLogStore.loadEventLogs(app);
        assertEquals(150, logs.length());
        assertEquals(2, logs.getJSONObject(0).getLong("id"));

        JSONArray sent = new JSONArray();
        // Removes the first 149 of the 150 loaded logs, leaving only id 151.
        for (int i = 0; i < 149; i++) {
            sent.put(logs.getJSONObject(i));
        }
        EventLogStore.removeLogs(app, sent);
        assertEquals(151, EventLogStore.loadEventLogs(app).getJSONObject(0).getLong("id"));
        // Removing every loaded log leaves the raw stored text empty.
        EventLogStore.removeLogs(app, EventLogStore.loadEventLogs(app));
        assertEquals("", EventLogStore.loadRawLogs(app));
    }

    @Test
    public void recentEventLogClampsItsMaxAndKeepsTheLatest() {
        // The max is clamped into 0..10: 25 becomes 10 and -3 becomes 0.
        RecentEventLog.setRecentLogMax(25);
        assertEquals(10, RecentEventLog.recentLogMax);
        RecentEventLog.setRecentLogMax(3);
        // With a max of 3, adding ids 1 to 5 keeps the latest three, [3,4,5].
        for (int id = 1; id <= 5; id++) {
            RecentEventLog.addRecentEventLog(app, id);
        }
        assertEquals("[3,4,5]", RecentEventLog.getRecentEventLogs(app).toString());
        // Lowering the max to 2 trims the list on the next add, so adding 6 gives [5,6].
        RecentEventLog.setRecentLogMax(2);
        RecentEventLog.addRecentEventLog(app, 6);
        assertEquals("[5,6]", RecentEventLog.getRecentEventLogs(app).toString());
        RecentEventLog.setRecentLogMax(-3);
        assertEquals(0, RecentEventLog.recentLogMax);
        // With a max of 0 nothing is kept.
        RecentEventLog.addRecentEventLog(app, 7);
        assertEquals("[]", RecentEventLog.getRecentEventLogs(app).toString());
    }

    @Test
    public void requestCapsObCountSendsUnknownGenderAndEmptyIdentifiers() throws Exception {
        // A stored ob_count of 300 is sent as 255, and gender -1 is sent as 2.
        IdentifierStore.saveObCount(app, 300);
        MobileInsightBinding.setUserGender(app, -1);
        JSONObject request = RequestBuilder.buildRequest(app, ID, SECRET, "[]");
        JSONObject meta = request.getJSONObject("meta");
        assertEquals(255, meta.getJSONObject("app").getInt("ob_count"));
        assertEquals(2, request.getJSONObject("user").getJSONObject("segment").getInt("gender"));
        JSONObject identifier = meta.getJSONObject("identifier");
        // Identifiers that were never set go out as empty strings rather than missing keys.
        for (String key : asList("idfa", "bcookie", "ucookie", "fp", "ymi_trackid")) {
            assertEquals(key, "", identifier.getString(key));
        }
    }

    @Test
    public void onlyTheFirstSessionLogIsFirst() throws Exception {
        // Only the first log built for the app is marked first, whatever its event type.
        assertTrue(SessionLogBuilder.buildSessionLog(app, 1, 10, "system", "session_start").getBoolean("first"));
        assertFalse(SessionLogBuilder.buildSessionLog(app, 2, 20, "system", "session_end").getBoolean("first"));
    }

    @Test
    public void initRejectsAnEmptyIdOrSecret() throws Exception {
        startServer("{}");
        // An empty id or a null secret each stops init before anything is stored or sent.
        MobileInsight.init(app, "", SECRET);
        MobileInsight.init(app, ID, null);
        drain();
        assertNull(IdentifierStore.getTemporaryUuid(app));
        assertEquals(0, EventLogStore.loadEventLogs(app).length());
        assertTrue(server.requests.isEmpty());
    }

    @Test
    public void aRefusedOrFailedSendKeepsTheLogsForTheNextOne() throws Exception {
        startServer("{}");
        // The server refuses the wrong secret, so the session-start log stays stored.
        MobileInsight.init(app, ID, "wrong secret");
        drain();
        assertEquals(1, EventLogStore.loadEventLogs(app).length());

        // With no server the send fails and the log is still kept. The field is set to null so
        // that tearDown does not stop the server twice.
        server.stop();
        server = null;
        AppTracking.sendEventTracking(app, ID, SECRET);
        assertEquals(1, EventLogStore.loadEventLogs(app).length());

        // A working server then receives the kept log, and the store is emptied.
        startServer("{}");
        AppTracking.sendEventTracking(app, ID, SECRET);
        assertEquals(asList("session_start"), eventNames(nextRequest()));
        assertEquals(0, EventLogStore.loadEventLogs(app).length());
    }
}
