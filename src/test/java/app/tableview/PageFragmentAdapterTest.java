/*
 * Drives PageFragmentAdapter by hand inside a ViewPager, making the startUpdate, instantiateItem,
 * destroyItem and finishUpdate calls the pager would make. Each page is keyed by its item's path.
 * The test checks that fragments map to their keys and that a destroyed page's state is saved
 * under its own key only. It also checks that getItemPosition finds a fragment by its key after
 * the items shift.
 */
package app.tableview;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNotSame;
import static org.junit.Assert.assertTrue;

import android.app.Application;
import android.view.View;

import androidx.appcompat.app.AppCompatActivity;
import androidx.fragment.app.Fragment;
import androidx.viewpager.widget.PagerAdapter;
import androidx.viewpager.widget.ViewPager;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;

import app.gallery.PhotoPageItem;

/**
 * A plain Application keeps the app's own startup code out of this test.
 */
@RunWith(RobolectricTestRunner.class)
@Config(application = Application.class)
public class PageFragmentAdapterTest {

    @Test
    public void pagesKeepDistinctKeysThroughStateAndRemoval() {
        AppCompatActivity activity = Robolectric.buildActivity(AppCompatActivity.class).setup().get();
        ViewPager pager = new ViewPager(activity);
        // The pager needs an id, because fragment transactions add fragments to a container by its
        // id.
        pager.setId(View.generateViewId());
        activity.setContentView(pager);

        PageFragmentAdapter<PhotoPageItem> adapter = new PageFragmentAdapter<>(activity.getSupportFragmentManager());
        adapter.items.add(new PhotoPageItem("/shots/a.png"));
        adapter.items.add(new PhotoPageItem("/shots/b.png"));

        // instantiateItem calls sit between startUpdate and finishUpdate, which is where adapters
        // of this kind commit their pending fragment transaction.
        adapter.startUpdate(pager);
        Fragment a = (Fragment) adapter.instantiateItem(pager, 0);
        Fragment b = (Fragment) adapter.instantiateItem(pager, 1);
        adapter.finishUpdate(pager);

        assertNotSame(a, b);
        assertEquals("/shots/a.png", adapter.keyOf(a));
        assertEquals("/shots/b.png", adapter.keyOf(b));
        // The same position gives back the cached fragment.
        assertEquals(a, adapter.instantiateItem(pager, 0));

        // A destroyed page saves its state under its own key, not a shared one.
        adapter.startUpdate(pager);
        // Destroying position 0 leaves exactly one saved state, stored under a.png's path.
        adapter.destroyItem(pager, 0, a);
        adapter.finishUpdate(pager);
        assertTrue(adapter.savedStates.containsKey("/shots/a.png"));
        assertNotNull(adapter.savedStates.get("/shots/a.png"));
        assertEquals(1, adapter.savedStates.size());

        // After a page is removed, the other is found by its key at its new position.
        adapter.items.remove(0);
        // With a.png removed, a is no longer found, and b has moved from position 1 to position 0.
        assertEquals(PagerAdapter.POSITION_NONE, adapter.getItemPosition(a));
        assertEquals(0, adapter.getItemPosition(b));
    }
}
