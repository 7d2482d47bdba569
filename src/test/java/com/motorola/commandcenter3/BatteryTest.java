/*
 * Feeds two battery broadcasts through the host and follows Cc3Builder's static state. A
 * discharging phone with a charging mod at 40 yields CLOSED_MOD and shows "40%" in the transient
 * text. A charging phone whose fourth and fifth arguments are 1 and 3 yields CLOSED_TURBO, shows
 * the turbo circle and its own 64%. After each, advancing 3.5 s returns the state to CLOSED.
 */
package com.motorola.commandcenter3;

import static org.junit.Assert.assertEquals;

import android.os.BatteryManager;
import android.view.View;
import android.widget.TextView;

import com.motorola.commandcenter3.example.Host;
import com.motorola.commandcenter3.example.HostRunner;

import org.junit.Test;
import org.junit.runner.RunWith;

/** A turbo charger and a mod show their transient view; the turbo one clears after 3 s. */
@RunWith(HostRunner.class)
public class BatteryTest {

    @Test
    public void turboAndModChangesShowAndTurboClears() {
        Host host = new Host();
        host.location(34.05, -118.24);
        int id = host.place(CmdCenterProvider.class);

        host.battery(57, 100, BatteryManager.BATTERY_STATUS_DISCHARGING, 0, 0, 40,
                BatteryManager.BATTERY_STATUS_CHARGING);
        host.settle();
        assertEquals(Cc3Builder.Cc3WidgetState.CLOSED_MOD, Cc3Builder.mCurrentState);
        assertEquals("40%", transientText(host, id));

        // 3500 ms passes the 3 s window with 500 ms to spare, so the check does not sit on the
        // boundary.
        host.advance(3500);
        assertEquals(Cc3Builder.Cc3WidgetState.CLOSED, Cc3Builder.mCurrentState);

        // The mod is still reported charging at 40 here, yet the state becomes CLOSED_TURBO, not
        // CLOSED_MOD.
        host.battery(64, 100, BatteryManager.BATTERY_STATUS_CHARGING, 1, 3, 40,
                BatteryManager.BATTERY_STATUS_CHARGING);
        host.settle();
        assertEquals(Cc3Builder.Cc3WidgetState.CLOSED_TURBO, Cc3Builder.mCurrentState);
        assertEquals(View.VISIBLE, host.widget(id).findViewById(R.id.main_circle_turbo).getVisibility());
        // The transient text now shows the phone's 64%, not the mod's 40%.
        assertEquals("64%", transientText(host, id));

        host.advance(3500);
        assertEquals(Cc3Builder.Cc3WidgetState.CLOSED, Cc3Builder.mCurrentState);
        assertEquals(View.GONE, host.widget(id).findViewById(R.id.main_circle_turbo).getVisibility());
    }

    /**
     * Fetches the widget through host.widget(id) on each call, as the test does after every
     * redraw, and casts the transient percentage view to TextView.
     */
    private static String transientText(Host host, int id) {
        return ((TextView) host.widget(id).findViewById(R.id.transition_text_percentage)).getText().toString();
    }
}
