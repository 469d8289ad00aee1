/*
 * Holds the PNG bytes of an app icon together with whether AppsUtil.loadIcon judged it
 * transparent.
 */
package app.icons;

public final class IconInfo {
    public final byte[] icon;
    public final boolean transparent;

    public IconInfo(byte[] icon, boolean transparent) {
        this.icon = icon;
        this.transparent = transparent;
    }

    public final boolean isTransparent() {
        return transparent;
    }

    public final byte[] getIcon() {
        return icon;
    }
}
