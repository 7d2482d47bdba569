/*
 * Stand-in for the phone's wallpaper service, for the start and the tests only: Robolectric keeps
 * the wallpaper bitmap that the host sets but WallpaperManager.getDrawable() cannot read it back,
 * so this shadow hands it out as a BitmapDrawable. Listed in robolectric.properties.
 */
package com.motorola.commandcenter3.stubs;

import android.app.WallpaperManager;
import android.graphics.Bitmap;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;

import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowWallpaperManager;

@Implements(WallpaperManager.class)
public class ShadowStaticWallpaper extends ShadowWallpaperManager {

    @Implementation
    protected Drawable getDrawable() {
        Bitmap bitmap = getBitmap(WallpaperManager.FLAG_SYSTEM);
        return bitmap == null ? null
                : new BitmapDrawable(RuntimeEnvironment.getApplication().getResources(), bitmap);
    }
}
