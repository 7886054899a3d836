// Stand-in for the Play Store's in-app billing service, which the Play Billing Library binds to.
// The Play Store is not on these machines. The host (the example, a test) installs it as the
// service of com.android.vending; it answers the library's calls from a catalogue handed in.
// It owns nothing and its purchase screen answers "cancelled" unless a test's own call says
// otherwise.
package com.android.vending.billing;

import android.app.Activity;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.os.Binder;
import android.os.Bundle;
import android.os.Parcel;
import android.os.RemoteException;

import org.json.JSONException;
import org.json.JSONObject;

import java.util.ArrayList;
import java.util.Collections;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

public class InAppBillingServiceStandIn extends Binder {
    public static final String BIND_ACTION = "com.android.vending.billing.InAppBillingService.BIND";
    private static final String DESCRIPTOR = "com.android.vending.billing.IInAppBillingService";

    private final Context context;
    private final Map<String, JSONObject> catalogue = new LinkedHashMap<>();
    /** Owned purchases by sku, as purchase JSON. */
    private final Map<String, JSONObject> owned = Collections.synchronizedMap(new LinkedHashMap<>());
    public final List<String> acknowledgedSkus = Collections.synchronizedList(new ArrayList<>());
    public final List<String> consumedSkus = Collections.synchronizedList(new ArrayList<>());
    private boolean grantPurchases = false;
    private String skuOnPurchaseScreen;

    public InAppBillingServiceStandIn(Context context) {
        this.context = context;
    }

    public void addProduct(String sku, String price, String description) throws JSONException {
        catalogue.put(sku, new JSONObject().put("productId", sku).put("type", "inapp").put("price", price)
                .put("title", sku).put("description", description));
    }

    /** For tests only: the purchase screen grants what it is asked for. */
    public void grantPurchases() {
        grantPurchases = true;
    }

    /** For tests only: the user already owns sku. */
    public void own(String sku) throws JSONException {
        owned.put(sku, purchase(sku, true));
    }

    private static JSONObject purchase(String sku, boolean acknowledged) throws JSONException {
        return new JSONObject().put("productId", sku).put("purchaseToken", "token." + sku)
                .put("purchaseState", 0).put("purchaseTime", System.currentTimeMillis())
                .put("acknowledged", acknowledged);
    }

    /** The result code that the purchase screen finishes with. */
    public int purchaseScreenResultCode() {
        return grantPurchases ? Activity.RESULT_OK : Activity.RESULT_CANCELED;
    }

    /** The result that the purchase screen finishes with: cancelled, or the purchase granted. */
    public Intent purchaseScreenResult() throws JSONException {
        if (!grantPurchases) {
            // Without grantPurchases the purchase screen in this stub always answers cancelled
            // (response 1), unlike the Play Store, where the user's choice decides.
            return new Intent().putExtra("RESPONSE_CODE", 1);
        }
        JSONObject purchase = purchase(skuOnPurchaseScreen, false);
        owned.put(skuOnPurchaseScreen, purchase);
        return new Intent().putExtra("RESPONSE_CODE", 0)
                .putExtra("INAPP_PURCHASE_DATA", purchase.toString())
                .putExtra("INAPP_DATA_SIGNATURE", "");
    }

    private static Bundle readBundle(Parcel data) {
        return data.readInt() != 0 ? Bundle.CREATOR.createFromParcel(data) : null;
    }

    @Override
    protected boolean onTransact(int code, Parcel data, Parcel reply, int flags) throws RemoteException {
        if (code == INTERFACE_TRANSACTION) {
            reply.writeString(DESCRIPTOR);
            return true;
        }
        data.enforceInterface(DESCRIPTOR);
        data.readInt(); // api version
        data.readString(); // package name
        Bundle answer = new Bundle();
        try {
            switch (code) {
                case 1: // isBillingSupported
                    String type = data.readString();
                    reply.writeNoException();
                    // This stub supports only the inapp type and answers 3 for any other, unlike
                    // the Play Store, which also supports subscriptions.
                    reply.writeInt("inapp".equals(type) ? 0 : 3);
                    return true;
                case 11: // getPurchases
                    ArrayList<String> skus = new ArrayList<>();
                    ArrayList<String> purchases = new ArrayList<>();
                    ArrayList<String> signatures = new ArrayList<>();
                    if ("inapp".equals(data.readString())) {
                        synchronized (owned) {
                            for (Map.Entry<String, JSONObject> item : owned.entrySet()) {
                                skus.add(item.getKey());
                                purchases.add(item.getValue().toString());
                                // Signatures are empty strings in this stub, unlike the Play
                                // Store, which signs each purchase's data.
                                signatures.add("");
                            }
                        }
                    }
                    answer.putStringArrayList("INAPP_PURCHASE_ITEM_LIST", skus);
                    answer.putStringArrayList("INAPP_PURCHASE_DATA_LIST", purchases);
                    answer.putStringArrayList("INAPP_DATA_SIGNATURE_LIST", signatures);
                    break;
                case 901: // getSkuDetails
                    data.readString();
                    ArrayList<String> details = new ArrayList<>();
                    for (String sku : readBundle(data).getStringArrayList("ITEM_ID_LIST")) {
                        if (catalogue.containsKey(sku)) {
                            details.add(catalogue.get(sku).toString());
                        }
                    }
                    answer.putStringArrayList("DETAILS_LIST", details);
                    break;
                case 8: // getBuyIntent
                    skuOnPurchaseScreen = data.readString();
                    Intent screen = new Intent("com.android.vending.billing.PURCHASE").putExtra("sku", skuOnPurchaseScreen);
                    answer.putParcelable("BUY_INTENT", PendingIntent.getActivity(context, 0, screen, PendingIntent.FLAG_IMMUTABLE));
                    break;
                case 902: // acknowledgePurchase
                case 12: // consumePurchase
                    String sku = data.readString().substring("token.".length());
                    if (code == 902) {
                        owned.get(sku).put("acknowledged", true);
                        acknowledgedSkus.add(sku);
                    } else {
                        owned.remove(sku);
                        consumedSkus.add(sku);
                    }
                    break;
                default:
                    throw new RemoteException("not served: " + code);
            }
        } catch (JSONException e) {
            throw new RemoteException(e.getMessage());
        }
        answer.putInt("RESPONSE_CODE", 0);
        reply.writeNoException();
        reply.writeInt(1);
        answer.writeToParcel(reply, 0);
        return true;
    }
}
