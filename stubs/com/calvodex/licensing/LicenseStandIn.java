/*
 * Stand-in for the product's licensing, which is not rebuilt here. There is no licence: every
 * question about a licensed feature or edition is answered no, and nothing can change that.
 */
package com.calvodex.licensing;

public final class LicenseStandIn {

    public static boolean isLicensed(String feature) {
        return false;
    }
}
