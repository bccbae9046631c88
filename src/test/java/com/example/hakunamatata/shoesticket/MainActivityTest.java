/*
 * Checks what MainActivity shows for the tickets a local fake API returns. One test reads every
 * text and button label back from the rows. The other runs one case per employee type, where a
 * missing type counts as StoreMan, and checks which view holder the list uses, when the stage
 * button shows, and that a "deactive" ticket is removed about five seconds later.
 */
package com.example.hakunamatata.shoesticket;

import static com.example.hakunamatata.shoesticket.TestApi.row;
import static com.example.hakunamatata.shoesticket.TestApi.text;
import static com.example.hakunamatata.shoesticket.TestApi.ticket;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.view.View;

import com.example.hakunamatata.shoesticket.Activity.MainActivity;
import com.example.hakunamatata.shoesticket.Adapter.OrderListAdapter;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class MainActivityTest {
    /**
     * JUnit builds a new instance for each test method, so each test gets its own server and
     * request log.
     */
    private final TestApi api = new TestApi();

    /**
     * Declared only because the TestApi constructor can throw IOException while opening its
     * socket.
     */
    public MainActivityTest() throws Exception {
    }

    /**
     * Closes the server even when a test fails, so its port is released.
     */
    @After
    public void stopApi() {
        api.close();
    }

    @Test
    public void listsTheTicketsThatTheApiAnswers() {
        MainActivity activity = api.launch("StoreMan", ticket("1", "PICKED", "active"), ticket("2", "PACKED", "active"), ticket("3", "SHIPPED", "active"));

        assertEquals(3, TestApi.list(activity).getAdapter().getItemCount());
        String[] stages = {"PICKED", "PACKED", "SHIPPED"};
        for (int i = 0; i < 3; i++) {
            View row = row(activity, i);
            String id = String.valueOf(i + 1);
            assertEquals("#" + id, text(row, R.id.tv_ticketid));
            assertEquals("2026-12-0" + id + " 10:00", text(row, R.id.tv_time));
            // Fields come from the ticket id: ticket "2" gives "R2 | S2" here, "Black | 42" for
            // color and size, and "20" for stock.
            assertEquals("R" + id + " | S" + id, text(row, R.id.tv_sometext));
            assertEquals("Black | 4" + id, text(row, R.id.tv_colorsize));
            assertEquals("Customer " + id, text(row, R.id.tv_custname));
            assertEquals("Seller " + id, text(row, R.id.tv_salesperson));
            assertEquals(id + "0", text(row, R.id.tv_currentstock));
            // The button label is the ticket's next stage.
            assertEquals(stages[i], text(row, R.id.btn_scan));
        }
    }

    @Test
    public void employeeTypePicksTheLayoutAndWhenTheStageButtonShows() {
        // {employee type, expected holder, button at PICKED, button at FINISH}; null is no saved type.
        // A finished ("deactive") ticket hides its button and leaves 5 s later in either layout.
        Object[][] cases = {
                {"StoreMan", OrderListAdapter.StoreManViewHolder.class, View.VISIBLE, View.GONE},
                {null, OrderListAdapter.StoreManViewHolder.class, View.VISIBLE, View.GONE},
                {"SalesPerson", OrderListAdapter.SalesPersonViewHolder.class, View.GONE, View.VISIBLE},
        };
        // Each case launches a fresh activity against the same server; launch replaces the
        // GetTickets answer every time.
        for (Object[] c : cases) {
            MainActivity activity = api.launch((String) c[0], ticket("1", "PICKED", "active"), ticket("2", "FINISH", "active"),
                    ticket("3", "FINISH", "deactive"));
            // The employee type alone decides the view holder class, checked on the first row.
            assertTrue(((Class<?>) c[1]).isInstance(TestApi.list(activity).findViewHolderForAdapterPosition(0)));
            assertEquals(c[2], row(activity, 0).findViewById(R.id.btn_scan).getVisibility());
            assertEquals(c[3], row(activity, 1).findViewById(R.id.btn_scan).getVisibility());
            assertEquals(View.GONE, row(activity, 2).findViewById(R.id.btn_scan).getVisibility());
            // Moves the main looper's clock past the five second delay, after which only the
            // deactive ticket at position 2 is gone.
            TestApi.idleFor(5100);
            assertEquals(2, TestApi.list(activity).getAdapter().getItemCount());
        }
    }
}
