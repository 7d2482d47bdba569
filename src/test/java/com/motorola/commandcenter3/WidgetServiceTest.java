/*
 * Stores TYPE_ROW as the widget type, creates WidgetService with Robolectric and calls
 * onStartCommand with a null intent, as the system does on a restart. Started services are then
 * taken in order, skipping any MetricsIntentService starts, and the first other one must be
 * RowWidgetUpdater.
 */
package com.motorola.commandcenter3;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;

import com.motorola.commandcenter3.example.HostRunner;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;

/** A WidgetService restarted by the system (null intent) rebuilds the base of the stored widget type. */
@RunWith(HostRunner.class)
public class WidgetServiceTest {

    @Test
    public void restartRebuildsTheStoredWidgetType() {
        Application app = RuntimeEnvironment.getApplication();
        Utils.setWidgetType(app, Constants.TYPE_ROW);
        WidgetService service = Robolectric.buildService(WidgetService.class).create().get();
        service.onStartCommand(null, 0, 1);

        String next;
        do {
            // Each getNextStartedService call removes one recorded start. Once none are left it
            // returns null, and the chained call throws.
            next = shadowOf(app).getNextStartedService().getComponent().getClassName();
        } while (next.equals(MetricsIntentService.class.getName()));
        assertEquals(RowWidgetUpdater.class.getName(), next);
    }
}
