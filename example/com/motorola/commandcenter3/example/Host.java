/*
 * Plays the launcher and the phone's system around the app on Robolectric. The constructor
 * prepares the world: the widget providers from the manifest, auto-scheduled alarms, an AsyncTask
 * executor the host can watch, the clock, permissions, a default battery and a wallpaper. place
 * and remove send the widget lifecycle broadcasts straight to a new provider instance and then
 * call settle. settle keeps running loopers, services the app started or stopped, activities it
 * opened and queued AsyncTask work until several passes in a row find nothing to do. The services
 * map, the activities list, the placed ids and the location fix are shared by these steps.
 */
package com.motorola.commandcenter3.example;

import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.app.Application;
import android.app.IntentService;
import android.app.Service;
import android.app.WallpaperManager;
import android.appwidget.AppWidgetManager;
import android.appwidget.AppWidgetProviderInfo;
import android.appwidget.AppWidgetProvider;
import android.content.ComponentName;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.content.pm.ResolveInfo;
import android.content.res.XmlResourceParser;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.location.Location;
import android.location.LocationManager;
import android.os.BatteryManager;
import android.os.Looper;
import android.os.PowerManager;
import android.os.SystemClock;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import android.widget.TextView;

import com.motorola.commandcenter3.stubs.WeatherServer;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.shadows.ShadowAlarmManager;
import org.robolectric.shadows.ShadowApplication;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowPausedAsyncTask;

import java.io.File;
import java.io.FileOutputStream;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.ThreadPoolExecutor;
import java.util.concurrent.TimeUnit;

/**
 * The host's part, played on Robolectric: a launcher that places and removes widgets, the system
 * that runs the services the app starts and the activities it opens, the battery, a location fix,
 * a wallpaper, taps and the clock. Everything else is the app's own code.
 */
public class Host {
    /**
     * shadowApp, made from this application, holds the queues of services and activities the app
     * asked for, which settle drains.
     */
    public final Application app = RuntimeEnvironment.getApplication();
    private final ShadowApplication shadowApp = shadowOf(app);
    private final AppWidgetManager widgets = AppWidgetManager.getInstance(app);
    /**
     * Keyed by service class name, one controller per running service, so a repeated start reuses
     * it and onCreate runs once; stopService removes the entry.
     */
    private final Map<String, ServiceController<? extends Service>> services = new HashMap<>();
    /**
     * Kept in start order: activity() treats the last one as the top screen, and settle drops the
     * ones that finish.
     */
    private final List<ActivityController<? extends Activity>> activities = new ArrayList<>();
    /**
     * Widget id to provider; place and remove use it to tell the first and the last widget of a
     * provider.
     */
    private final Map<Integer, ComponentName> placed = new HashMap<>();
    /** Screens of other apps that the app opened, such as the browser. */
    public final List<Intent> otherApps = new ArrayList<>();
    /** The phone's AsyncTask thread, watched so that settle() waits for its work. */
    private final ThreadPoolExecutor asyncTasks = new ThreadPoolExecutor(1, 1, 0, TimeUnit.SECONDS,
            new LinkedBlockingQueue<>());
    /**
     * Made lazily by widget() and emptied by settle while the app works.
     */
    private FrameLayout homeScreen;
    /**
     * Null while location is off; advance reuses the stored coordinates to refresh the fix.
     */
    private double[] fix;
    /**
     * Shared by every service, so each start command gets a higher id than the last.
     */
    private int startId;
    /**
     * Ids start at 1 and are never handed out again, even after remove.
     */
    private int nextWidgetId = 1;

    public Host() {
        WeatherServer.start();
        installProviders();
        // With auto-scheduling, alarms the app sets are run by the looper once the clock reaches
        // them.
        ShadowAlarmManager.setAutoSchedule(true);
        // AsyncTask work goes to the single-thread asyncTasks pool, whose active and queued counts
        // settle reads.
        ShadowPausedAsyncTask.overrideExecutor(asyncTasks);
        // Starts the simulated clock at the real current time.
        SystemClock.setCurrentTimeMillis(java.time.Instant.now().toEpochMilli());
        shadowApp.grantPermissions(Manifest.permission.ACCESS_FINE_LOCATION,
                Manifest.permission.ACCESS_COARSE_LOCATION, Manifest.permission.READ_EXTERNAL_STORAGE);
        // A default sticky battery, 57 of 100, discharging and unplugged, so the app finds one
        // before any call to battery().
        battery(57, 100, BatteryManager.BATTERY_STATUS_DISCHARGING, 0, 0, -1, 1);
        // The wallpaper uses the same color that snapshot draws behind every view.
        Bitmap wallpaper = Bitmap.createBitmap(360, 640, Bitmap.Config.ARGB_8888);
        new Canvas(wallpaper).drawColor(Color.rgb(30, 90, 140));
        try {
            WallpaperManager.getInstance(app).setBitmap(wallpaper);
        } catch (Exception e) {
            throw new IllegalStateException(e);
        }
    }

    /** Lists the widget providers that the manifest declares, as the system's widget service does. */
    private void installProviders() {
        // Manifest widget receivers are the ones in this package that answer APPWIDGET_UPDATE;
        // GET_META_DATA brings the provider XML reference.
        Intent update = new Intent(AppWidgetManager.ACTION_APPWIDGET_UPDATE).setPackage(app.getPackageName());
        for (ResolveInfo receiver : app.getPackageManager().queryBroadcastReceivers(update,
                PackageManager.GET_META_DATA)) {
            AppWidgetProviderInfo info = new AppWidgetProviderInfo();
            info.provider = new ComponentName(app, receiver.activityInfo.name);
            try (XmlResourceParser xml = app.getResources().getXml(
                    receiver.activityInfo.metaData.getInt(AppWidgetManager.META_DATA_APPWIDGET_PROVIDER))) {
                // Skips the prolog events until the first start tag, the appwidget-provider
                // element.
                while (xml.next() != XmlResourceParser.START_TAG) {
                    // up to <appwidget-provider>
                }
                String ns = "http://schemas.android.com/apk/res/android";
                // getAttributeResourceValue gives 0 for a missing attribute; a missing size then
                // fails in the dimension lookup and surfaces as IllegalStateException.
                info.initialLayout = xml.getAttributeResourceValue(ns, "initialLayout", 0);
                info.minWidth = app.getResources().getDimensionPixelSize(
                        xml.getAttributeResourceValue(ns, "minWidth", 0));
                info.minHeight = app.getResources().getDimensionPixelSize(
                        xml.getAttributeResourceValue(ns, "minHeight", 0));
            } catch (Exception e) {
                throw new IllegalStateException(e);
            }
            // Registering the info lets bindAppWidgetId and getAppWidgetInfo find this provider
            // later.
            shadowOf(widgets).addInstalledProvider(info);
        }
    }

    /** The sticky battery broadcast, with the mod and turbo extras the phone adds. */
    public void battery(int level, int scale, int status, int plugged, int chargeRate, int modLevel,
            int modStatus) {
        // plugged_raw repeats plugged; charge_rate and the mod extras are passed through as given.
        Intent intent = new Intent(Intent.ACTION_BATTERY_CHANGED)
                .putExtra(BatteryManager.EXTRA_LEVEL, level)
                .putExtra(BatteryManager.EXTRA_SCALE, scale)
                .putExtra(BatteryManager.EXTRA_STATUS, status)
                .putExtra(BatteryManager.EXTRA_PLUGGED, plugged)
                .putExtra("plugged_raw", plugged)
                .putExtra("charge_rate", chargeRate)
                .putExtra("mod_level", modLevel)
                .putExtra("mod_status", modStatus);
        // Being sticky, the intent is also returned to receivers that register after it was sent.
        app.sendStickyBroadcast(intent);
    }

    /** A fresh fix from both location providers, or no providers at all when location is null. */
    public void location(Double latitude, Double longitude) {
        location(latitude, longitude, 0);
    }

    private void location(Double latitude, Double longitude, long aheadMillis) {
        // Keeping the coordinates lets advance send the same fix again with a later time.
        fix = latitude == null ? null : new double[] {latitude, longitude};
        LocationManager lm = (LocationManager) app.getSystemService(LocationManager.class);
        for (String provider : new String[] {LocationManager.GPS_PROVIDER, LocationManager.NETWORK_PROVIDER}) {
            // Both providers are enabled or disabled together; a null latitude leaves no last
            // known location set.
            shadowOf(lm).setProviderEnabled(provider, latitude != null);
            if (latitude != null) {
                Location location = new Location(provider);
                location.setLatitude(latitude);
                location.setLongitude(longitude);
                // advance calls this before moving the clock by the same amount, so the fix time
                // equals the new clock time.
                location.setTime(System.currentTimeMillis() + aheadMillis);
                shadowOf(lm).setLastKnownLocation(provider, location);
            }
        }
    }

    /** Turns the screen on or off. */
    public void screen(boolean on) {
        // The interactive state is set before the broadcast, so receivers that query PowerManager
        // see the new value.
        shadowOf(app.getSystemService(PowerManager.class)).setIsInteractive(on);
        app.sendBroadcast(new Intent(on ? Intent.ACTION_SCREEN_ON : Intent.ACTION_SCREEN_OFF));
        settle();
    }

    /** Switches the phone's language; running services hear of the new configuration. */
    public void locale(String language) {
        // The leading plus adds the language to the current qualifiers and keeps the others.
        RuntimeEnvironment.setQualifiers("+" + language);
        // Running services are told directly, each given the updated configuration.
        for (ServiceController<? extends Service> service : services.values()) {
            service.get().onConfigurationChanged(app.getResources().getConfiguration());
        }
        settle();
    }

    /** Places a widget as a launcher does: binds an id, enables the provider on the first one, updates. */
    public int place(Class<? extends AppWidgetProvider> providerClass) {
        ComponentName provider = new ComponentName(app, providerClass);
        int id = nextWidgetId++;
        // Checked before the put below, so a provider counts as first only while none of its
        // widgets is placed.
        boolean first = !placed.containsValue(provider);
        shadowOf(widgets).bindAppWidgetId(id, provider);
        placed.put(id, provider);
        if (first) {
            // ENABLED goes out before the first UPDATE, as a launcher sends them.
            deliver(provider, new Intent(AppWidgetManager.ACTION_APPWIDGET_ENABLED));
        }
        deliver(provider, new Intent(AppWidgetManager.ACTION_APPWIDGET_UPDATE)
                .putExtra(AppWidgetManager.EXTRA_APPWIDGET_IDS, new int[] {id}));
        // Lets the services and work the provider started finish before the id is returned.
        settle();
        return id;
    }

    /** Removes a widget; the last one of its provider disables the provider. */
    public void remove(int id) {
        // Removed before the check below, so the widget being deleted no longer counts; an id not
        // returned by place gives a null provider, and deliver then fails.
        ComponentName provider = placed.remove(id);
        deliver(provider, new Intent(AppWidgetManager.ACTION_APPWIDGET_DELETED)
                .putExtra(AppWidgetManager.EXTRA_APPWIDGET_IDS, new int[] {id}));
        if (!placed.containsValue(provider)) {
            deliver(provider, new Intent(AppWidgetManager.ACTION_APPWIDGET_DISABLED));
        }
        settle();
    }

    private void deliver(ComponentName provider, Intent intent) {
        try {
            // A new provider instance for each broadcast; it needs an accessible no-argument
            // constructor, and any reflection failure becomes IllegalStateException.
            AppWidgetProvider receiver = (AppWidgetProvider) Class.forName(provider.getClassName())
                    .getDeclaredConstructor().newInstance();
            // The intent is made explicit and handled synchronously by onReceive, not queued as a
            // broadcast.
            receiver.onReceive(app, intent.setComponent(provider));
        } catch (ReflectiveOperationException e) {
            throw new IllegalStateException(e);
        }
    }

    /** The widget's view, shown on the home screen window as a launcher shows it. */
    public View widget(int id) {
        // settle detaches widget views from the home screen, so this reattaches the view before it
        // is returned.
        View view = shadowOf(widgets).getViewFor(id);
        if (view.getParent() == null) {
            if (homeScreen == null) {
                homeScreen = new FrameLayout(app);
                // An activity set up through create, start and resume carries the FrameLayout,
                // giving widget views a window to draw in.
                Robolectric.buildActivity(Activity.class).setup().get().setContentView(homeScreen);
            }
            homeScreen.addView(view);
            // Runs work posted to the main looper by the attach before the view is used.
            ShadowLooper.idleMainLooper();
        }
        return view;
    }

    /**
     * True only between a service's first start and its stop.
     */
    public boolean isRunning(Class<? extends Service> service) {
        return services.containsKey(service.getName());
    }

    public Activity activity() {
        // The most recently started activity that settle has not removed.
        return activities.isEmpty() ? null : activities.get(activities.size() - 1).get();
    }

    /** Taps the view with that id name under root: the widget, or a screen of the app. */
    public void tap(View root, String idName) {
        // Resolves the id name among the app's resources, then looks under root alone.
        View view = root.findViewById(viewId(idName));
        if (view == null) {
            throw new IllegalArgumentException("no view " + idName);
        }
        // The click may start services or activities, so settle runs them before tap returns.
        view.performClick();
        settle();
    }

    /** The id of the app's view with that id name. */
    public int viewId(String idName) {
        return app.getResources().getIdentifier(idName, "id", app.getPackageName());
    }

    /** Moves the clock on; the alarms that fall due fire, and the location stays fixed. */
    public void advance(long millis) {
        // Refreshing the fix first means code running during the advance reads a fix dated at the
        // new time.
        if (fix != null) {
            location(fix[0], fix[1], millis);
        }
        // Moves the clock by millis and runs messages and alarms due up to then.
        ShadowLooper.idleMainLooper(millis, TimeUnit.MILLISECONDS);
        settle();
    }

    /** Runs what the app asked for until nothing is left to do. */
    public void settle() {
        // Widget views come off the window while the app works; widget() puts them back when asked
        // for.
        if (homeScreen != null) {
            // the app updates its widgets from worker threads: off the window until it is done
            homeScreen.removeAllViews();
        }
        // Stops after three passes in a row with no work; any busy pass resets the count, so a
        // service started in pass 1 ends settle no earlier than pass 4.
        int quiet = 0;
        while (quiet < 3) {
            boolean busy = false;
            // Iterates a copy because idling can create new loopers.
            for (Looper looper : new ArrayList<>(ShadowLooper.getAllLoopers())) {
                if (looper.getThread().isAlive()) {
                    // Read before idle(), so work that just ran still marks this pass busy.
                    busy |= !shadowOf(looper).isIdle();
                    shadowOf(looper).idle();
                }
            }
            Intent intent;
            // Each pass handles stops first, then starts, then new activities.
            while ((intent = shadowApp.getNextStoppedService()) != null) {
                stopService(intent.getComponent().getClassName());
                busy = true;
            }
            while ((intent = shadowApp.getNextStartedService()) != null) {
                startService(intent);
                busy = true;
            }
            while ((intent = shadowApp.getNextStartedActivity()) != null) {
                startActivity(intent);
                busy = true;
            }
            // Iterates a copy because finished controllers are removed from the list inside the
            // loop.
            for (ActivityController<? extends Activity> c : new ArrayList<>(activities)) {
                if (c.get().isFinishing()) {
                    // A finishing activity is taken through pause, stop and destroy before it
                    // leaves the stack.
                    c.pause().stop().destroy();
                    activities.remove(c);
                    busy = true;
                }
            }
            // A running or queued AsyncTask keeps the pass busy, since it may still post results
            // to a looper.
            busy |= asyncTasks.getActiveCount() > 0 || !asyncTasks.getQueue().isEmpty();
            quiet = busy ? 0 : quiet + 1;
            try {
                // Gives worker threads time to post their results between passes.
                Thread.sleep(60);
            } catch (InterruptedException e) {
                // Restores the interrupt flag and returns without waiting for quiet.
                Thread.currentThread().interrupt();
                return;
            }
        }
    }

    @SuppressWarnings("unchecked")
    private void startService(Intent intent) {
        String name = intent.getComponent().getClassName();
        ServiceController<? extends Service> controller = services.get(name);
        if (controller == null) {
            try {
                // A service seen for the first time is built and created once with its first
                // intent.
                controller = Robolectric.buildService(
                        (Class<? extends Service>) Class.forName(name), intent).create();
            } catch (ClassNotFoundException e) {
                throw new IllegalStateException(e);
            }
            services.put(name, controller);
        }
        // withIntent makes onStartCommand see this start's intent rather than the one it was built
        // with.
        controller.withIntent(intent).startCommand(0, ++startId);
        Service service = controller.get();
        // A service other than an IntentService that stopped itself during the command is
        // destroyed at once.
        if (!(service instanceof IntentService) && shadowOf(service).isStoppedBySelf()) {
            stopService(name);
        }
    }

    private void stopService(String name) {
        // A name with no running service is ignored.
        ServiceController<? extends Service> controller = services.remove(name);
        if (controller != null) {
            controller.destroy();
        }
    }

    @SuppressWarnings("unchecked")
    private void startActivity(Intent intent) {
        ComponentName component = intent.getComponent();
        // An intent with no component is resolved first; one that does not resolve, or resolves
        // outside this package, is only recorded in otherApps.
        if (component == null) {
            ResolveInfo info = app.getPackageManager().resolveActivity(intent, 0);
            if (info == null || !app.getPackageName().equals(info.activityInfo.packageName)) {
                otherApps.add(intent); // another app's screen, such as the browser
                return;
            }
            component = new ComponentName(info.activityInfo.packageName, info.activityInfo.name);
        }
        try {
            Class<? extends Activity> cls = (Class<? extends Activity>) Class.forName(component.getClassName());
            // setup takes the new activity through create, start and resume before it goes on the
            // stack.
            activities.add(Robolectric.buildActivity(cls, intent).setup());
        } catch (ClassNotFoundException e) {
            throw new IllegalStateException(e);
        }
    }

    /** The visible texts of a view tree, in layout order. */
    public static List<String> texts(View view) {
        List<String> out = new ArrayList<>();
        collect(view, out);
        return out;
    }

    private static void collect(View view, List<String> out) {
        // A view that is INVISIBLE or GONE hides its whole subtree, children included.
        if (view.getVisibility() != View.VISIBLE) {
            return;
        }
        // Empty texts are skipped, so the list holds only strings a user could read.
        if (view instanceof TextView && ((TextView) view).getText().length() > 0) {
            out.add(((TextView) view).getText().toString());
        }
        if (view instanceof ViewGroup) {
            ViewGroup group = (ViewGroup) view;
            for (int i = 0; i < group.getChildCount(); i++) {
                collect(group.getChildAt(i), out);
            }
        }
    }

    /** Saves the widget, laid out at its provider's size, as a PNG. */
    public void snapshot(int widgetId, File png) {
        // Draws at the provider's minimum size; widget() also reattaches the view to the home
        // screen.
        AppWidgetProviderInfo info = widgets.getAppWidgetInfo(widgetId);
        snapshot(widget(widgetId), info.minWidth, info.minHeight, png);
    }

    /** Saves a window's view, at the screen's size, as a PNG. */
    public void snapshotScreen(View decor, File png) {
        // The window is drawn at the display's full pixel size.
        android.util.DisplayMetrics screen = app.getResources().getDisplayMetrics();
        snapshot(decor, screen.widthPixels, screen.heightPixels, png);
    }

    private static void snapshot(View view, int width, int height, File png) {
        // Exact measure specs force the given size whatever the layout params ask for.
        view.measure(View.MeasureSpec.makeMeasureSpec(width, View.MeasureSpec.EXACTLY),
                View.MeasureSpec.makeMeasureSpec(height, View.MeasureSpec.EXACTLY));
        view.layout(0, 0, width, height);
        Bitmap bitmap = Bitmap.createBitmap(width, height, Bitmap.Config.ARGB_8888);
        Canvas canvas = new Canvas(bitmap);
        // The wallpaper color fills the background, so transparent parts of the view show it.
        canvas.drawColor(Color.rgb(30, 90, 140));
        view.draw(canvas);
        png.getParentFile().mkdirs();
        try (FileOutputStream out = new FileOutputStream(png)) {
            // PNG is lossless, so the quality value of 100 has no effect.
            bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
        } catch (java.io.IOException e) {
            throw new IllegalStateException(e);
        }
    }
}
