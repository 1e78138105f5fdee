/*
 * Checks the banner slot of AdController: once ads are shown, the slot's ViewStub inflates to a
 * layout whose first child is the controller's own AdView, and hiding the slot makes it report
 * itself as not inflated and visible.
 */
package app.ads;

import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;

import android.app.Activity;
import android.app.Application;
import android.view.ViewStub;
import android.widget.FrameLayout;

import com.draroza.screenshottouch.R;
import com.google.android.gms.ads.AdView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;

@RunWith(RobolectricTestRunner.class)
@Config(application = Application.class)
public class AdControllerTest {

    @Test
    public void bannerSlotIsInflatedWithAnAdViewAndHides() {
        Activity activity = Robolectric.buildActivity(Activity.class).setup().get();
        FrameLayout root = new FrameLayout(activity);
        // The stub is built by hand with the ad layout and the ad_layout_stub id, then placed in
        // the content view.
        ViewStub stub = new ViewStub(activity, R.layout.ad_layout);
        stub.setId(R.id.ad_layout_stub);
        root.addView(stub);
        // The content view is set before the controller is built, so the stub is already in the
        // activity's views.
        activity.setContentView(root);

        AdController controller = new AdController(activity, true);
        controller.showAds(true);

        // No network here: the ad fails to load, the slot still holds the view.
        FrameLayout slot = (FrameLayout) controller.adSlot.inflate();
        assertTrue(controller.adSlot.isInflatedAndVisible());
        assertTrue(slot.getChildAt(0) instanceof AdView);
        // This is the same object the controller keeps in adView, not a second AdView.
        assertSame(controller.adView, slot.getChildAt(0));

        // What MainActivity does when the purchase completes.
        controller.adSlot.setVisible(false);
        assertFalse(controller.adSlot.isInflatedAndVisible());
    }
}
