/*
 * Places the row widget instead of the command-center one. The stored widget type must become
 * TYPE_ROW. The row's temperature must match the provider's widget row, and the no-location view
 * must be gone. The date label must have reached SHOW_DATE, with the flipper's first child showing
 * today's date as MMM d.
 */
package com.motorola.commandcenter3;

import static org.junit.Assert.assertEquals;

import android.view.View;
import android.widget.TextView;
import android.widget.ViewFlipper;

import com.motorola.commandcenter3.example.Host;
import com.motorola.commandcenter3.example.HostRunner;

import org.junit.Test;
import org.junit.runner.RunWith;

import java.text.SimpleDateFormat;
import java.util.Date;

/** The placed row widget gets its own base and shows temperature, clock and flipping date. */
@RunWith(HostRunner.class)
public class RowWidgetTest {

    @Test
    public void rowWidgetShowsTemperatureClockAndDate() {
        Host host = new Host();
        host.location(34.05, -118.24);
        int id = host.place(RowProvider.class);
        View row = host.widget(id);

        assertEquals(WidgetRows.widget(host.app, "current_temp") + "°",
                ((TextView) row.findViewById(R.id.row_temperature_text)).getText().toString());
        assertEquals(View.GONE, row.findViewById(R.id.row_no_location).getVisibility());
        assertEquals(Constants.TYPE_ROW, Utils.getSharedPrefs(host.app).getInt(Constants.PREF_WIDGET_TYPE, 0));
        // WAIT, then the weekday for 3 s, then back to the date
        assertEquals(RowBuilder.LabelState.SHOW_DATE, RowBuilder.sRowState);
        // Child 0 of the flipper holds the date; any other child would mean the weekday is still
        // showing.
        assertEquals(0, ((ViewFlipper) row.findViewById(R.id.row_date_flipper)).getDisplayedChild());
        assertEquals(new SimpleDateFormat("MMM d").format(new Date()),
                ((TextView) row.findViewById(R.id.row_date_text)).getText().toString());
    }
}
