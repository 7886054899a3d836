/*
 * Bridges the Play Billing client to NativePluginHelper messages for the products named in
 * IABConsts. build creates the client with the handler itself as purchase listener and connects
 * it; once setup succeeds, it reports pro ownership and fetches product details into IABConsts.
 * buy launches the store flow with those cached details, so it depends on the details query having
 * finished. Store results come back through onPurchasesUpdated, which passes each purchase to
 * handlePurchase for notification, acknowledgement and, for consumable IDs, consumption.
 */
package com.prilano.native_billing;

import android.app.Activity;
import android.content.Context;

import com.android.billingclient.api.AcknowledgePurchaseParams;
import com.android.billingclient.api.AcknowledgePurchaseResponseListener;
import com.android.billingclient.api.BillingClient;
import com.android.billingclient.api.BillingClientStateListener;
import com.android.billingclient.api.BillingFlowParams;
import com.android.billingclient.api.BillingResult;
import com.android.billingclient.api.ConsumeParams;
import com.android.billingclient.api.ConsumeResponseListener;
import com.android.billingclient.api.Purchase;
import com.android.billingclient.api.PurchasesResponseListener;
import com.android.billingclient.api.PurchasesUpdatedListener;
import com.android.billingclient.api.SkuDetails;
import com.android.billingclient.api.SkuDetailsParams;
import com.prilano.nativeplugin.NativePluginHelper;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class IABHandler implements PurchasesUpdatedListener{
    private BillingClient billingClient;
    private Context context;
    private List<SkuDetails> skuDetailsList = null;

    /**
     * Returns before the connection is ready: setup and both queries finish later on callbacks,
     * and a setup code other than OK leaves both queries unrun.
     */
    public static IABHandler build(Context context) {
        IABHandler billingHandler = new IABHandler();
        billingHandler.billingClient = BillingClient.newBuilder(context)
                .setListener(billingHandler)
                .enablePendingPurchases()
                .build();
        billingHandler.context = context;

        billingHandler.billingClient.startConnection(new BillingClientStateListener() {
            @Override
            public void onBillingSetupFinished(BillingResult billingResult) {
                if (billingResult.getResponseCode() ==  BillingClient.BillingResponseCode.OK) {
                    // The BillingClient is ready. You can query purchases here.
                    billingHandler.billingClient.queryPurchasesAsync(
                            BillingClient.SkuType.INAPP,
                            new PurchasesResponseListener() {
                                @Override
                                public void onQueryPurchasesResponse(BillingResult billingResult,
                                                                     List<Purchase> list) {
                                    // pro_status starts false, so a successful query with no pro
                                    // purchase still reports status 0; a failed query sends
                                    // nothing.
                                    if (billingResult.getResponseCode() == BillingClient.BillingResponseCode.OK && list != null) {
                                        boolean pro_status = false;
                                        for(Purchase purchase : list) {
                                            if(purchase.getSkus().contains(IABConsts.getSkuPro())) {
                                                // Sent once for each owned purchase that includes
                                                // the pro ID, before the single status message
                                                // below.
                                                billingHandler.notifyIap(Arrays.asList(IABConsts.getSkuPro()));
                                                pro_status = true;
                                            }
                                        }

                                        billingHandler.notifyProStatusChange(pro_status);
                                    }
                                }
                            }
                    );
                    // This query runs alongside the purchase query, so ProStatusChange and
                    // ProductsRecieved may arrive in either order.
                    SkuDetailsParams.Builder params = SkuDetailsParams.newBuilder();
                    params.setSkusList(IABConsts.getSkuList()).setType(BillingClient.SkuType.INAPP);
                    billingHandler.billingClient.querySkuDetailsAsync(params.build(),
                            (billingResult1, skuDetailsList) -> {
                                if(billingResult1.getResponseCode() == BillingClient.BillingResponseCode.OK && skuDetailsList != null) {
                                    billingHandler.skuDetailsList = skuDetailsList;
                                    if (skuDetailsList != null && skuDetailsList.size() > 0) {
                                        for (SkuDetails skuDetails : skuDetailsList) {
                                            // putSkuDetails keeps existing entries, so details
                                            // already cached for an ID are not replaced.
                                            IABConsts.putSkuDetails(skuDetails.getSku(),skuDetails);
                                        }
                                    }

                                    // Sent after every successful query, even when the returned
                                    // list is empty.
                                    billingHandler.notifyProductsRecieved();
                                }
                            }
                    );

                }
            }
            @Override
            public void onBillingServiceDisconnected() {
            }
        });

        return billingHandler;
    }
    /**
     * IABConsts.details returns null for an ID whose details were not fetched. The result of the
     * flow is delivered to onPurchasesUpdated, which build registered as the listener.
     */
    public void buy(Activity activity, String sku) {
        BillingFlowParams billingFlowParams = BillingFlowParams.newBuilder()
                .setSkuDetails(IABConsts.details(sku))
                .build();
        billingClient.launchBillingFlow(activity, billingFlowParams);
    }
    /**
     * A null list produces an empty payload, which marks a cancelled or failed flow; otherwise the
     * IDs go out as JSON, so the list x, y becomes {"skus":["x","y"]}. A JSON error falls back to
     * the empty payload.
     */
    void notifyIap(List<String> skus) {
        if(skus == null) {
            NativePluginHelper.sendMessage("IapMade", "");
        } else {
            JSONObject data = new JSONObject();
            JSONArray smth = new JSONArray(skus);
            try {
                data.put("skus", smth);
                NativePluginHelper.sendMessage("IapMade", data.toString());
            } catch (JSONException e) {
                e.printStackTrace();
                NativePluginHelper.sendMessage("IapMade", "");
            }
        }
    }
    /**
     * The status travels as text: 1 when a pro purchase was found and 0 otherwise.
     */
    void notifyProStatusChange(boolean value) {
        NativePluginHelper.sendMessage("ProStatusChange", value ? "1" : "0");
    }
    void notifyProductsRecieved() {
        NativePluginHelper.sendMessage("ProductsRecieved", "");
    }

    @Override
    public void onPurchasesUpdated(BillingResult billingResult, List<Purchase> list) {
        // Each purchase in a successful update is handled in turn.
        if (billingResult.getResponseCode() == BillingClient.BillingResponseCode.OK
                && list != null) {
            for (Purchase purchase : list) {
                handlePurchase(purchase);
            }
        } else if (billingResult.getResponseCode() == BillingClient.BillingResponseCode.USER_CANCELED) {
            // Handle an error caused by a user cancelling the purchase flow.
            notifyIap(null);
        } else {
            // Handle any other error codes.
            notifyIap(null);
        }
    }
    void handlePurchase(Purchase purchase) {
        // Only completed purchases are handled; pending ones, which enablePendingPurchases allows,
        // produce no message here.
        if (purchase.getPurchaseState() == Purchase.PurchaseState.PURCHASED) {
            if(purchase.getSkus().contains(IABConsts.getSkuPro())) {
            }

            // Collects the purchase's IDs that IABConsts marks consumable, and a non-empty list
            // later triggers consumption.
            List<String> consumables = new ArrayList<>();
            for(String sku : purchase.getSkus()) {
                if(IABConsts.isConsumable(sku)) {
                    consumables.add(sku);
                }
            }

            // The receiver is told about every ID in the purchase before acknowledgement is
            // attempted, so this message does not depend on the acknowledgement's outcome.
            notifyIap(purchase.getSkus());

            // An already acknowledged purchase skips this block, so it is neither acknowledged
            // again nor consumed here.
            if (!purchase.isAcknowledged()) {
                AcknowledgePurchaseParams acknowledgePurchaseParams =
                        AcknowledgePurchaseParams.newBuilder()
                                .setPurchaseToken(purchase.getPurchaseToken())
                                .build();
                billingClient.acknowledgePurchase(acknowledgePurchaseParams,
                        new AcknowledgePurchaseResponseListener() {
                            // Consumption is requested whatever code the acknowledgement returned,
                            // as long as a consumable ID was found.
                            @Override
                            public void onAcknowledgePurchaseResponse(BillingResult billingResult) {
                                // Consumable items are consumed once the purchase is acknowledged
                                if(consumables != null && consumables.size() >0) {
                                    // Consumption is keyed by the purchase token, so it applies to
                                    // the whole purchase rather than to single IDs within it.
                                    ConsumeParams consumeParams =
                                            ConsumeParams.newBuilder()
                                                    .setPurchaseToken(purchase.getPurchaseToken())
                                                    .build();

                                    ConsumeResponseListener listener = new ConsumeResponseListener() {
                                        @Override
                                        public void onConsumeResponse(BillingResult billingResult, String s) {
                                            if (billingResult.getResponseCode() == BillingClient.BillingResponseCode.OK) {
                                            }
                                        }
                                    };

                                    // Consuming the purchase lets the same consumable item be
                                    // bought again.
                                    billingClient.consumeAsync(consumeParams, listener);
                                }
                            }
                        });
            }
        }
    }
}
