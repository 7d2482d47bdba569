/*
 * Places the command-center widget at a Chicago fix and checks the minute-cast text that takes the
 * city's place. The provider's min_cast column holds a minute count and a flag of 1 or 5. The flag
 * 1 selects the "for N min" string, and the flag 5 selects the "in N min" string. The weather text
 * beside it must be empty.
 */
package com.motorola.commandcenter3.weather;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.widget.TextView;

import com.motorola.commandcenter3.CmdCenterProvider;
import com.motorola.commandcenter3.R;
import com.motorola.commandcenter3.WidgetRows;
import com.motorola.commandcenter3.example.Host;
import com.motorola.commandcenter3.example.HostRunner;

import org.junit.Test;
import org.junit.runner.RunWith;

import java.util.regex.Matcher;
import java.util.regex.Pattern;

/** A US current location with precipitation gets a minute cast, shown as "... for/in N min". */
@RunWith(HostRunner.class)
public class MinuteCastTest {

    @Test
    public void precipitationShowsMinuteCast() {
        Host host = new Host();
        host.location(41.88, -87.63); // Chicago: rain from minute 20 to 45 of every hour
        int id = host.place(CmdCenterProvider.class);

        // The whole column must be digits, a comma and a 1 or a 5. For example, "25,1" gives
        // group(1) as 25 and selects the for-string.
        Matcher state = Pattern.compile("(\\d+),([15])").matcher(WidgetRows.widget(host.app, "min_cast"));
        assertTrue(state.matches());
        String expected = host.app.getString(state.group(2).equals("1")
                ? R.string.cc2_minute_cast_for : R.string.cc2_minute_cast_in, state.group(1));
        assertEquals(expected, ((TextView) host.widget(id).findViewById(R.id.city_text)).getText().toString());
        assertEquals("", ((TextView) host.widget(id).findViewById(R.id.weather)).getText().toString());
        // The default -1 differs from the expected 1, so a preference that was never written fails
        // the check.
        assertEquals(1, Preferences.getIntPref(host.app, "weather_state", -1));
    }
}
