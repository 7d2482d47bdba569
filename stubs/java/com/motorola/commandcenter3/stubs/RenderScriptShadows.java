/*
 * Stand-in for RenderScript, for the start and the tests only: its native runtime does not run
 * under Robolectric, so these Robolectric shadows let DetailWeatherFragment's blur run unchanged.
 * A plain stand-in, not a renderer: an allocation holds its bitmap, and the blur script copies its
 * input's pixels to the output. Listed in robolectric.properties.
 */
package com.motorola.commandcenter3.stubs;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.renderscript.Allocation;
import android.renderscript.Element;
import android.renderscript.RenderScript;
import android.renderscript.ScriptIntrinsicBlur;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadow.api.Shadow;

public final class RenderScriptShadows {

    private RenderScriptShadows() {
    }

    @Implements(RenderScript.class)
    public static class ShadowRenderScript {
        @Implementation
        protected static RenderScript create(Context context) {
            return Shadow.newInstanceOf(RenderScript.class);
        }

        @Implementation
        protected void destroy() {
        }
    }

    @Implements(Element.class)
    public static class ShadowElement {
        @Implementation
        protected static Element U8_4(RenderScript rs) {
            return Shadow.newInstanceOf(Element.class);
        }
    }

    @Implements(Allocation.class)
    public static class ShadowAllocation {
        Bitmap bitmap;

        @Implementation
        protected static Allocation createFromBitmap(RenderScript rs, Bitmap bitmap) {
            Allocation allocation = Shadow.newInstanceOf(Allocation.class);
            ((ShadowAllocation) Shadow.extract(allocation)).bitmap = bitmap;
            return allocation;
        }

        @Implementation
        protected void copyTo(Bitmap out) {
            new Canvas(out).drawBitmap(bitmap, 0, 0, null);
        }
    }

    @Implements(ScriptIntrinsicBlur.class)
    public static class ShadowScriptIntrinsicBlur {
        private Allocation input;

        @Implementation
        protected static ScriptIntrinsicBlur create(RenderScript rs, Element e) {
            return Shadow.newInstanceOf(ScriptIntrinsicBlur.class);
        }

        @Implementation
        protected void setRadius(float radius) {
        }

        @Implementation
        protected void setInput(Allocation in) {
            input = in;
        }

        @Implementation
        protected void forEach(Allocation out) {
            ShadowAllocation from = Shadow.extract(input);
            ShadowAllocation to = Shadow.extract(out);
            to.bitmap = from.bitmap.copy(Bitmap.Config.ARGB_8888, true);
        }
    }
}
