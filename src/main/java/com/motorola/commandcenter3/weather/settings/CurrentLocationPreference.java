/*
 * A switch preference for using the current location, whose summary can also open the system
 * location settings. When the switch is on, no location provider is enabled and
 * Utils.checkSelfPermissions returns true, the summary shows error text and becomes clickable.
 * Otherwise it shows the normal text and is not clickable. Toggling the switch goes through
 * callChangeListener, and a rejected change flips the switch back.
 */
package com.motorola.commandcenter3.weather.settings;

import android.content.ActivityNotFoundException;
import android.content.Context;
import android.content.Intent;
import android.preference.SwitchPreference;
import android.provider.Settings;
import android.util.AttributeSet;
import android.util.Log;
import android.view.View;
import android.widget.Checkable;
import android.widget.CompoundButton;
import android.widget.Switch;
import android.widget.TextView;

import com.motorola.commandcenter3.R;
import com.motorola.commandcenter3.Utils;
import com.motorola.commandcenter3.weather.Weather;

public class CurrentLocationPreference extends SwitchPreference {

    private final Listener mListener = new Listener();
    private final Context mContext;
    private TextView mSummaryTxt;
    private final View.OnClickListener mStartSettings = new View.OnClickListener() {

        @Override
        public void onClick(View v) {
            startSettingActivity(mContext);
        }

    };

    public CurrentLocationPreference(Context context, AttributeSet attrs) {
        super(context, attrs);
        mContext = context;
        setLayoutResource(R.layout.preference_current_location);
        setWidgetLayoutResource(R.layout.preference_widget_switch);
    }

    /**
     * Each bind sets the switch from isChecked() and attaches the shared listener. mSummaryTxt
     * keeps the summary view from the latest bind so setSummaryText can change its clickability.
     */
    @Override
    protected void onBindView(View view) {
        super.onBindView(view);
        final View checkableView = view.findViewById(R.id.switch_widget);
        ((Checkable) checkableView).setChecked(isChecked());
        ((Switch) checkableView).setOnCheckedChangeListener(mListener);
        mSummaryTxt = (TextView) view.findViewById(android.R.id.summary);
        mSummaryTxt.setOnClickListener(mStartSettings);
        setSummaryText(isChecked());
    }

    /**
     * Before the first bind mSummaryTxt is null, and then only the summary text is set.
     */
    void setSummaryText(boolean isChecked) {
        if (isChecked) {
            if (Weather.isInfoLogging()) {
                Log.i("WeatherApp","setSummaryText: isChecked is true");
            }
        	if (!Weather.anyLocationProviderEnabled(mContext)
        			&& Utils.checkSelfPermissions(mContext)) {
        		if (Weather.isInfoLogging()) {
        			Log.i("WeatherApp", "setSummaryText: setting error summary text and return");
        		}
        		setSummary(mContext.getText(R.string.current_location_error_subtext));
        		if (mSummaryTxt != null) {
        			mSummaryTxt.setClickable(true);
        			mSummaryTxt.setFocusable(true);
        		}
        		return;
        	}
        }
        if (Weather.isInfoLogging()) {
            Log.i("WeatherApp","setSummaryText: setting plain summary text and return");
        }
        setSummary(R.string.current_location_subtext);
        if (mSummaryTxt != null) {
            mSummaryTxt.setClickable(false);
            mSummaryTxt.setFocusable(false);
        }
    }

    public static void startSettingActivity(Context ctx) {
        Intent i = new Intent(Settings.ACTION_LOCATION_SOURCE_SETTINGS);
        // NEW_TASK is added because ctx may be a non-activity context. A missing settings activity
        // is logged and otherwise ignored.
        i.setFlags(i.getFlags() | Intent.FLAG_ACTIVITY_NEW_TASK);
        try {
            ctx.startActivity(i);
        } catch (ActivityNotFoundException ane) {
            if (Weather.isErrorLogging()) {
                Log.e("WeatherApp", "Setting activity not found");
            }
        }
    }

    private final class Listener implements CompoundButton.OnCheckedChangeListener {
        @Override
        public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
            if (!callChangeListener(isChecked)) {
                // Listener didn't like it, change it back.
                buttonView.setChecked(!isChecked);
            } else {
                // setChecked stores the accepted value, so the switch matches it on later binds.
                setChecked(isChecked);
            }
        }
    }
}
