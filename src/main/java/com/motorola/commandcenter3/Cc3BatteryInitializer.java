/*
 * Fills the battery part of the widget's RemoteViews from the sticky battery broadcast: an
 * accent-colored progress ring, the core charge percent and icon, and the mod percent and icon
 * when a mod battery is reported. initialize is the entry point. It reads level, scale, status and
 * plug type into instance fields, and the private helpers then turn those fields into text,
 * drawables, visibility and click intents. What gets shown depends on Cc3Builder's shared widget
 * state: the info views are filled only while the widget is open, and the transition percentage
 * and logo only in the mod or turbo states. The accent color is a static shared by every instance.
 */
package com.motorola.commandcenter3;

import android.app.PendingIntent;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.BatteryManager;
import android.view.View;
import android.widget.RemoteViews;

import com.motorola.commandcenter3.Cc3Builder.Cc3WidgetState;

public class Cc3BatteryInitializer {
    public static final String TAG = "Cc3BatteryInitializer";

    /**
     * Set by initialize from isModAttached. It chooses between the mod layout and the no-mod
     * layout, and it gates the plus icon.
     */
    private boolean mIsModAttached = false;

    /**
     * Plug type from the broadcast; -1 until initialize runs or when the extra is missing. It
     * comes from plugged_raw when a mod is attached and from EXTRA_PLUGGED otherwise.
     */
    private int mPlugType = -1;
    private int mCorePercent = -1;
    private int mCoreStatus = BatteryManager.BATTERY_STATUS_UNKNOWN;
    /**
     * Stays -1 when no mod is attached, which makes shouldShowPlus return false.
     */
    private int mModPercent = -1;
    private int mModStatus = BatteryManager.BATTERY_STATUS_UNKNOWN;
    private Context mContext;

    /**
     * Static, so a value read by one constructor is reused by later instances. It is re-read only
     * while it is still negative, -1 being the start value.
     */
    public static int mAccentColor = -1;
    /**
     * The ring's fill at full charge. setBatteryRing gives the bar a maximum of 100 but scales the
     * charge by this value, so a full battery fills 89 of 100 steps.
     */
    public static int mProgressBarMax = 89;

    /**
     * Keeps the application context for registerReceiver, resources and PendingIntents.
     * Utils.readAfx runs before getAccentColor, and only when no accent has been cached yet.
     */
    public Cc3BatteryInitializer(Context context) {
        mContext = context.getApplicationContext();
        if (mAccentColor < 0) {
            Utils.readAfx(mContext);
            mAccentColor = Utils.getAccentColor(mContext);
        }
    }

    /**
     * setAccent runs first, so the accent ring layout is in bat_progress_box before setBatteryRing
     * sets battery_progress on the same RemoteViews.
     */
    public void initialize(RemoteViews batRemoteView) {

        setAccent(batRemoteView);

        IntentFilter iFilter = new IntentFilter(Intent.ACTION_BATTERY_CHANGED);
        // Passing a null receiver returns the current sticky ACTION_BATTERY_CHANGED intent without
        // subscribing to later changes.
        Intent batteryStatus = mContext.registerReceiver(null, iFilter);

        int level = batteryStatus.getIntExtra(BatteryManager.EXTRA_LEVEL, -1);
        // mod_level is not a standard BatteryManager extra. It reads -1 when absent, and
        // isModAttached treats that as no mod.
        int modLevel = batteryStatus.getIntExtra("mod_level", -1);
        int scale = batteryStatus.getIntExtra(BatteryManager.EXTRA_SCALE, -1);
        // Fraction of full charge. For example, level 45 with scale 100 gives 0.45.
        float batteryPercentage = (float) level / scale;

        // mModStatus must be set here, before isModAttached below reads it.
        mCoreStatus = batteryStatus.getIntExtra(BatteryManager.EXTRA_STATUS,
                BatteryManager.BATTERY_STATUS_UNKNOWN);
        mModStatus = batteryStatus.getIntExtra("mod_status",
                BatteryManager.BATTERY_STATUS_UNKNOWN);
        // The cast truncates toward zero, so 0.995 becomes 99, not 100.
        mCorePercent = (int) (batteryPercentage * 100);
        mIsModAttached = isModAttached(modLevel);

        if (mIsModAttached) {
            // With a mod attached the raw plug type is used instead of EXTRA_PLUGGED;
            // shouldShowPlus and getBatteryResource compare it with BATTERY_PLUGGED_MOD.
            mPlugType = batteryStatus.getIntExtra("plugged_raw", -1);
            // The mod level is divided by the core battery's scale. With scale 100, a mod level of
            // 30 gives 30.
            mModPercent = (int) (((float) modLevel / scale) * 100);
        } else {
            mPlugType = batteryStatus.getIntExtra(BatteryManager.EXTRA_PLUGGED, -1);
        }
        setBatteryRing(batRemoteView, batteryPercentage);

        // With a mod, the open widget shows the battery_percent/battery_img pair and the mod views
        // and hides the no-mod pair. The else branch does the reverse. Click intents are attached
        // only while the widget is open.
        if (mIsModAttached) {
            if (Cc3Builder.isWidgetOpen()) {
                setModVisibility(batRemoteView, View.VISIBLE);
                setBatteryInfoVisibility(batRemoteView, View.VISIBLE);
                setBatteryInfoNoModVisibility(batRemoteView, View.GONE);
                initializeBatteryInfo(batRemoteView);
                initializeModInfo(batRemoteView);
                setBatteryWingIntents(batRemoteView);
            }
            // Only the four mod states fill the transition text and logo with the mod percent.
            if (Cc3Builder.mCurrentState == Cc3WidgetState.OPEN_MOD
                    || Cc3Builder.mCurrentState == Cc3WidgetState.OPENING_MOD
                    || Cc3Builder.mCurrentState == Cc3WidgetState.CLOSING_MOD
                    || Cc3Builder.mCurrentState == Cc3WidgetState.CLOSED_MOD) {
                initializeModTransient(batRemoteView);

            }
        } else {
            if (Cc3Builder.isWidgetOpen()) {
                setModVisibility(batRemoteView, View.GONE);
                setBatteryInfoVisibility(batRemoteView, View.GONE);
                setBatteryInfoNoModVisibility(batRemoteView, View.VISIBLE);
                initializeBatteryInfoNoMod(batRemoteView);
                setBatteryWingIntents(batRemoteView);
            }
        }
        // The turbo states reuse the same transition views as the mod states, but with the core
        // percent and the turbo logo. This runs whether or not a mod is attached.
        if (Cc3Builder.mCurrentState == Cc3WidgetState.OPEN_TURBO
                || Cc3Builder.mCurrentState == Cc3WidgetState.OPENING_TURBO
                || Cc3Builder.mCurrentState == Cc3WidgetState.CLOSING_TURBO
                || Cc3Builder.mCurrentState == Cc3WidgetState.CLOSED_TURBO) {
            if (Utils.dLogging()) {
                Utils.dLog(TAG, "initialize turbo transient");
            }
            String txt = String.format(
                    mContext.getResources().getString(R.string.battery_percent), mCorePercent);
            batRemoteView.setTextViewText(R.id.transition_text_percentage, txt);
            batRemoteView.setImageViewResource(R.id.transition_logo, R.drawable.turbo_power_logo);
        }
    }

    private void setBatteryRing(RemoteViews batRemoteView, float batteryPercentage) {
        // For example, 0.5 charge gives (int) (89 * 0.5) = 44 out of 100.
        int progressBarState = (int) (mProgressBarMax * batteryPercentage);
        batRemoteView.setProgressBar(R.id.battery_progress, 100, progressBarState, false);
    }

    private void initializeBatteryInfo(RemoteViews batRemoteView) {
        String txt = String.format(
                mContext.getResources().getString(R.string.battery_percent), mCorePercent);

        batRemoteView.setTextViewText(R.id.battery_percent, txt);
        int settingsImg;
        // The plus icon shows that the mod is supplying the phone; otherwise the plain core icon
        // is used.
        if (shouldShowPlus()) {
            settingsImg = getModChargingDeviceResource();
        } else {
            settingsImg = getBatteryResource();
        }
        batRemoteView.setImageViewResource(R.id.battery_img, settingsImg);
    }

    /**
     * Without a mod, the plus icon is never considered, so only getBatteryResource is used here.
     */
    private void initializeBatteryInfoNoMod(RemoteViews batRemoteView) {
        String txt = String.format(
                mContext.getResources().getString(R.string.battery_percent), mCorePercent);

        batRemoteView.setTextViewText(R.id.battery_percent_no_mod, txt);
        int settingsImg = getBatteryResource();
        batRemoteView.setImageViewResource(R.id.battery_img_no_mod, settingsImg);
    }

    private boolean shouldShowPlus() {
        if (Utils.dLogging()) {
            Utils.dLog(TAG, "mIsModAttached: " + mIsModAttached + " mPlugType = " + mPlugType
                    + " mModPercent = " + mModPercent);
        }
        // The plus icon needs a mod, the mod plug type and a mod charge of at least 1%.
        if (!mIsModAttached || mPlugType != Constants.BATTERY_PLUGGED_MOD
                || mModPercent < 1) {

            return false;
        } else if (mCorePercent > 80 && isEfficiencyModeOn()) {
            return false;
        } else {
            return true;
        }
    }

    private void initializeModInfo(RemoteViews batRemoteView) {
        if (Utils.dLogging()) {
            Utils.dLog(TAG, "modPercent: " + mModPercent);
        }
        String txt = String.format(
                mContext.getResources().getString(R.string.battery_percent), mModPercent);
        batRemoteView.setTextViewText(R.id.mod_percent, txt);
        int modImg = getModResource();
        batRemoteView.setImageViewResource(R.id.mod_img, modImg);
        // Sets the mod views visible again. initialize has already done so before this call.
        setModVisibility(batRemoteView, View.VISIBLE);
    }

    private void initializeModTransient(RemoteViews batRemoteView) {
        if (Utils.dLogging()) {
            Utils.dLog(TAG, "initialize mod transient");
        }
        if (Cc3Builder.mCurrentState == Cc3WidgetState.OPEN_MOD
                || Cc3Builder.mCurrentState == Cc3WidgetState.OPENING_MOD
                || Cc3Builder.mCurrentState == Cc3WidgetState.CLOSING_MOD
                || Cc3Builder.mCurrentState == Cc3WidgetState.CLOSED_MOD) {
            String text = String.format(
                    mContext.getResources().getString(R.string.battery_percent), mModPercent);
            batRemoteView.setTextViewText(R.id.transition_text_percentage, text);
            batRemoteView.setImageViewResource(R.id.transition_logo, R.drawable.mods_logo);
        }
    }

    private void setModVisibility(RemoteViews batRemoteView, int visibility) {
        batRemoteView.setViewVisibility(R.id.mod_img, visibility);
        batRemoteView.setViewVisibility(R.id.mod_percent, visibility);
    }

    private void setBatteryInfoVisibility(RemoteViews batRemoteView, int visibility) {
        batRemoteView.setViewVisibility(R.id.battery_percent, visibility);
        batRemoteView.setViewVisibility(R.id.battery_img, visibility);
    }

    private void setBatteryInfoNoModVisibility(RemoteViews batRemoteView, int visibility) {
        batRemoteView.setViewVisibility(R.id.battery_img_no_mod, visibility);
        batRemoteView.setViewVisibility(R.id.battery_percent_no_mod, visibility);
    }

    private void setBatteryWingIntents(RemoteViews batRemoteView) {

        // The info area opens Utils.getBatteryIntent, and the gear opens the accent color dialog
        // defined above.
        batRemoteView.setOnClickPendingIntent(R.id.batwing_info, Utils.getBatteryIntent(mContext));
        // set onclick of gear icon here to launch custom Settings dialog
        Intent settingsIntent = new Intent();
        settingsIntent.setComponent(new ComponentName(mContext, AccentSettingsDialogAcitivity.class));
        // Request code 0 with flags 0. Intents that compare equal get the same PendingIntent, so
        // repeated initialize calls reuse it.
        PendingIntent pendingIntent = PendingIntent.getActivity(mContext, 0, settingsIntent, 0);
        batRemoteView.setOnClickPendingIntent(
                R.id.batwing_settings, pendingIntent);

    }

    private boolean isModAttached(int modLevel) {
        // A mod counts as attached only if mod_level is present (0 or more) and the mod status is
        // known. It reads the mModStatus field, so that field must be set before the call.
        return modLevel >= 0 && mModStatus != BatteryManager.BATTERY_STATUS_UNKNOWN;
    }

    private boolean isEfficiencyModeOn() {
        // The default "-1" for an unset property is not "0", so a missing property counts as
        // efficiency mode on.
        final String ret = Utils.getSystemProperty("sys.mod.batterymode", "-1");
        if (Utils.dLogging()) {
            Utils.dLog(TAG, "Efficiency mode result = " + ret);
        }
        // any mode other than "0" counts as efficiency mode
        return !"0".equals(ret);
    }

    private int getBatteryResource() {
        boolean isCharging;
        // The mod plug type is treated as not charging the core, and a full battery shows the
        // non-charging icon.
        if (mPlugType > 0 && mPlugType != Constants.BATTERY_PLUGGED_MOD
                && mCoreStatus != BatteryManager.BATTERY_STATUS_FULL) {
            isCharging = true;
        } else {
            isCharging = false;
        }
        // Buckets: 5% or less, including the -1 start value, shows 00; 6 to 19% both show 10.
        // After that each tens band shows its lower bound, and only 100 or more shows 100. For
        // example, 47 shows the 40 icon and 99 shows 90.
        if (isCharging) {
            if (mCorePercent <= 5) {
                return R.drawable.ic_cc3_battery_charging_00;
            } else if (mCorePercent < 10) {
                return R.drawable.ic_cc3_battery_charging_10;
            } else if (mCorePercent < 20) {
                return R.drawable.ic_cc3_battery_charging_10;
            } else if (mCorePercent < 30) {
                return R.drawable.ic_cc3_battery_charging_20;
            } else if (mCorePercent < 40) {
                return R.drawable.ic_cc3_battery_charging_30;
            } else if (mCorePercent < 50) {
                return R.drawable.ic_cc3_battery_charging_40;
            } else if (mCorePercent < 60) {
                return R.drawable.ic_cc3_battery_charging_50;
            } else if (mCorePercent < 70) {
                return R.drawable.ic_cc3_battery_charging_60;
            } else if (mCorePercent < 80) {
                return R.drawable.ic_cc3_battery_charging_70;
            } else if (mCorePercent < 90) {
                return R.drawable.ic_cc3_battery_charging_80;
            } else if (mCorePercent < 100) {
                return R.drawable.ic_cc3_battery_charging_90;
            } else {
                return R.drawable.ic_cc3_battery_charging_100;
            }
        } else {
            if (mCorePercent <= 5) {
                return R.drawable.ic_cc3_battery_00;
            } else if (mCorePercent < 10) {
                return R.drawable.ic_cc3_battery_10;
            } else if (mCorePercent < 20) {
                return R.drawable.ic_cc3_battery_10;
            } else if (mCorePercent < 30) {
                return R.drawable.ic_cc3_battery_20;
            } else if (mCorePercent < 40) {
                return R.drawable.ic_cc3_battery_30;
            } else if (mCorePercent < 50) {
                return R.drawable.ic_cc3_battery_40;
            } else if (mCorePercent < 60) {
                return R.drawable.ic_cc3_battery_50;
            } else if (mCorePercent < 70) {
                return R.drawable.ic_cc3_battery_60;
            } else if (mCorePercent < 80) {
                return R.drawable.ic_cc3_battery_70;
            } else if (mCorePercent < 90) {
                return R.drawable.ic_cc3_battery_80;
            } else if (mCorePercent < 100) {
                return R.drawable.ic_cc3_battery_90;
            } else {
                return R.drawable.ic_cc3_battery_100;
            }
        }

    }

    private int getModResource() {
        if (Utils.dLogging()) {
            Utils.dLog(TAG, "getModResource for status " + mModStatus);
        }
        boolean isCharging;
        // Only BATTERY_STATUS_CHARGING selects the charging set. Full, discharging and other
        // statuses use the plain mod icons.
        if (BatteryManager.BATTERY_STATUS_CHARGING == mModStatus) {
            if (Utils.dLogging()) {
                Utils.dLog(TAG, "mod is charging");
            }
            isCharging = true;
        } else {
            isCharging = false;
        }
        // Uses the same percent buckets as getBatteryResource, applied to mModPercent; for
        // example, a charging mod at 63% shows ic_cc3_mod_charging_60.
        if (isCharging) {
            if (mModPercent <= 5) {
                return R.drawable.ic_cc3_mod_charging_00;
            } else if (mModPercent < 10) {
                return R.drawable.ic_cc3_mod_charging_10;
            } else if (mModPercent < 20) {
                return R.drawable.ic_cc3_mod_charging_10;
            } else if (mModPercent < 30) {
                return R.drawable.ic_cc3_mod_charging_20;
            } else if (mModPercent < 40) {
                return R.drawable.ic_cc3_mod_charging_30;
            } else if (mModPercent < 50) {
                return R.drawable.ic_cc3_mod_charging_40;
            } else if (mModPercent < 60) {
                return R.drawable.ic_cc3_mod_charging_50;
            } else if (mModPercent < 70) {
                return R.drawable.ic_cc3_mod_charging_60;
            } else if (mModPercent < 80) {
                return R.drawable.ic_cc3_mod_charging_70;
            } else if (mModPercent < 90) {
                return R.drawable.ic_cc3_mod_charging_80;
            } else if (mModPercent < 100) {
                return R.drawable.ic_cc3_mod_charging_90;
            } else {
                return R.drawable.ic_cc3_mod_charging_100;
            }

        } else {
            if (mModPercent <= 5) {
                return R.drawable.ic_cc3_mod_00;
            } else if (mModPercent < 10) {
                return R.drawable.ic_cc3_mod_10;
            } else if (mModPercent < 20) {
                return R.drawable.ic_cc3_mod_10;
            } else if (mModPercent < 30) {
                return R.drawable.ic_cc3_mod_20;
            } else if (mModPercent < 40) {
                return R.drawable.ic_cc3_mod_30;
            } else if (mModPercent < 50) {
                return R.drawable.ic_cc3_mod_40;
            } else if (mModPercent < 60) {
                return R.drawable.ic_cc3_mod_50;
            } else if (mModPercent < 70) {
                return R.drawable.ic_cc3_mod_60;
            } else if (mModPercent < 80) {
                return R.drawable.ic_cc3_mod_70;
            } else if (mModPercent < 90) {
                return R.drawable.ic_cc3_mod_80;
            } else if (mModPercent < 100) {
                return R.drawable.ic_cc3_mod_90;
            } else {
                return R.drawable.ic_cc3_mod_100;
            }
        }
    }

    /**
     * Called only when shouldShowPlus is true. It uses the core percent with the same buckets as
     * getBatteryResource, so 85% shows the plus_80 icon.
     */
    private int getModChargingDeviceResource() {

        if (mCorePercent <= 5) {
            return R.drawable.ic_cc3_battery_plus_00;
        } else if (mCorePercent < 10) {
            return R.drawable.ic_cc3_battery_plus_10;
        } else if (mCorePercent < 20) {
            return R.drawable.ic_cc3_battery_plus_10;
        } else if (mCorePercent < 30) {
            return R.drawable.ic_cc3_battery_plus_20;
        } else if (mCorePercent < 40) {
            return R.drawable.ic_cc3_battery_plus_30;
        } else if (mCorePercent < 50) {
            return R.drawable.ic_cc3_battery_plus_40;
        } else if (mCorePercent < 60) {
            return R.drawable.ic_cc3_battery_plus_50;
        } else if (mCorePercent < 70) {
            return R.drawable.ic_cc3_battery_plus_60;
        } else if (mCorePercent < 80) {
            return R.drawable.ic_cc3_battery_plus_70;
        } else if (mCorePercent < 90) {
            return R.drawable.ic_cc3_battery_plus_80;
        } else if (mCorePercent < 100) {
            return R.drawable.ic_cc3_battery_plus_90;
        } else {
            return R.drawable.ic_cc3_battery_plus_100;
        }

    }

    private void setAccent(RemoteViews root) {
        RemoteViews ringView;
        // A value that matches no case, including the -1 start value, falls back to the aqua
        // layout.
        switch (mAccentColor) {
            case Constants.AQUA:
                ringView = new RemoteViews(mContext.getPackageName(),
                        R.layout.cc2_bat_progress_layout_aqua);
                break;
            case Constants.CHAMPAGNE:
                ringView = new RemoteViews(mContext.getPackageName(),
                        R.layout.cc2_bat_progress_layout_champagne);
                break;
            case Constants.LEMONLIME:
                ringView = new RemoteViews(mContext.getPackageName(),
                        R.layout.cc2_bat_progress_layout_lemonlime);
                break;
            case Constants.PINK:
                ringView = new RemoteViews(mContext.getPackageName(),
                        R.layout.cc2_bat_progress_layout_pink);
                break;
            case Constants.RED:
                ringView = new RemoteViews(mContext.getPackageName(),
                        R.layout.cc2_bat_progress_layout_red);
                break;
            case Constants.ROYALBLUE:
                ringView = new RemoteViews(mContext.getPackageName(),
                        R.layout.cc2_bat_progress_layout_royalblue);
                break;
            case Constants.TANGERINE:
                ringView = new RemoteViews(mContext.getPackageName(),
                        R.layout.cc2_bat_progress_layout_tangerine);
                break;
            case Constants.VIOLET:
                ringView = new RemoteViews(mContext.getPackageName(),
                        R.layout.cc2_bat_progress_layout_violet);
                break;
            case Constants.GREEN:
                ringView = new RemoteViews(mContext.getPackageName(),
                        R.layout.cc2_bat_progress_layout_green);
                break;
            case Constants.TURQUOISE:
                ringView = new RemoteViews(mContext.getPackageName(),
                        R.layout.cc2_bat_progress_layout_turquoise);
                break;
            case Constants.FLAME:
                ringView = new RemoteViews(mContext.getPackageName(),
                        R.layout.cc2_bat_progress_layout_flame);
                break;
            case Constants.WHITECHALK:
                ringView = new RemoteViews(mContext.getPackageName(),
                        R.layout.cc2_bat_progress_layout_whitechalk);
                break;
            default:
                ringView = new RemoteViews(mContext.getPackageName(),
                        R.layout.cc2_bat_progress_layout_aqua);
                break;
        }

        // Clearing the box first keeps repeated initialize calls on the same RemoteViews from
        // stacking ring layouts inside bat_progress_box.
        root.removeAllViews(R.id.bat_progress_box);
        root.addView(R.id.bat_progress_box, ringView);

    }

}
