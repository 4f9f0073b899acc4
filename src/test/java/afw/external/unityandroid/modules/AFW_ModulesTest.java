/*
 * Robolectric tests drive the AFW Unity bridge the way Unity does. Each JSON command goes to
 * AFW_UnityLink.unity2JavaEvent, whose returned string is the synchronous answer, while
 * asynchronous results arrive as entries in UnityPlayer.messages. setUp clears the link singleton,
 * the billing helper's owned and paid state and the message list, then launches PuzzmatsuActivity,
 * so no test sees another's purchases or messages. Purchase success is armed per product with
 * payNextPurchase before a PURCHASE command.
 */
package afw.external.unityandroid.modules;

import static android.Manifest.permission.READ_EXTERNAL_STORAGE;
import static android.os.Looper.getMainLooper;
import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import afw.external.unityandroid.AFW_UnityLink;
import afw.vendor.payment.utils.IabHelper;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;

import com.pridatra.puzzmatsu2.PuzzmatsuActivity;
import com.unity3d.player.UnityPlayer;

import java.io.File;
import java.time.Duration;
import java.util.Collection;
import java.util.Map;

import org.json.JSONObject;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowActivity.IntentForResult;
import org.robolectric.util.ReflectionHelpers;
import org.robolectric.util.ReflectionHelpers.ClassParameter;

/** The AFW bridge's modules, called as Unity calls them, on the activity Android launches. */
@RunWith(RobolectricTestRunner.class)
public class AFW_ModulesTest {
    /**
     * Preferences key under which the store keeps its receipt as "product#receipt-json#sequence".
     * Tests write it directly to set up a prior receipt.
     */
    private static final String RECEIPT = "__PlayerRepositories__Receipt__";
    private PuzzmatsuActivity act;

    @Before
    public void setUp() {
        // Nulling the static instance field keeps module changes made by one test, such as
        // removing SYSTEM, from reaching the next.
        ReflectionHelpers.setStaticField(AFW_UnityLink.class, "_sharedAfwUnityLinkInstance", null);
        // The billing helper keeps owned purchases and armed SKUs in static collections, which
        // outlive the activity and must be emptied by hand.
        ReflectionHelpers.<Map<?, ?>>getStaticField(IabHelper.class, "owned").clear();
        ReflectionHelpers.<Collection<?>>getStaticField(IabHelper.class, "paidSkus").clear();
        UnityPlayer.messages.clear();
        // setup() takes the activity through create, start and resume, as a real launch would.
        act = Robolectric.buildActivity(PuzzmatsuActivity.class).setup().get();
    }

    private static JSONObject call(String json) throws Exception {
        return new JSONObject(AFW_UnityLink.unity2JavaEvent(json));
    }

    /** Waits (up to 5 s) for the n-th message to Unity and returns it. */
    private static JSONObject sent(int n) throws Exception {
        // Up to 250 rounds of 20 ms real sleep plus 100 ms of looper time, about 5 s of wall
        // clock, so that both background work and main-looper posts can finish.
        for (int i = 0; i < 250 && UnityPlayer.messages.size() < n; i++) {
            Thread.sleep(20);
            shadowOf(getMainLooper()).idleFor(Duration.ofMillis(100));
        }
        // The count must match exactly: a surplus message fails the test as much as a missing one,
        // and re-reading an earlier n still passes.
        assertEquals(n, UnityPlayer.messages.size());
        String[] m = UnityPlayer.messages.get(n - 1);
        // Each entry holds the target object, method and JSON payload, in that order.
        assertEquals("Afw.Unity.Native.AFW_NativeLink/Unity2NativeEventCallback", m[0] + "/" + m[1]);
        return new JSONObject(m[2]);
    }

    /** The billing stand-in's test-only switch: the next purchase flow for this sku is paid. */
    private static void payNextPurchase(String sku) {
        // Called by reflection. Without it a PURCHASE ends as USER_CANCEL, as
        // storeUnpaidIsUserCancelAndPaidIsConsumedWithReceiptSeq1 shows.
        ReflectionHelpers.callStaticMethod(IabHelper.class, "payNextPurchase", ClassParameter.from(String.class, sku));
    }

    private String receipt() throws Exception {
        // GET_RECEIPT answers synchronously with the stored receipt string, which is empty when
        // none is kept.
        return call("{module:'STORE',command:'GET_RECEIPT'}").getString("receipt");
    }

    @Test
    public void addModuleRegistersClassesAndFlagsABadName() throws Exception {
        AFW_UnityLink.getInstance().removeModule("SYSTEM");
        // With SYSTEM removed, the command falls through to the unknown-module answer, whose
        // module field reads NONE.
        assertEquals("NONE", call("{module:'SYSTEM',command:'GET_VERSION_NAME'}").getString("module"));
        // Two comma-separated class names, the second unresolvable: the whole call reports ERROR,
        // yet the next assertion shows the first class was still registered.
        JSONObject r = call("{module:'CORE',command:'ADD_MODULE',classname:'afw.external.unityandroid.modules.AFW_SystemModule, no.Such'}");
        assertEquals("ERROR", r.getString("result"));
        assertEquals("1.0", call("{module:'SYSTEM',command:'GET_VERSION_NAME'}").getString("version_name"));
        // CORE is registered from the start, so adding it again reports SUCCESS rather than a
        // duplicate error.
        r = call("{module:'CORE',command:'ADD_MODULE',classname:'afw.external.unityandroid.modules.AFW_CoreModule'}");
        assertEquals("SUCCESS", r.getString("result"));
    }

    @Test
    public void unknownModuleOrCommandGivesNoneOrUntouchedResult() throws Exception {
        // Unknown module, missing module and unparseable text all map to NONE/NONE with result
        // SUCCESS.
        for (String json : new String[] { "{module:'NOPE',command:'GET_VERSION_NAME'}", "{command:'X'}", "not json" }) {
            JSONObject r = call(json);
            assertEquals("NONE/NONE/SUCCESS", r.getString("module") + "/" + r.getString("command") + "/" + r.getString("result"));
        }
        for (String module : new String[] { "CORE", "SYSTEM", "SOCIAL", "STORE" }) {
            JSONObject r = call("{module:'" + module + "',command:'NOPE'}");
            // Comparing the whole string also proves that no extra keys are added and that the
            // keys stay in insertion order.
            assertEquals("{\"module\":\"" + module + "\",\"command\":\"NOPE\",\"result\":\"SUCCESS\"}", r.toString());
        }
        assertTrue(UnityPlayer.messages.isEmpty());
    }

    @Test
    public void checkCustomDeviceTellsRooted() throws Exception {
        // The expected value follows the host: if any PATH directory holds an executable su, the
        // first check should report YES.
        boolean su = false;
        for (String dir : System.getenv("PATH").split(":"))
            su |= new File(dir, "su").canExecute();
        assertEquals(su ? "YES" : "NO", call("{module:'SYSTEM',command:'CHECK_CUSTOM_DEVICE'}").getString("is_rooted"));
        PackageInfo p = new PackageInfo();
        p.packageName = "eu.chainfire.supersu";
        p.applicationInfo = new ApplicationInfo();
        p.applicationInfo.packageName = p.packageName;
        // Installing a package with this name makes the check answer YES regardless of PATH.
        shadowOf(act.getPackageManager()).installPackage(p);
        assertEquals("YES", call("{module:'SYSTEM',command:'CHECK_CUSTOM_DEVICE'}").getString("is_rooted"));
    }

    @Test
    public void getFreeBytesOfAPath() throws Exception {
        File dir = act.getFilesDir();
        JSONObject r = call("{module:'SYSTEM',command:'GET_FREE_BYTES',path:'" + dir + "'}");
        // Compared in gigabytes with a 0.5 tolerance, since free space on the host can change
        // between the two readings.
        assertEquals(dir.getUsableSpace() / 1e9, Long.parseLong(r.getString("free_bytes")) / 1e9, 0.5);
        assertEquals("ERROR", call("{module:'SYSTEM',command:'GET_FREE_BYTES'}").getString("result"));
    }

    /** Answers the pending permission request as Android does: the result of its intent. */
    private void answerPermission(int grant) {
        // Also checks that permission index 0 asked for READ_EXTERNAL_STORAGE.
        assertEquals(READ_EXTERNAL_STORAGE, shadowOf(act).getLastRequestedPermission().requestedPermissions[0]);
        // The answer arrives as the activity result of the permission controller's request intent,
        // carrying the names and grant arrays in the extras Android uses.
        shadowOf(act).receiveResult(new Intent(PackageManager.ACTION_REQUEST_PERMISSIONS)
                .setPackage(act.getPackageManager().getPermissionControllerPackageName()), Activity.RESULT_OK,
                new Intent().putExtra(PackageManager.EXTRA_REQUEST_PERMISSIONS_NAMES, new String[] { READ_EXTERNAL_STORAGE })
                        .putExtra(PackageManager.EXTRA_REQUEST_PERMISSIONS_RESULTS, new int[] { grant }));
    }

    @Test
    public void requestPermissionSendsTheGrant() throws Exception {
        // The synchronous reply only echoes the requested index; the grant comes later as a
        // message.
        assertEquals(0, call("{module:'SYSTEM',command:'REQUEST_PERMISSION',permission:0}").getInt("permission"));
        answerPermission(PackageManager.PERMISSION_DENIED);
        // The sent grant mirrors the PackageManager code: PERMISSION_DENIED is -1 and
        // PERMISSION_GRANTED is 0.
        assertEquals(-1, sent(1).getInt("grant"));
        call("{module:'SYSTEM',command:'REQUEST_PERMISSION',permission:0}");
        answerPermission(PackageManager.PERMISSION_GRANTED);
        assertEquals(0, sent(2).getInt("grant"));
        call("{module:'SYSTEM',command:'REQUEST_PERMISSION',permission:0}");
        // An interrupted request: the system answers with no data, so the arrays are empty.
        shadowOf(act).receiveResult(new Intent(PackageManager.ACTION_REQUEST_PERMISSIONS)
                .setPackage(act.getPackageManager().getPermissionControllerPackageName()), Activity.RESULT_CANCELED, null);
        assertEquals(-1, sent(3).getInt("grant"));
        // Once the permission is already held, the request is answered with no answer step and
        // reports 1, a value distinct from a fresh grant's 0.
        shadowOf(act.getApplication()).grantPermissions(READ_EXTERNAL_STORAGE);
        call("{module:'SYSTEM',command:'REQUEST_PERMISSION',permission:0}");
        assertEquals(1, sent(4).getInt("grant"));
    }

    @Test
    public void activityHandsResultsOfOtherRequestCodesToNoModule() throws Exception {
        call("{module:'SYSTEM',command:'REQUEST_PERMISSION',permission:0}");
        call("{module:'SOCIAL',command:'SHARE',type:0,message:'m',url:'',textureUrl:''}");
        // Request code 1 must match neither the permission request nor REQ_CODE_SHARE, so both
        // results are ignored.
        act.onRequestPermissionsResult(1, new String[] { READ_EXTERNAL_STORAGE }, new int[] { 0 });
        shadowOf(act).callOnActivityResult(1, Activity.RESULT_OK, new Intent());
        shadowOf(getMainLooper()).idleFor(Duration.ofSeconds(1));
        assertTrue(UnityPlayer.messages.isEmpty());
    }

    @Test
    public void shareOpensTheChooserAndSendsItsResult() throws Exception {
        // type 1 picks the target package asserted below. Message and url are joined with a tab,
        // and textureUrl becomes a file URI attached as the stream.
        call("{module:'SOCIAL',command:'SHARE',type:1,message:'Hi',url:'http://u',textureUrl:'/t.png'}");
        IntentForResult started = shadowOf(act).getNextStartedActivityForResult();
        assertEquals(AFW_SocialModule.REQ_CODE_SHARE, started.requestCode);
        Intent send = started.intent.getParcelableExtra(Intent.EXTRA_INTENT);
        assertEquals(Intent.ACTION_CHOOSER + " com.twitter.android image/png Hi\thttp://u file:///t.png",
                started.intent.getAction() + " " + send.getPackage() + " " + send.getType() + " "
                + send.getStringExtra(Intent.EXTRA_TEXT) + " " + send.getParcelableExtra(Intent.EXTRA_STREAM));
        // RESULT_OK with data counts as a post and reports SUCCESS.
        shadowOf(act).receiveResult(started.intent, Activity.RESULT_OK, new Intent());
        assertEquals("SUCCESS", sent(1).getString("result"));
    }

    @Test
    public void shareCancelledOrWithoutDataIsNoPostAndAMissingKeyStartsNothing() throws Exception {
        call("{module:'SOCIAL',command:'SHARE',type:0,message:'m',url:'',textureUrl:''}");
        Intent chooser = shadowOf(act).getNextStartedActivity();
        // A cancelled result, and RESULT_OK with null data just after, both report ERROR with
        // reason NO_POST.
        shadowOf(act).receiveResult(chooser, Activity.RESULT_CANCELED, new Intent());
        JSONObject r = sent(1);
        assertEquals("ERROR/NO_POST", r.getString("result") + "/" + r.getString("reason"));
        shadowOf(act).receiveResult(chooser, Activity.RESULT_OK, null);
        r = sent(2);
        assertEquals("ERROR/NO_POST", r.getString("result") + "/" + r.getString("reason"));
        // Without textureUrl, the SHARE command starts no activity at all.
        call("{module:'SOCIAL',command:'SHARE',type:0,message:'m',url:''}");
        assertNull(shadowOf(act).getNextStartedActivity());
    }

    @Test
    public void storeInitsRestoresPurchasesAndConsumes() throws Exception {
        call("{module:'STORE',command:'INIT_PAYMENT_SERVICE'}");
        // sent(1) is called twice; both calls pass because the count is still exactly one.
        assertEquals("INIT_PAYMENT_SERVICE/SUCCESS", sent(1).getString("command") + "/" + sent(1).getString("result"));
        // A fresh store has no receipt, so GET_RECEIPT gives an empty string.
        assertEquals("", receipt());
        payNextPurchase("sub");
        call("{module:'STORE',command:'PURCHASE',product_id:'sub',item_type:1}");
        JSONObject r = sent(2);
        assertEquals("PURCHASE/SUCCESS", r.getString("command") + "/" + r.getString("result"));
        assertEquals("sub", new JSONObject(r.getString("receipt")).getString("productId"));
        // For item_type 1, the stored receipt's first field is empty and the sequence is 1.
        assertEquals("#" + r.getString("receipt") + "#1", receipt());
        call("{module:'STORE',command:'CONSUME',product_id:'sub'}");
        r = sent(3);
        assertEquals("CONSUME/SUCCESS", r.getString("command") + "/" + r.getString("result"));
        // CONSUME removed the purchase from the billing inventory.
        assertNull(new IabHelper(act, "").queryInventory().getPurchase("sub"));
        call("{module:'STORE',command:'RESET_RECEIPT'}");
        assertEquals("", receipt());
    }

    @Test
    public void storeRefusesPurchaseWithAReceiptAndConsumeWithout() throws Exception {
        call("{module:'STORE',command:'INIT_PAYMENT_SERVICE'}");
        call("{module:'STORE',command:'CONSUME',product_id:'gem'}");
        JSONObject r = sent(2);
        // Consuming with no stored receipt fails with an empty reason.
        assertEquals("CONSUME/ERROR/", r.getString("command") + "/" + r.getString("result") + "/" + r.getString("reason"));
        // A receipt already stored for gem blocks a new purchase even though payment is armed, and
        // it is left exactly as written.
        act.getSharedPreferences(act.getPackageName(), Context.MODE_PRIVATE).edit().putString(RECEIPT, "gem#{}#0").commit();
        payNextPurchase("gem");
        call("{module:'STORE',command:'PURCHASE',product_id:'gem',item_type:0}");
        r = sent(3);
        assertEquals("PURCHASE/ERROR/", r.getString("command") + "/" + r.getString("result") + "/" + r.getString("reason"));
        assertEquals("gem#{}#0", receipt());
    }

    @Test
    public void storeUnpaidIsUserCancelAndPaidIsConsumedWithReceiptSeq1() throws Exception {
        call("{module:'STORE',command:'INIT_PAYMENT_SERVICE'}");
        call("{module:'STORE',command:'PURCHASE',product_id:'gem',item_type:0}");
        JSONObject r = sent(2);
        // A purchase not armed with payNextPurchase ends as USER_CANCEL and stores nothing.
        assertEquals("PURCHASE/ERROR/USER_CANCEL", r.getString("command") + "/" + r.getString("result") + "/" + r.getString("reason"));
        assertEquals("", receipt());
        payNextPurchase("gem");
        call("{module:'STORE',command:'PURCHASE',product_id:'gem',item_type:0}");
        r = sent(3);
        assertEquals("PURCHASE/SUCCESS", r.getString("command") + "/" + r.getString("result"));
        // For item_type 0, the first field is the product id and the sequence is 1.
        assertEquals("gem#" + r.getString("receipt") + "#1", receipt());
        // A paid item_type 0 purchase is consumed at once, so the inventory no longer lists it.
        assertNull(new IabHelper(act, "").queryInventory().getPurchase("gem"));
    }
}
