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

/** J1's other branch: an alarm within 12 hours takes the date's place. */
@RunWith(HostRunner.class)
public class NextAlarmTest {

    @Test
    public void alarmWithinTwelveHoursReplacesTheDate() {
        Host host = new Host();
        host.location(34.05, -118.24);
        long at = System.currentTimeMillis() + 2 * 60 * 60 * 1000;
        host.app.getSystemService(AlarmManager.class).setAlarmClock(new AlarmManager.AlarmClockInfo(at, null),
                PendingIntent.getBroadcast(host.app, 0, new Intent("alarm"), PendingIntent.FLAG_IMMUTABLE));
        int id = host.place(CmdCenterProvider.class);
        View widget = host.widget(id);

        assertEquals(View.VISIBLE, widget.findViewById(R.id.dynamic_text).getVisibility());
        assertEquals(View.GONE, widget.findViewById(R.id.month).getVisibility());
        String time = ((TextView) widget.findViewById(R.id.dynamic_text)).getText().toString();
        assertEquals(new SimpleDateFormat("h:mm").format(new Date(at)), time.replaceAll("\\s*[AP]M", ""));
    }
}
