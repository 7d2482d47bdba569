/*
 * Stand-in, for the start and the tests only: Robolectric 4.18.1's WallpaperManager shadow names
 * this Android 16 class in methods that only run on SDK 36, and the SDK 35 jar lacks it, so the
 * shadow could not load without it. It has no members; nothing calls it.
 */
package android.app.wallpaper;

public final class WallpaperDescription {
}
