/*
 * Holds the public key string that BillingProcessor passes to each BillingClientHelper it builds.
 */
package com.norlanex.lfs.billing;

public class BillingCommon {
    public static final String PUBLIC_KEY = "YOUR_BASE64_PUBLIC_KEY";
}
