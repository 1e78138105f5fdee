/*
 * Tests ItemAdapter's footer holder under Robolectric: a click on its retry view leaves the retry
 * line showing and the loading line hidden.
 */
package app.adapter;

import static org.junit.Assert.assertEquals;

import android.view.View;

import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.draroza.screenshottouch.R;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class ItemAdapterTest {

    @Test
    public void theFootersRetryShowsTheRetryLine() {
        RecyclerView list = new RecyclerView(RuntimeEnvironment.getApplication());
        list.setLayoutManager(new LinearLayoutManager(list.getContext()));
        // The layout id is passed as the view type, and the cast fails if that type does not yield
        // a FooterViewHolder; the adapter is built with null.
        ItemAdapter.FooterViewHolder footer = (ItemAdapter.FooterViewHolder) new ItemAdapter(null)
                .onCreateViewHolder(list, R.layout.read_more_view);

        footer.itemView.findViewById(R.id.retry).performClick();

        assertEquals(View.GONE, footer.loadingLayout.getVisibility());
        assertEquals(View.VISIBLE, footer.retryLayout.getVisibility());
    }
}
