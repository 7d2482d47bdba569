/*
 * Sets the next alarm clock through AlarmManager and watches whether the widget shows its dynamic
 * text or its month. An alarm 13 hours away, set before the widget is placed, leaves the date in
 * view. An alarm 2 hours away replaces the date with the alarm's time once the widget is redrawn.
 */
package com.motorola.commandcenter3;

import static org.junit.Assert.assertEquals;

import android.app.AlarmManager;
import android.app.PendingIntent;
import android.content.Intent;
import android.view.View;
import android.widget.TextView;

import com.motorola.commandcenter3.example.Host;
import com.motorola.commandcenter3.example.HostRunner;

import org.junit.Test;
import org.junit.runner.RunWith;

import java.text.SimpleDateFormat;
import java.util.Date;

/** An alarm within 12 hours takes the date's place; a later one keeps the date. */
@RunWith(HostRunner.class)
public class NextAlarmTest {

    @Test
    public void onlyAnAlarmWithinTwelveHoursReplacesTheDate() {
        Host host = new Host();
        host.location(34.05, -118.24);
        AlarmManager alarms = host.app.getSystemService(AlarmManager.class);
        // Reusing this one PendingIntent makes the second setAlarmClock replace the first, so the
        // 13-hour alarm is no longer the next one.
        PendingIntent show = PendingIntent.getBroadcast(host.app, 0, new Intent("alarm"), PendingIntent.FLAG_IMMUTABLE);
        long hour = 60 * 60 * 1000;
        // 13 hours is past the 12-hour limit, so this alarm must not be shown.
        alarms.setAlarmClock(new AlarmManager.AlarmClockInfo(System.currentTimeMillis() + 13 * hour, null), show);
        int id = host.place(CmdCenterProvider.class);
        assertEquals(View.GONE, host.widget(id).findViewById(R.id.dynamic_text).getVisibility());
        assertEquals(View.VISIBLE, host.widget(id).findViewById(R.id.month).getVisibility());

        long at = System.currentTimeMillis() + 2 * hour;
        alarms.setAlarmClock(new AlarmManager.AlarmClockInfo(at, null), show);
        host.tap(host.widget(id), "open_close_button"); // the open widget is drawn anew
        View widget = host.widget(id);

        assertEquals(View.VISIBLE, widget.findViewById(R.id.dynamic_text).getVisibility());
        assertEquals(View.GONE, widget.findViewById(R.id.month).getVisibility());
        String time = ((TextView) widget.findViewById(R.id.dynamic_text)).getText().toString();
        // Any AM/PM marker is stripped before the comparison with h:mm. A widget showing 14:05
        // would still fail against 2:05.
        assertEquals(new SimpleDateFormat("h:mm").format(new Date(at)), time.replaceAll("\\s*[AP]M", ""));
    }
}
