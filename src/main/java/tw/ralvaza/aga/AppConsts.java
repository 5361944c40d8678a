/*
 * Holds shop item identifiers built from one prefix, two arrays that pair each item id with a
 * string resource for its display name, and a native accessor for the license key, backed by a
 * library loaded when the class initializes. getProductNameById scans the id array and uses the
 * matching index into the name array, so both arrays must keep the same order and length.
 */
package tw.ralvaza.aga;

import android.app.Activity;
import android.content.Context;

import tw.ralvaza.util.Util;

public final class AppConsts {
    /**
     * Starts null, and nothing in this class assigns it.
     */
    public static Context appContext = null;

    public static String versionName = "";
    public static final String SHOPITEM_PREFIX = "tw.ralvaza.aga";
    public static final String ITEM_ID_CRYSTAL10 = SHOPITEM_PREFIX + ".jewel10";
    public static final String ITEM_ID_CRYSTAL50 = SHOPITEM_PREFIX + ".jewel50";
    public static final String ITEM_ID_CRYSTAL100 = SHOPITEM_PREFIX + ".jewel100";
    public static final String ITEM_ID_CRYSTAL220 = SHOPITEM_PREFIX + ".jewel220";
    public static final String ITEM_ID_CRYSTAL500 = SHOPITEM_PREFIX + ".jewel500";
    public static final String ITEM_ID_CRYSTAL980 = SHOPITEM_PREFIX + ".jewel980";
    public static final String ITEM_ID_CRYSTAL100A = SHOPITEM_PREFIX + ".jewel100a";
    public static final String ITEM_ID_D_CRYSTAL12 = SHOPITEM_PREFIX + ".d_jewel12";
    public static final String ITEM_ID_D_CRYSTAL60 = SHOPITEM_PREFIX + ".d_jewel60";
    public static final String ITEM_ID_D_CRYSTAL120 = SHOPITEM_PREFIX + ".d_jewel120";
    public static final String ITEM_ID_D_CRYSTAL265 = SHOPITEM_PREFIX + ".d_jewel256";
    public static final String ITEM_ID_D_CRYSTAL600 = SHOPITEM_PREFIX + ".d_jewel600";
    public static final String ITEM_ID_D_CRYSTAL1180 = SHOPITEM_PREFIX + ".d_jewel1180";
    // その他のアイテム
    public static final String ITEM_ID_ADS_REMOVER =
            ("xxxxxremovead" + "s");

    public static final int PURCHASE_ITEM_COUNT = 11;

    /**
     * Entry i here must describe the same item as entry i of itemNameId, because lookups share the
     * index.
     */
    public static final String[] itemCodeId = {
            ITEM_ID_CRYSTAL10, ITEM_ID_CRYSTAL50, ITEM_ID_CRYSTAL100, ITEM_ID_CRYSTAL220, ITEM_ID_CRYSTAL500, ITEM_ID_CRYSTAL980, ITEM_ID_CRYSTAL100A,
            ITEM_ID_D_CRYSTAL12, ITEM_ID_D_CRYSTAL60, ITEM_ID_D_CRYSTAL120, ITEM_ID_D_CRYSTAL265, ITEM_ID_D_CRYSTAL600, ITEM_ID_D_CRYSTAL1180
    };

    public static final int itemNameId[] = new int[]{
            R.string.item_name_crystal10, R.string.item_name_crystal50, R.string.item_name_crystal100, R.string.item_name_crystal220, R.string.item_name_crystal500, R.string.item_name_crystal980, R.string.item_name_crystal100a,
            R.string.item_name_d_crystal12, R.string.item_name_d_crystal60, R.string.item_name_d_crystal120, R.string.item_name_d_crystal265, R.string.item_name_d_crystal600, R.string.item_name_d_crystal1180
    };

    /**
     * Implemented in the native library loaded by the static block, which the JVM runs before any
     * call to this method can happen.
     */
    public static native String getAppLicenseKey();

    static {
        System.loadLibrary("appconsts");
    }

    /**
     * Returns the name of the first entry whose full id contains itemId as a substring, so
     * "jewel10" stops at index 0 while "jewel100" skips indexes 0 and 1 and stops at index 2.
     * Returns "" when nothing matches, and reads the string from the given activity's resources.
     */
    public static String getProductNameById(String itemId, Activity activity) {
        for (int i = 0; i < itemCodeId.length; i++) {
            if (itemCodeId[i].contains(itemId)) {
                Util.dLog(null, (activity == null)  + "  " + itemId);
                return activity.getResources().getString(itemNameId[i]);
            }
        }

        return "";
    }
}
