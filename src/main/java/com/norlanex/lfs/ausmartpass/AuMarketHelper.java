/*
 * Every public static method has an empty body. The native nativeOnDispatchEvent hook is declared
 * but never called from this class, so calling any of these methods has no effect.
 */
package com.norlanex.lfs.ausmartpass;

public class AuMarketHelper {
    public static void initialize() {
    }

    public static void terminate() {
    }

    public static void bind() {
    }

    public static void unbind() {
    }

    private static native int nativeOnDispatchEvent(String eventName, String param);

    public static void issueReceipt(String item_id, String purchase_id) {
    }

    public static void confirmReceipt(String item_id, boolean success) {
    }

    public static void invalidateItem(String itemCode, String receiptId) {
    }
}
