/*
 * Every method here does nothing or returns a fixed value: getInstance returns null,
 * checkSignatureReceipt returns false and exeBind returns 0, so callers must cope with a null
 * instance.
 */
package com.norlanex.lfs.ausmartpass;

import android.content.Context;

public class ALMLManager {
    private ALMLManager() {}

    public static ALMLManager getInstance() {
        return null;
    }

    public void setContext(Context ctx) {
    }

    public void createPublicKey(String publicKey) {
    }

    public boolean checkSignatureReceipt(String itemId, String userId) {
        return false;
    }

    public int exeBind() {
        return 0;
    }

    public void exeUnbind() {
    }

    public String getResultMsg(int result) {
        return "";
    }
}
