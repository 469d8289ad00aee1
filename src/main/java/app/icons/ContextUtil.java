/*
 * A static helper that returns whatever PackageManager the given Context returns.
 */
package app.icons;

import android.content.Context;
import android.content.pm.PackageManager;

public final class ContextUtil {
    /**
     * Returns the context's PackageManager each time, without caching it.
     */
    public static final PackageManager packageManagerOf(Context context) {
        PackageManager packageManager = context.getPackageManager();
        return packageManager;
    }
}
