/*
 * Turns an installed app's activity into a map of display fields, rendering drawables to PNG bytes
 * along the way. toMap is the entry point: it reads package and application info from the
 * PackageManager, then calls loadIcon, which goes through toPngBytes and toBitmap, and converts
 * the banner the same way. Only flags derived from the icon and banner bytes go into the map, not
 * the bytes themselves.
 */
package app.icons;

import android.annotation.TargetApi;
import android.content.Context;
import android.content.pm.ActivityInfo;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.drawable.AdaptiveIconDrawable;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;
import android.os.Build;
import android.util.Log;

import java.io.ByteArrayOutputStream;
import java.util.HashMap;

public final class AppsUtil {
    public final static AppsUtilHelper helper = new AppsUtilHelper();

    public final static class AppsUtilHelper {

        /**
         * Draws onto a new ARGB bitmap of the drawable's intrinsic size; a drawable with no
         * intrinsic size reports -1, which createBitmap rejects with an exception that the callers
         * here catch.
         */
        public final Bitmap toBitmap(Drawable drawable) {
            Bitmap returnedBitmap = Bitmap.createBitmap(drawable.getIntrinsicWidth(), drawable.getIntrinsicHeight(), Bitmap.Config.ARGB_8888);
            Canvas canvas = new Canvas(returnedBitmap);
            drawable.setBounds(0, 0, canvas.getWidth(), canvas.getHeight());
            drawable.draw(canvas);
            return returnedBitmap;
        }

        public final byte[] toPngBytes(Drawable drawable) {
            Bitmap bitmap = toBitmap(drawable);
            ByteArrayOutputStream stream = new ByteArrayOutputStream();
            bitmap.compress(Bitmap.CompressFormat.PNG, 100, stream);
            byte[] byteArray = stream.toByteArray();
            return byteArray;
        }

        /**
         * Returns bytes plus a transparency flag for bitmap and adaptive icons, and null for any
         * other drawable type or when lookup or conversion throws, as for an unknown package. The
         * API target is needed because AdaptiveIconDrawable exists only from Android 8.0.
         */
        @TargetApi(Build.VERSION_CODES.O)
        public final IconInfo loadIcon(PackageManager mPackageManager, String packageName) {
            try {
                Log.d("AndroidAppsUtil", "Loading app icon for " + packageName);
                Drawable appIcon = mPackageManager.getApplicationIcon(packageName);
                if (appIcon instanceof BitmapDrawable) {
                    Bitmap bitmap = ((BitmapDrawable) appIcon).getBitmap();
                    // Only the top-left pixel is sampled, so an icon with an opaque corner counts
                    // as not transparent even if other pixels are clear.
                    int color = bitmap.getPixel(0, 0);
                    // Alpha channel of the top-left pixel, 0..255.
                    int alpha = (color & 0xFF000000) >>> 24;
                    // Example: a corner pixel 0x80FFFFFF gives alpha 128, so the flag is true,
                    // while 0xFFFFFFFF gives 255 and false.
                    return new IconInfo(toPngBytes(appIcon), alpha >= 0 && alpha < 255);
                } else if (appIcon instanceof AdaptiveIconDrawable) {
                    Log.d("AndroidAppsUtil", "App icon for " + packageName + " is adaptive icon");
                    return new IconInfo(toPngBytes(appIcon), false);
                }
            } catch (Exception e) {
                Log.d("AndroidAppsUtil", "Failed to load app icon: " + e);
                e.printStackTrace();
            }

            return null;
        }

        /**
         * A missing package surfaces as NameNotFoundException from the first lookup; any later
         * failure is only logged, and the returned map holds the keys filled so far, starting with
         * name.
         */
        public final HashMap<String, Object> toMap(Context context, PackageManager packageManager, ActivityInfo app, boolean includeIcon) {
            Log.d("AndroidAppsUtil", "Converting app to map: " + app);
            HashMap map = new HashMap();
            PackageInfo packageInfo;
            try {
                packageInfo = packageManager.getPackageInfo(app.packageName, 0);
            } catch (PackageManager.NameNotFoundException e) {
                // Rethrown as is, without declaring the checked exception.
                throw sneakyThrow(e);
            }
            map.put("name", packageManager.getApplicationLabel(app.applicationInfo));
            try {
                map.put("package_name", app.packageName);
                map.put("version_name", packageInfo.versionName);
                // The cast to Object stops the conditional from widening the int branch to long,
                // so the value is a Long from Android 9 on and an Integer before.
                map.put("version_code", Build.VERSION.SDK_INT >= Build.VERSION_CODES.P ? (Object) packageInfo.getLongVersionCode() : packageInfo.versionCode);
                ApplicationInfo applicationInfo = packageManager.getApplicationInfo(app.packageName, 0);
                map.put("category", ApplicationInfo.getCategoryTitle(context, applicationInfo.category));
                map.put("is_enabled", applicationInfo.enabled);

                String packageName = app.packageName;
                IconInfo iconInfo = loadIcon(packageManager, packageName);
                // True only when loadIcon returned an IconInfo with non-null bytes; the
                // transparency entry below is null when no IconInfo came back.
                map.put("hasIcon", (iconInfo != null ? iconInfo.getIcon() : null) != null);
                Log.d("AndroidAppsUtil", "icon path: " + map.get("hasIcon"));
                map.put("icon_has_transparency", iconInfo != null ? Boolean.valueOf(iconInfo.isTransparent()) : null);

                try {
                    // A null banner, or one without intrinsic size, throws during conversion,
                    // which sets hasBanner to null rather than false.
                    Drawable banner = app.loadBanner(packageManager);
                    byte[] bytes = toPngBytes(banner);

                    map.put("hasBanner", bytes.length != 0);
                    Log.d("AndroidAppsUtil", "banner path: " + map.get("hasBanner"));
                } catch (Exception e2) {
                    map.put("hasBanner", null);
                }
            } catch (Exception e) {
                Log.d("AndroidAppsUtil", "Error loading app data: " + e);
            }
            return map;
        }

        @SuppressWarnings("unchecked")
        private static <T extends Throwable> RuntimeException sneakyThrow(Throwable thrown) throws T {
            throw (T) thrown;
        }
    }
}
