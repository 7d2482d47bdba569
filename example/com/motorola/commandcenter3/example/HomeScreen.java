package com.motorola.commandcenter3.example;

import android.app.Activity;
import android.app.Dialog;
import android.os.BatteryManager;
import android.view.View;
import android.widget.AdapterView;

import com.motorola.commandcenter3.CmdCenterProvider;
import com.motorola.commandcenter3.RowProvider;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.shadows.ShadowDialog;

import java.io.File;

/**
 * The start: places a widget on a simulated home screen and lets the app draw it, then taps the
 * views named in -Dtaps (id names, comma separated; name#N taps item N of a list or grid), printing
 * the visible texts and saving a picture under target/start/ after each step.
 * -Dwidget=cc|row picks the widget; -Dbattery=LEVEL[,turbo] then changes the battery.
 */
@RunWith(HostRunner.class)
public class HomeScreen {

    @Test
    public void run() {
        Host host = new Host();
        host.location(41.88, -87.63);
        // Any value other than "row", including none, places the CmdCenterProvider widget.
        boolean row = "row".equals(System.getProperty("widget"));
        int id = host.place(row ? RowProvider.class : CmdCenterProvider.class);
        String[] battery = System.getProperty("battery", "").split(",");
        // Splitting an empty property yields one empty string, so an empty first part means no
        // -Dbattery was given.
        if (!battery[0].isEmpty()) {
            boolean turbo = battery.length > 1 && battery[1].equals("turbo");
            // Turbo reports charging with plugged 1 and charge rate 3; otherwise the battery is
            // discharging and unplugged. Mod level -1 and mod status 1 match the Host's default.
            host.battery(Integer.parseInt(battery[0]), 100, turbo ? BatteryManager.BATTERY_STATUS_CHARGING
                    : BatteryManager.BATTERY_STATUS_DISCHARGING, turbo ? 1 : 0, turbo ? 3 : 0, -1, 1);
            host.settle();
        }
        show(host, id, 0, "placed");
        String taps = System.getProperty("taps", "");
        int step = 1;
        // An empty -Dtaps would split into one empty name, so it is mapped to no taps at all.
        for (String tap : taps.isEmpty() ? new String[0] : taps.split(",")) {
            tap(host, id, tap.trim());
            show(host, id, step++, "tapped " + tap.trim());
        }
    }

    private static void tap(Host host, int id, String target) {
        String[] parts = target.split("#");
        View screen = screen(host);
        // A tap goes to the app's dialog or activity when one is on top, and to the widget
        // otherwise.
        View root = screen != null ? screen : host.widget(id);
        if (parts.length == 1) {
            host.tap(root, target);
            return;
        }
        AdapterView<?> list = root.findViewById(host.viewId(parts[0]));
        int position = Integer.parseInt(parts[1]);
        // The position serves as both position and item id. getView builds a fresh item view, with
        // no view to reuse.
        list.performItemClick(list.getAdapter().getView(position, null, list), position, position);
        host.settle();
    }

    private static void show(Host host, int id, int step, String what) {
        File png = new File("target/start/step-" + step + ".png");
        View screen = screen(host);
        if (screen != null) {
            System.out.println("[" + step + "] " + what + " -> " + host.activity().getClass().getSimpleName()
                    + ": " + Host.texts(screen));
            host.snapshotScreen(screen, png);
        } else {
            System.out.println("[" + step + "] " + what + " -> widget: " + Host.texts(host.widget(id)));
            host.snapshot(id, png);
        }
    }

    /** The app's screen on top: a dialog it shows, or its activity; null on the home screen. */
    private static View screen(Host host) {
        Dialog dialog = ShadowDialog.getLatestDialog();
        Activity activity = host.activity();
        // A showing dialog wins over the activity beneath it; the latest dialog is ignored once it
        // is dismissed.
        return dialog != null && dialog.isShowing() ? dialog.getWindow().getDecorView()
                : activity != null ? activity.getWindow().getDecorView() : null;
    }
}
