/*
 * Gives the device's primary CPU ABI string from the deprecated Build.CPU_ABI field.
 */
package jp.co.ralberix.netcall_4.utils;

import android.os.Build;

public final class Compatibility {
    private Compatibility() {}

    @SuppressWarnings("deprecation")
    public static String getCpuAbi() {
        return Build.CPU_ABI;
    }
}
