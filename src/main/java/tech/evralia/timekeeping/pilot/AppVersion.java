/*
 * Reads the installed package's version code and returns it as an int, turning a missing package
 * or a code outside 1 to 999999 into an IllegalStateException with a user-facing message.
 */
package tech.evralia.timekeeping.pilot;

import android.content.Context;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.os.Build;

final class AppVersion {
    private AppVersion() {}

    /**
     * Throws when the installed version code is missing or out of range.
     */
    static int code(Context context) {
        try {
            PackageInfo info = context.getPackageManager()
                    .getPackageInfo(context.getPackageName(), 0);
            // getLongVersionCode exists from API 28 and includes the major part in its high 32
            // bits; earlier releases offer only the int versionCode.
            long value = Build.VERSION.SDK_INT >= 28
                    ? info.getLongVersionCode()
                    : info.versionCode;
            if (value < 1L || value > 999999L) {
                throw new IllegalStateException(
                        "The installed app version could not be verified. Install the signed "
                        + "InNOutCam update without clearing app data.");
            }
            // The range check above keeps the cast from overflowing; a code of 10234 returns
            // 10234.
            return (int) value;
        } catch (PackageManager.NameNotFoundException error) {
            throw new IllegalStateException(
                    "The installed app version could not be verified. Saved records were preserved.",
                    error);
        }
    }
}
