package com.motorola.commandcenter3.weather.settings;

import android.content.Context;
import android.preference.Preference;
import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;

import com.motorola.commandcenter3.R;

/**
 *
 *A Preference custom, with a delete handler and a location title.
 */
public class ForecastPreference extends Preference {

    private String mCityName;

    private long mRowId;

    /**
     * Stays null when no listener is given; the delete handle is then left without a click
     * handler.
     */
    private View.OnClickListener mDeleteOnClickListener = null;


    /**
     * constructor
     * @param context: the current context of app
     * @param cityName: the name of city to display
     * @param rowId: the row id in db
     * @param onClickListener: the on click listener to use to handle remove click
     */
    public ForecastPreference(Context context, String cityName, long rowId,
        View.OnClickListener onClickListener) {
        super(context);
        mCityName = cityName;
        mRowId = rowId;
        mDeleteOnClickListener = onClickListener;
        setLayoutResource(R.layout.location_list_item);
    }

    /**
     * Sets the label on each bind; the listener is attached only when one was supplied.
     */
    @Override
    protected void onBindView(View view) {
        TextView cityText = (TextView) view
                .findViewById(R.id.location_name);
        cityText.setText(mCityName);
        if (mDeleteOnClickListener != null) {
            ImageView handle = (ImageView) view
                    .findViewById(R.id.delete_handle);
            handle.setOnClickListener(mDeleteOnClickListener);
        }
    }
    /**
     * Row id given at construction, used to find the forecast row this item shows.
     */
    public long getItemRowId() {
        return mRowId;
    }

}
