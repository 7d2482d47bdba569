package com.motorola.commandcenter3.weather;

import android.content.Context;

import com.motorola.commandcenter3.R;

import java.util.Arrays;

/**
 * Temperature units as the temp_units array lists them; the weather server answers in Fahrenheit.
 */
public class TemperatureUnit {

    public static final String CELSIUS = "Celsius";

    /**
     * The position of unit in the temp_units array, which is what the widget rows store as
     * temp_unit (0 Fahrenheit, 1 Celsius); -1 for a unit the array does not hold.
     */
    public static int getPositionByTempUnit(Context context, String unit) {
        // Exact, case-sensitive match against the array's entries.
        return Arrays.asList(context.getResources().getStringArray(R.array.temp_units)).indexOf(unit);
    }

    /**
     * A Fahrenheit value in the given unit.
     */
    public static int convertTemp(int fahrenheit, String unit) {
        // Any unit other than exactly "Celsius", null included, returns the value unchanged.
        return CELSIUS.equals(unit) ? Weather.toCelsius(fahrenheit) : fahrenheit;
    }
}
