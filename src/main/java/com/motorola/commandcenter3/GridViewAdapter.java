package com.motorola.commandcenter3;

import android.content.Context;
import android.graphics.Color;
import android.graphics.PorterDuff;
import android.graphics.drawable.Drawable;
import android.graphics.drawable.LayerDrawable;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;

/**
 * Grid of accent color swatches. The swatch for the accent color now in use also shows a
 * checkmark.
 */
public class GridViewAdapter extends BaseAdapter {
    private Context context;
    private final String[] accentColors;

    public GridViewAdapter(Context context, String[] accentColors) {
        this.context = context;
        this.accentColors = accentColors;
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        View gridView;
        ImageView btn;
        Drawable circle;

        LayoutInflater inflater = (LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);

        // A swatch is inflated only when there is no view to reuse; either way its color and
        // checkmark are set for this position.
        if (convertView == null) {
            gridView = inflater.inflate(R.layout.accent_dialog_item, null);
        }
        else {
            gridView = convertView;
        }
        btn = (ImageView)gridView.findViewById(R.id.color_item);

        // The aqua circle is tinted with SRC_IN, so any accent color can be drawn from this
        // one shape.
        circle = context.getDrawable(R.drawable.circle_aqua);
        circle.setColorFilter(Color.parseColor(accentColors[position]), PorterDuff.Mode.SRC_IN);

        // mAccentColor is an int, so the map's Integer is unboxed for the comparison; a hex
        // missing from the map would throw here.
        if (Cc3BatteryInitializer.mAccentColor == Constants.ACCENT_COLOR_HEX_MAP.get(accentColors[position])) {
            Drawable check = context.getDrawable(R.drawable.ic_checkmark);
            LayerDrawable ld = new LayerDrawable(new Drawable[]{circle, check});
            btn.setBackgroundDrawable(ld);
        }
        else {
            btn.setBackgroundDrawable(circle);
        }

        return gridView;
    }

    @Override
    public int getCount() {
        return accentColors.length;
    }

    @Override
    public Object getItem(int position) {
        return null;
    }

    @Override
    public long getItemId(int position) {
        return 0;
    }
}
