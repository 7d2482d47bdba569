/*
 * Shows a cancelable dialog with a grid of twelve color swatches. Tapping one sends the mapped
 * accent value to the widget update service in a CHANGE_COLOR intent, then closes the activity.
 * onCreate builds the dialog, and the grid listener turns the tapped position into a color through
 * getColorMapping. Cancel, a pick and onPause all dismiss the dialog and finish, so the activity
 * does not stay open without it.
 */
package com.motorola.commandcenter3;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.AdapterView;
import android.widget.GridView;
import android.widget.ListAdapter;

public class AccentSettingsDialogAcitivity extends Activity {

    public static final String TAG = "AccentSettingsDialogAcitivity";

    /**
     * The swatch order here is the grid order. getColorMapping looks these strings up in
     * Constants.ACCENT_COLOR_HEX_MAP, so an entry with no key there sends 0.
     */
    final String[] hexColor = { "#56c9ff",
            "#1eb4be",
            "#0d71ea",
            "#de1cce",
            "#ff6192",
            "#f7073e",
            "#dd3900",
            "#ff8700",
            "#dded02",
            "#00e000",
            "#eddcac",
            "#f7f7f7"
    };

    /**
     * Assigned only after the click listener is attached. The listener reads it only on a tap, and
     * by then the dialog is shown.
     */
    AlertDialog dialog;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        final AlertDialog.Builder builder = new AlertDialog.Builder(this);
        builder.setTitle(R.string.pick_color);

        LayoutInflater li = (LayoutInflater) getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        View view = li.inflate(R.layout.accent_grid, null);

        GridView grid = (GridView) view.findViewById(R.id.gridView1);
        grid.setClickable(true);
        ListAdapter adapter = new GridViewAdapter(this, hexColor);
        grid.setAdapter(adapter);
        builder.setView(view);

        grid.setOnItemClickListener(new AdapterView.OnItemClickListener() {

            @Override
            public void onItemClick(AdapterView<?> p, View v, int position, long id) {
                if (Utils.dLogging()) {
                    Utils.dLog(TAG, "position: " + position + ", id: " + id);
                }

                Intent widgetUpdateIntent = Utils.getWidgetUpdateIntent();

                widgetUpdateIntent.setAction("com.motorola.commandcenter3.action.CHANGE_COLOR");
                widgetUpdateIntent.putExtra("com.motorola.commandcenter3.extra.ACCENT_COLOR",
                        getColorMapping(position));
                startService(widgetUpdateIntent);
                dialog.dismiss();
                finish();
            }

        });

        dialog = builder.create();
        dialog.setCancelable(true);
        dialog.setOnCancelListener(new DialogInterface.OnCancelListener() {
            @Override
            public void onCancel(DialogInterface dialog) {
                dialog.dismiss();
                finish();
            }
        });
        dialog.show();

    }

    @Override
    protected void onPause() {
        super.onPause();
        if (dialog != null) {
            dialog.dismiss();
        }
        finish();
        // Zero for both animations, so the activity closes with no transition.
        overridePendingTransition(0, 0);
    }

    /**
     * Returns the mapped color for a grid position. It returns 0 for a position outside 0 to 11,
     * such as 12 or -1, and for a hex string the map lacks.
     */
    protected int getColorMapping(int position) {
        if (position < 0 || position >= (hexColor.length)) {
            return 0;
        } else {
            Integer value = Constants.ACCENT_COLOR_HEX_MAP.get(hexColor[position]);
            return value != null ? value : 0;
        }
    }
}
