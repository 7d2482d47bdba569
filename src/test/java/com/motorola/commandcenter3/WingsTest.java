/*
 * Taps open_close_button to open and close the command-center widget's wings and follows
 * Cc3Builder's static state. Opening vibrates, shows the phone's 57%, the provider's high and low
 * temperatures and the wing settings, and counts one transit. Closing removes batwing_settings and
 * counts a second transit. With a turbo charge reported, the same tap opens into OPEN_TURBO.
 */
package com.motorola.commandcenter3;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.robolectric.Shadows.shadowOf;

import android.os.BatteryManager;
import android.os.Vibrator;
import android.view.View;
import android.widget.TextView;

import com.motorola.commandcenter3.example.Host;
import com.motorola.commandcenter3.example.HostRunner;

import org.junit.Test;
import org.junit.runner.RunWith;

/** The open_close_button opens the wings, with battery and high/low, and closes them again; also while turbo charging. */
@RunWith(HostRunner.class)
public class WingsTest {

    @Test
    public void opensAndClosesTheWings() {
        Host host = new Host();
        host.location(34.05, -118.24);
        int id = host.place(CmdCenterProvider.class);
        Vibrator vibrator = host.app.getSystemService(Vibrator.class);

        host.tap(host.widget(id), "open_close_button");
        assertEquals(Cc3Builder.Cc3WidgetState.OPEN, Cc3Builder.mCurrentState);
        // The leading 0 is the delay before the single pulse starts.
        assertArrayEquals(new long[] {0, 67}, shadowOf(vibrator).getPattern()); // 67 ms on
        View open = host.widget(id);
        assertEquals("57%", text(open, R.id.battery_percent_no_mod));
        // The no-mod percent view carries the level, while the other percent view is hidden.
        assertEquals(View.GONE, open.findViewById(R.id.battery_percent).getVisibility());
        assertEquals(WidgetRows.widget(host.app, "max_temp") + "°", text(open, R.id.high_text));
        assertEquals(WidgetRows.widget(host.app, "min_temp") + "°", text(open, R.id.low_text));
        assertEquals(View.VISIBLE, open.findViewById(R.id.weather_wing_settings).getVisibility());
        // Each open and each close adds one transit, giving 1 here and 2 after the next tap.
        assertEquals(1, Utils.getWidgetTransits(host.app));

        host.tap(open, "open_close_button");
        assertEquals(Cc3Builder.Cc3WidgetState.CLOSED, Cc3Builder.mCurrentState);
        // batwing_settings is absent from the closed layout, not merely hidden, so findViewById
        // returns null.
        assertNull(host.widget(id).findViewById(R.id.batwing_settings));
        assertEquals(2, Utils.getWidgetTransits(host.app));

        host.battery(64, 100, BatteryManager.BATTERY_STATUS_CHARGING, 1, 3, 40,
                BatteryManager.BATTERY_STATUS_CHARGING);
        host.settle();
        // The widget is fetched again after settle, so the tap hits the layout drawn for the turbo
        // state.
        host.tap(host.widget(id), "open_close_button");
        assertEquals(Cc3Builder.Cc3WidgetState.OPEN_TURBO, Cc3Builder.mCurrentState);
        assertNotNull(host.widget(id).findViewById(R.id.batwing_settings));
    }

    private static String text(View root, int id) {
        return ((TextView) root.findViewById(id)).getText().toString();
    }
}
