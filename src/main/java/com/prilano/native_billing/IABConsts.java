/*
 * Holds the three in-app product IDs and the store details fetched for them, as static state
 * shared by the billing handler. setSkus fills the IDs and the consumable set, and it must run
 * before isConsumable, which reads that set. The details map is filled by putSkuDetails when
 * product queries return, and the details and getSkuName lookups read from it.
 */
package com.prilano.native_billing;

import com.android.billingclient.api.SkuDetails;

import java.util.Arrays;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;

public class IABConsts {
    public static String skuPro;
    public static String skuUnlockPuzzle;
    public static String skuUnlockCollection;
    public static HashSet<String> consumableSkus;
    static HashMap<String, SkuDetails> skuDetailsDictionary = new HashMap<>();
    public static void setSkus(String pro, String puzzle, String collection) {
        skuPro = pro;
        skuUnlockPuzzle = puzzle;
        skuUnlockCollection = collection;
        // Puzzle and collection unlocks are the consumables; the pro ID is left out, so a purchase
        // containing only pro is never consumed.
        consumableSkus = new HashSet<String>() {{add(skuUnlockPuzzle); add(skuUnlockCollection); }};
    }
    /**
     * Returns a fixed-size list in pro, puzzle, collection order, and each entry is null until
     * setSkus has run.
     */
    public static List<String> getSkuList() {
        return Arrays.asList(
                skuPro,
                skuUnlockPuzzle,
                skuUnlockCollection);
    }
    public static String getSkuPro() {
        return skuPro;
    }
    public static String getSkuPuzzle() {
        return skuUnlockPuzzle;
    }
    public static String getSkuCollection() {
        return skuUnlockCollection;
    }
    public static SkuDetails detailsPro() {
        return skuDetailsDictionary.get(getSkuPro());
    }
    public static SkuDetails details(String sku) {
        return skuDetailsDictionary.get(sku);
    }
    public static SkuDetails detailsLevel() {
        return skuDetailsDictionary.get(getSkuPuzzle());
    }
    public static SkuDetails detailsCollection() {
        return skuDetailsDictionary.get(getSkuCollection());
    }
    /**
     * Type 0 yields the formatted price and any other value yields the description; an ID that is
     * unknown or has no fetched details gives an empty string.
     */
    public static String getSkuName(String skuName, int type) {
        if(skuDetailsDictionary == null || !skuDetailsDictionary.containsKey(skuName) || skuDetailsDictionary.get(skuName) == null)
            return "";

        return type == 0 ? skuDetailsDictionary.get(skuName).getPrice() : skuDetailsDictionary.get(skuName).getDescription();
    }
    /**
     * The first details stored for an ID are kept, and later calls for the same ID are ignored.
     */
    public static void putSkuDetails(String sku, SkuDetails details) {
        if(!skuDetailsDictionary.containsKey(sku))
            skuDetailsDictionary.put(sku, details);
    }
    public static boolean isConsumable(String sku) {
        return consumableSkus.contains(sku);
    }
}
