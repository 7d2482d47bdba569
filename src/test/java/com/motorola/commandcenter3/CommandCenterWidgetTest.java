/*
 * Places one command-center widget at a Los Angeles fix and reads its views once. The clock, the
 * month, the ring's progress, the city and the weather text are checked against the current date
 * or the provider's widget row. The no-location view must be gone.
 */
package com.motorola.commandcenter3;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.view.View;
import android.widget.ProgressBar;
import android.widget.TextView;

import com.motorola.commandcenter3.example.Host;
import com.motorola.commandcenter3.example.HostRunner;

import org.junit.Test;
import org.junit.runner.RunWith;

import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.List;

/** The placed command-center widget shows the clock, the date, the battery ring and the weather. */
@RunWith(HostRunner.class)
public class CommandCenterWidgetTest {

    @Test
    public void showsClockDateBatteryRingAndWeather() {
        Host host = new Host();
        host.location(34.05, -118.24); // Los Angeles: no precipitation, so the temperature shows
        int id = host.place(CmdCenterProvider.class);
        View widget = host.widget(id);

        List<String> texts = Host.texts(widget);
        // The month abbreviation may sit anywhere among the texts; the whole list is the failure
        // message.
        assertTrue(texts.toString(), texts.contains(new SimpleDateFormat("MMM").format(new Date())));
        // matches() needs the whole string, so the first text must be H:MM or HH:MM with nothing
        // after it.
        assertTrue(texts.get(0).matches("\\d{1,2}:\\d\\d"));
        // 57% of the ring's 89 steps
        assertEquals(50, ((ProgressBar) widget.findViewById(R.id.battery_progress)).getProgress());
        assertEquals("Los Angeles", ((TextView) widget.findViewById(R.id.city_text)).getText().toString());
        // The expected text is built from the provider's stored current temperature, not from a
        // fixed number, with the separator before it and a degree sign after it.
        assertEquals(" | " + WidgetRows.widget(host.app, "current_temp") + "°",
                ((TextView) widget.findViewById(R.id.weather)).getText().toString());
        assertEquals(View.GONE, widget.findViewById(R.id.cc3_no_location).getVisibility());
    }
}
