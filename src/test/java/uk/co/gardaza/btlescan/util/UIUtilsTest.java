/*
 * Checks that UIUtils.setListViewHeightBasedOnChildren gives a RecyclerView a fixed height, worked
 * out from its rows, before the list has ever been laid out.
 */
package uk.co.gardaza.btlescan.util;

import static org.junit.Assert.assertEquals;

import android.content.Context;
import android.support.v7.widget.RecyclerView;
import android.view.View;
import android.view.ViewGroup;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class UIUtilsTest {
    @Test
    public void aRecyclerViewTakesTheHeightOfAllItsRowsBeforeAnyIsLaidOut() {
        Context context = RuntimeEnvironment.getApplication();
        RecyclerView list = new RecyclerView(context);
        // The list starts as WRAP_CONTENT, so the asserted number can only come from the call
        // under test.
        list.setLayoutParams(new ViewGroup.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT));
        list.setAdapter(new RecyclerView.Adapter<RecyclerView.ViewHolder>() {
            @Override
            public RecyclerView.ViewHolder onCreateViewHolder(ViewGroup parent, int type) {
                View row = new View(context);
                // The only height a row sets is this minimum of 40.
                row.setMinimumHeight(40);
                // ViewHolder is abstract, hence the empty subclass.
                return new RecyclerView.ViewHolder(row) {};
            }

            @Override
            public void onBindViewHolder(RecyclerView.ViewHolder holder, int position) {
            }

            @Override
            public int getItemCount() {
                return 3;
            }
        });
        UIUtils.setListViewHeightBasedOnChildren(list);
        // The expected 124 is the three rows' 120 plus 2 * 2.
        assertEquals(3 * 40 + 2 * 2, list.getLayoutParams().height);
    }
}
