/*
 * Drives the accent colour flow from the placed command-center widget to the accent settings
 * activity. The swatch grid's adapter is checked directly. Position 0 comes back with a
 * LayerDrawable background, which marks the current colour, and a view recycled for another
 * position must lose that layer. Clicking position 2 must store ROYALBLUE as the accent and
 * repaint the battery ring's progress arc in the royalblue colour resource.
 */
package com.motorola.commandcenter3;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.graphics.drawable.GradientDrawable;
import android.graphics.drawable.LayerDrawable;
import android.graphics.drawable.RotateDrawable;
import android.view.View;
import android.widget.GridView;
import android.widget.ProgressBar;

import com.motorola.commandcenter3.example.Host;
import com.motorola.commandcenter3.example.HostRunner;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.shadows.ShadowDialog;

/** The accent picker checks the current colour, and a new colour redraws the ring. */
@RunWith(HostRunner.class)
public class AccentTest {

    @Test
    public void pickedColourIsDrawnOnTheRing() {
        Host host = new Host();
        host.location(34.05, -118.24);
        int id = host.place(CmdCenterProvider.class);
        host.tap(host.widget(id), "open_close_button");
        host.tap(host.widget(id), "batwing_settings");
        // Two taps are needed because batwing_settings exists only in the opened wings; WingsTest
        // finds it null on the closed widget.
        assertTrue(host.activity() instanceof AccentSettingsDialogAcitivity);

        // The grid is looked up in the most recently shown dialog, not in the activity's content
        // view.
        GridView grid = ShadowDialog.getLatestDialog().findViewById(R.id.gridView1);
        View current = grid.getAdapter().getView(0, null, grid);
        assertTrue(current.findViewById(R.id.color_item).getBackground() instanceof LayerDrawable);
        // the checked swatch's view, recycled for another colour, loses the check
        assertFalse(grid.getAdapter().getView(2, current, grid).findViewById(R.id.color_item)
                .getBackground() instanceof LayerDrawable);

        // The clicked view is built with a null convertView, so it carries position 2's own state;
        // the id passed is the position again.
        grid.performItemClick(grid.getAdapter().getView(2, null, grid), 2, 2); // #0d71ea
        host.settle();
        // The stored accent is checked before the ring, so a wrong ring colour points at the
        // redraw rather than at the save.
        assertEquals(Constants.ROYALBLUE, Utils.getAccentColor(host.app));
        ProgressBar ring = host.widget(id).findViewById(R.id.battery_progress);
        LayerDrawable layers = (LayerDrawable) ring.getProgressDrawable();
        // The arc is the GradientDrawable inside the RotateDrawable layer with id
        // android.R.id.progress; both casts throw ClassCastException if the ring's drawable is
        // built another way.
        GradientDrawable arc = (GradientDrawable) ((RotateDrawable) layers
                .findDrawableByLayerId(android.R.id.progress)).getDrawable();
        assertEquals(host.app.getColor(R.color.royalblue), arc.getColor().getDefaultColor());
    }
}
