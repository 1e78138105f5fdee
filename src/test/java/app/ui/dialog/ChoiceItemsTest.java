/*
 * Builds a ChoiceItems list that mixes string resources and plain labels, with values out of
 * order. It then checks lookups from position to value, from value to position and from value to
 * label, including a value no item has.
 */
package app.ui.dialog;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;

import android.app.Application;

import com.draroza.screenshottouch.R;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;

import app.util2.AppUtils;

@RunWith(RobolectricTestRunner.class)
@Config(application = Application.class)
public class ChoiceItemsTest {

    @Test
    public void mapsStoredValuesToLabelsAndPositions() {
        // Labels given as resource ids are resolved through AppUtils' application, so that
        // application is set first.
        AppUtils.getOrInitApplication(RuntimeEnvironment.getApplication());
        // Display order differs from value order, as in the icon size list.
        ChoiceItems.ChoiceItemsBuilder builder = new ChoiceItems.ChoiceItemsBuilder();
        builder.add(R.string.cancel, 2);
        builder.add("Small", 0);
        builder.add(R.string.ok, 1);
        ChoiceItems items = builder.build();

        // Labels stay in the order they were added, while the values run 2, 0, 1.
        assertArrayEquals(new String[]{"Cancel", "Small", "OK"}, items.getItems());
        // Position 2 holds OK with value 1, and indexOfValue(1) gives that position back.
        assertEquals(1, items.getValue(2));
        assertEquals(2, items.indexOfValue(1));
        assertEquals("Small", items.getLabelForValue(0));
        // A stored value no item has: no row checked, no label.
        assertEquals(-1, items.indexOfValue(7));
        assertNull(items.getLabelForValue(7));
    }
}
