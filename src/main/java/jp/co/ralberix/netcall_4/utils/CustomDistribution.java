/*
 * Fixed distribution answers: isAdminMode always returns false, so admin mode is never reported.
 */
package jp.co.ralberix.netcall_4.utils;

public final class CustomDistribution {
    private CustomDistribution() {}

    /**
     * Admin mode is a distribution flag; this build is not an admin one.
     */
    public static boolean isAdminMode() {
        return false;
    }
}
