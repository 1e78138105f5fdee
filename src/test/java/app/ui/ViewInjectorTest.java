/*
 * Builds a small activity on the passcode layout and checks that ViewInjector.inject fills a
 * @ViewById field with the matching view and wires a @Click method to its button's clicks.
 */
package app.ui;

import static org.junit.Assert.assertEquals;

import android.app.Activity;
import android.os.Bundle;
import android.widget.TextView;

import com.draroza.base.annotation.Click;
import com.draroza.base.annotation.ViewById;
import com.draroza.screenshottouch.R;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class ViewInjectorTest {
    /**
     * Public and static so Robolectric can create the activity by reflection.
     */
    public static class PasscodeScreen extends Activity {
        @ViewById({R.id.subTitle})
        TextView subTitle;
        int ones;

        @Override
        protected void onCreate(Bundle savedInstanceState) {
            super.onCreate(savedInstanceState);
            setContentView(R.layout.passcode_activity);
            // inject runs after setContentView, because the views it looks up must already exist.
            ViewInjector.inject(this);
        }

        @Click({R.id.button_01})
        public void onOne() {
            // Counts clicks, so the test can tell the method ran exactly once.
            ones++;
        }
    }

    @Test
    public void bindsAFieldAndAClickOfARealLayout() {
        PasscodeScreen activity = Robolectric.buildActivity(PasscodeScreen.class).setup().get();
        assertEquals(activity.findViewById(R.id.subTitle), activity.subTitle);
        activity.findViewById(R.id.button_01).performClick();
        assertEquals(1, activity.ones);
    }
}
