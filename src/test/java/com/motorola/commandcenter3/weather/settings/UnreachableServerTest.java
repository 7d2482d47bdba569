/*
 * Builds AddLocationActivity directly with Robolectric rather than through the Host, then searches
 * for Berlin. It checks that the search-inaccessible dialog fragment was added and that the result
 * header shows a count of zero.
 */
package com.motorola.commandcenter3.weather.settings;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.robolectric.Shadows.shadowOf;

import android.view.inputmethod.EditorInfo;
import android.widget.AutoCompleteTextView;
import android.widget.TextView;

import com.motorola.commandcenter3.R;
import com.motorola.commandcenter3.example.HostRunner;
import com.motorola.commandcenter3.weather.MyLooper;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.shadows.ShadowLooper;

/** Adding a city with no weather server answering: the search says so in the app's own dialog. */
@RunWith(HostRunner.class)
public class UnreachableServerTest {

    @Test
    public void unreachableServerShowsTheInaccessibleDialog() {
        AddLocationActivity add = Robolectric.buildActivity(AddLocationActivity.class).setup().get();
        AutoCompleteTextView box = add.findViewById(R.id.addlocation_auto);
        box.setText("Berlin");
        box.onEditorAction(EditorInfo.IME_ACTION_GO);
        // The worker looper is idled first so the search finishes. The main looper is idled after
        // it so that work the search posts back to the main thread also runs; reversing the two
        // would leave that work queued.
        shadowOf(MyLooper.singleton()).idle();
        ShadowLooper.idleMainLooper();

        assertNotNull(add.getFragmentManager().findFragmentByTag(
                AddLocationActivity.CitySearchInaccessibleDialog.TAG));
        // The header is the result string followed by the number of cities found, here " (0)".
        assertEquals(add.getString(R.string.result_string) + " (0)",
                ((TextView) add.findViewById(R.id.result_string_view)).getText().toString());
    }
}
