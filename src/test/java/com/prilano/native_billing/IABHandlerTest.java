/*
 * Drives the billing handler against a local binder that answers as the store's billing service,
 * then reads what the handler told the game engine from the log under tag "Unity". Before building
 * the handler, each test registers that binder for the store's package and clears the static
 * sku-details map. Store replies arrive asynchronously, so results are polled rather than read at
 * once. The purchase helper walks through the library's proxy activity and feeds it the screen
 * result the binder scripts, so one path covers cancelled and granted purchases.
 */
package com.prilano.native_billing;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.content.ComponentName;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Looper;

import com.android.billingclient.api.ProxyBillingActivity;
import com.android.vending.billing.InAppBillingServiceStandIn;
import com.unity3d.player.UnityPlayerActivity;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowLog;

import java.util.ArrayList;
import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class IABHandlerTest {
    private final Application app = RuntimeEnvironment.getApplication();
    private InAppBillingServiceStandIn store;

    @Before
    public void installStore() throws Exception {
        // skuDetailsDictionary is static and outlives a test within the same JVM. Clearing it
        // first means the name lookups in a test prove that its own connection filled it.
        IABConsts.skuDetailsDictionary.clear();
        store = new InAppBillingServiceStandIn(app);
        store.addProduct("pro", "$4.99", "No ads");
        store.addProduct("puzzle", "$0.99", "One puzzle");
        store.addProduct("collection", "$1.99", "One collection");
        // Robolectric resolves the library's bindService only if the service exists in the package
        // manager, answers the bind action and is paired with this binder; without all three the
        // handler finds no billing service.
        ComponentName service = new ComponentName("com.android.vending", "com.android.vending.billing.InAppBillingService");
        shadowOf(app.getPackageManager()).addServiceIfNotPresent(service);
        shadowOf(app.getPackageManager()).addIntentFilterForService(service, new IntentFilter(InAppBillingServiceStandIn.BIND_ACTION));
        shadowOf(app).setComponentNameAndServiceForBindService(service, store);
        // The three skus match the catalogue rows added above.
        IABConsts.setSkus("pro", "puzzle", "collection");
    }

    /** The messages that the engine has received, once there are at least count of them. */
    private static List<String> engineMessages(int count) throws InterruptedException {
        List<String> messages = new ArrayList<>();
        // Polls for up to 500 rounds of 10 ms, about five seconds, then returns whatever arrived.
        // A shortfall therefore shows as a failed assertion with the messages printed, not as a
        // hang.
        for (int i = 0; i < 500 && messages.size() < count; i++) {
            // Idling the main looper runs posted callbacks so the handler's replies reach the log;
            // the sleep gives background billing threads time to answer.
            shadowOf(Looper.getMainLooper()).idle();
            Thread.sleep(10);
            // The list is rebuilt from the whole log each round rather than appended to, so no
            // message is counted twice.
            messages.clear();
            for (ShadowLog.LogItem item : ShadowLog.getLogsForTag("Unity")) {
                // Removing the object prefix leaves method(argument) text such as
                // ProStatusChange(0).
                messages.add(item.msg.replace("NativePluginCallbacks.", ""));
            }
        }
        return messages;
    }

    @Test
    public void connectReceivesProStatusAndProducts() throws Exception {
        IABHandler.build(app);
        List<String> messages = engineMessages(2);
        assertTrue(messages.toString(), messages.contains("ProStatusChange(0)"));
        assertTrue(messages.toString(), messages.contains("ProductsRecieved()"));
        // Index 0 is expected to give the price and 1 the description from the catalogue; an
        // unknown sku gives an empty string.
        assertEquals("$0.99", IABConsts.getSkuName("puzzle", 0));
        assertEquals("One collection", IABConsts.getSkuName("collection", 1));
        assertEquals("", IABConsts.getSkuName("unknown", 0));
    }

    @Test
    public void ownedProIsRestored() throws Exception {
        store.own("pro");
        IABHandler.build(app);
        List<String> messages = engineMessages(3);
        int iap = messages.indexOf("IapMade({\"skus\":[\"pro\"]})");
        // indexOf gives -1 for an absent message, so the first check catches a missing IapMade and
        // the comparison catches a ProStatusChange(1) that is missing or comes first.
        assertTrue(messages.toString(), iap >= 0 && iap < messages.indexOf("ProStatusChange(1)"));
    }

    /** Buys sku through the library's purchase flow, the purchase screen answering as the store says. */
    private List<String> buy(String sku) throws Exception {
        IABHandler handler = IABHandler.build(app);
        // Waits out the two connection messages so that the purchase's message lands at index 2 of
        // the list buy returns.
        engineMessages(2);
        Activity game = Robolectric.buildActivity(UnityPlayerActivity.class).setup().get();
        handler.buy(game, sku);
        // The library starts its proxy activity from the game activity; that intent is replayed
        // into a real ProxyBillingActivity, which then launches the store's purchase screen for a
        // result.
        Intent proxyIntent = shadowOf(game).getNextStartedActivity();
        assertEquals(ProxyBillingActivity.class.getName(), proxyIntent.getComponent().getClassName());
        ProxyBillingActivity proxy = Robolectric.buildActivity(ProxyBillingActivity.class, proxyIntent).setup().get();
        Intent screen = shadowOf(proxy).getNextStartedActivityForResult().intent;
        // The code and extras depend on whether grantPurchases was called: cancelled by default,
        // otherwise the purchase granted.
        shadowOf(proxy).receiveResult(screen, store.purchaseScreenResultCode(), store.purchaseScreenResult());
        return engineMessages(3);
    }

    @Test
    public void cancelledPurchaseSendsEmptyIap() throws Exception {
        assertEquals("IapMade()", buy("puzzle").get(2));
        // A cancelled purchase must leave nothing acknowledged.
        assertTrue(store.acknowledgedSkus.isEmpty());
    }

    @Test
    public void grantedPurchaseIsAcknowledgedAndConsumedWhenConsumable() throws Exception {
        store.grantPurchases();
        assertEquals("IapMade({\"skus\":[\"collection\"]})", buy("collection").get(2));
        // Acknowledge and consume reach the binder from background threads, so the test waits for
        // the consume before reading both lists.
        waitFor(store.consumedSkus, 1);
        assertEquals("[collection]", store.acknowledgedSkus.toString());
        assertEquals("[collection]", store.consumedSkus.toString());
    }

    @Test
    public void grantedProIsAcknowledgedAndNotConsumed() throws Exception {
        store.grantPurchases();
        assertEquals("IapMade({\"skus\":[\"pro\"]})", buy("pro").get(2));
        waitFor(store.acknowledgedSkus, 1);
        // Keeps waiting after the acknowledgement so that a consume call, if one were made, would
        // have time to arrive before consumedSkus is checked empty.
        Thread.sleep(200);
        assertEquals("[pro]", store.acknowledgedSkus.toString());
        assertTrue(store.consumedSkus.isEmpty());
    }

    /**
     * Gives up silently after about five seconds; the assertions that follow then report the
     * shortfall.
     */
    private static void waitFor(List<String> list, int size) throws InterruptedException {
        for (int i = 0; i < 500 && list.size() < size; i++) {
            Thread.sleep(10);
        }
    }
}
