/*
 * Drives the ticket list's row behaviour through a local fake API: the slide-out details panel,
 * tapping the stage button as StoreMan or SalesPerson, the update and notification requests that
 * follow, and the removal of deactivated tickets. Each test sets canned answers in api.answers
 * before acting, taps views directly, advances the paused main looper with idleFor or idleUntil,
 * and then reads views, shown dialogs, toasts and api.requests. Rebinding with notifyItemChanged
 * is used throughout to prove that state lives in the data and not only in the views.
 */
package com.example.hakunamatata.shoesticket;

import static com.example.hakunamatata.shoesticket.TestApi.idleFor;
import static com.example.hakunamatata.shoesticket.TestApi.idleUntil;
import static com.example.hakunamatata.shoesticket.TestApi.row;
import static com.example.hakunamatata.shoesticket.TestApi.text;
import static com.example.hakunamatata.shoesticket.TestApi.ticket;
import static com.example.hakunamatata.shoesticket.TestApi.updated;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.app.Dialog;
import android.app.ProgressDialog;
import android.content.DialogInterface;
import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.os.SystemClock;
import android.support.v7.widget.RecyclerView;
import android.view.View;

import com.android.volley.NetworkDispatcher;
import com.example.hakunamatata.shoesticket.Activity.MainActivity;

import java.util.List;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

@RunWith(RobolectricTestRunner.class)
public class OrderListAdapterTest {
    /**
     * One server per test instance, closed after each test.
     */
    private final TestApi api = new TestApi();

    public OrderListAdapterTest() throws Exception {
    }

    @After
    public void stopApi() {
        api.close();
    }

    /**
     * Row backgrounds set from color strings are ColorDrawables, so the cast recovers the exact
     * ARGB value.
     */
    private static int color(View row, int id) {
        return ((ColorDrawable) row.findViewById(id).getBackground()).getColor();
    }

    /**
     * Robolectric records which drawable resource a background came from, which tells the up arrow
     * from the down arrow.
     */
    private static int icon(View row) {
        return shadowOf(row.findViewById(R.id.btn_slide).getBackground()).getCreatedFromResId();
    }

    /**
     * Picks the first ProgressDialog among every dialog shown so far; returns null if there is
     * none.
     */
    private static ProgressDialog progressDialog() {
        for (Dialog dialog : ShadowDialog.getShownDialogs()) {
            if (dialog instanceof ProgressDialog) {
                return (ProgressDialog) dialog;
            }
        }
        return null;
    }

    /**
     * Counts live Volley dispatcher threads across the JVM; each request queue starts its own.
     */
    private static long networkThreads() {
        return Thread.getAllStackTraces().keySet().stream().filter(t -> t instanceof NetworkDispatcher).count();
    }

    private void tapStage(MainActivity activity, int position) {
        row(activity, position).findViewById(R.id.btn_scan).performClick();
    }

    /**
     * Opens and closes the details panel, rebinding after each step to check that the choice
     * survives.
     */
    @Test
    public void slideButtonShowsAndHidesTheDetailsAndARebindKeepsTheChoice() {
        MainActivity activity = api.launch("StoreMan", ticket("1", "PICKED", "active"));
        RecyclerView list = TestApi.list(activity);
        // One second of looper time lets any show or hide animation finish before views are read.
        idleFor(1000);
        View details = row(activity, 0).findViewById(R.id.linearLayout_slide);
        assertEquals(View.GONE, details.getVisibility());
        assertEquals(R.drawable.icon_down, icon(row(activity, 0)));

        row(activity, 0).findViewById(R.id.btn_slide).performClick();
        idleFor(1000);
        assertEquals(View.VISIBLE, details.getVisibility());
        assertEquals(1f, details.getAlpha(), 0f);
        // A rebind must restore the open panel and the up icon, so this choice is kept per ticket.
        list.getAdapter().notifyItemChanged(0);
        idleFor(1000);
        assertEquals(View.VISIBLE, row(activity, 0).findViewById(R.id.linearLayout_slide).getVisibility());
        assertEquals(R.drawable.icon_up, icon(row(activity, 0)));

        row(activity, 0).findViewById(R.id.btn_slide).performClick();
        idleFor(1000);
        list.getAdapter().notifyItemChanged(0);
        idleFor(1000);
        assertEquals(View.GONE, row(activity, 0).findViewById(R.id.linearLayout_slide).getVisibility());
        assertEquals(R.drawable.icon_down, icon(row(activity, 0)));
    }

    /**
     * StoreMan taps the second row; the fake API moves it to FINISH and names E9 to be notified.
     */
    @Test
    public void storeManMovesATicketOnAndTheEmployeeTheApiNamesIsNotified() {
        api.answers.put("UpdateTicketStage", updated("FINISH", "active", "E9"));
        api.answers.put("TicketStageUpdateNotification", new String[]{"200", "{\"Message\":\"Success\"}"});
        MainActivity activity = api.launch("StoreMan", ticket("1", "PACKED", "active"), ticket("2", "PICKED", "active"));
        // Baseline taken after launch so only threads started by the tap would change the count.
        long threads = networkThreads();

        tapStage(activity, 1);
        idleUntil(() -> api.requests.contains("TicketStageUpdateNotification EmployeeID=E9 TicketID=2"));
        // The tap and its notification leave the number of dispatcher threads unchanged.
        assertEquals(threads, networkThreads());

        // The update sends the stage shown on the button, PICKED, and not the new stage.
        assertTrue(api.requests.contains("UpdateTicketStage TicketID=2 TicketStage=PICKED"));
        assertTrue(api.requests.contains("TicketStageUpdateNotification EmployeeID=E9 TicketID=2"));
        // Rebinding both rows shows that the new stage and colors were stored in the data and that
        // the first row was left alone.
        TestApi.list(activity).getAdapter().notifyItemRangeChanged(0, 2);
        idleFor(100);
        View row = row(activity, 1);
        assertEquals("FINISH", text(row, R.id.btn_scan));
        assertEquals(View.GONE, row.findViewById(R.id.btn_scan).getVisibility());
        // These are the three colors from the update answer, replacing the ticket's grey defaults.
        assertEquals(Color.parseColor("#C8E6C9"), color(row, R.id.relativeLayout_top));
        assertEquals(Color.parseColor("#A5D6A7"), color(row, R.id.linearLayout_slide));
        assertEquals(Color.parseColor("#81C784"), color(row, R.id.btn_scan));
        assertEquals("PACKED", text(row(activity, 0), R.id.btn_scan));
    }

    /**
     * For a SalesPerson, a FINISH ticket asks first; only Yes sends the update.
     */
    @Test
    public void salesPersonFinishesATicketOnlyAfterSayingYes() {
        api.answers.put("UpdateTicketStage", updated("FINISH", "deactive", "E1"));
        MainActivity activity = api.launch("SalesPerson", ticket("1", "FINISH", "active"));

        tapStage(activity, 0);
        AlertDialog confirm = ShadowAlertDialog.getLatestAlertDialog();
        assertEquals("Did Customer Purchased the Product?", shadowOf(confirm).getMessage().toString());
        // After No, the wait below runs its full length with no second request arriving, so the
        // log holds GetTickets alone.
        confirm.getButton(DialogInterface.BUTTON_NEGATIVE).performClick();
        idleUntil(() -> api.requests.size() > 1);
        assertEquals(List.of("GetTickets"), api.requests);

        tapStage(activity, 0);
        ShadowAlertDialog.getLatestAlertDialog().getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        idleUntil(() -> api.requests.size() > 1);
        assertEquals("UpdateTicketStage TicketID=1 TicketStage=FINISH", api.requests.get(1));
    }

    /**
     * Tickets 1 and 3 arrive deactive and ticket 4 becomes deactive after a tap; all three leave
     * five seconds later, and ticket 2 keeps its own state.
     */
    @Test
    public void deactivatedTicketsLeaveAfterFiveSecondsAndTheRestKeepTheirOwnTickets() {
        api.answers.put("UpdateTicketStage", updated("FINISH", "deactive", "E4"));
        // Taken before launch so the removal time is measured from when the list loaded.
        long start = SystemClock.uptimeMillis();
        MainActivity activity = api.launch("StoreMan", ticket("1", "FINISH", "deactive"), ticket("2", "PICKED", "active"),
                ticket("3", "FINISH", "deactive"), ticket("4", "PICKED", "active"));
        RecyclerView list = TestApi.list(activity);
        // Opens the details of ticket 1, which will leave, to check that the panel does not carry
        // over to the row that moves into its place.
        row(activity, 0).findViewById(R.id.btn_slide).performClick();
        tapStage(activity, 3);
        idleUntil(() -> api.requests.size() > 1);

        // Advances the looper to 4.9 s after the start, just before the five second removals.
        idleFor(start + 4900 - SystemClock.uptimeMillis());
        assertEquals(4, list.getAdapter().getItemCount());
        idleFor(2000);
        // Two seconds later ticket 4, tapped after launch, has left too, so only ticket 2 remains.
        assertEquals(1, list.getAdapter().getItemCount());
        assertEquals("#2", text(row(activity, 0), R.id.tv_ticketid));
        // Ticket 2 now sits at position 0 but keeps its own closed panel.
        assertEquals(View.GONE, row(activity, 0).findViewById(R.id.linearLayout_slide).getVisibility());
        for (String id : new String[]{"1", "3", "4"}) {
            assertTrue(ShadowToast.showedToast("Ticket ID " + id + " is Finished"));
        }

        // Tapping the surviving row shows that its updates still reach ticket 2 and not a ticket
        // that has left.
        api.answers.put("UpdateTicketStage", updated("PACKED", "active", "E2"));
        tapStage(activity, 0);
        idleUntil(() -> text(row(activity, 0), R.id.btn_scan).equals("PACKED"));
        assertTrue(api.requests.contains("UpdateTicketStage TicketID=2 TicketStage=PICKED"));
        list.getAdapter().notifyItemChanged(0);
        idleFor(100);
        assertEquals("PACKED", text(row(activity, 0), R.id.btn_scan));
    }

    /**
     * Three failures, each tapped in turn: a Message other than Success, a body that is not JSON,
     * and HTTP 500.
     */
    @Test
    public void aFailedUpdateLeavesTheRowAsItWasAndClosesTheProgressDialog() {
        MainActivity activity = api.launch("StoreMan", ticket("1", "PICKED", "active"));
        String[][] failures = {{"200", "{\"Message\":\"Ticket is not at that stage\"}"}, {"200", "not json"}, {"500", "{}"}};
        for (String[] failure : failures) {
            api.answers.put("UpdateTicketStage", failure);
            tapStage(activity, 0);
            // The progress dialog is checked while the request is still in flight.
            ProgressDialog progress = progressDialog();
            assertTrue(progress.isShowing());
            idleUntil(() -> !progress.isShowing());
            assertFalse(progress.isShowing());
        }
        // Exactly four requests are expected, so this waits its full length to let any extra one
        // arrive.
        idleUntil(() -> api.requests.size() > 4);
        // Checked both before and after a rebind, so neither the views nor the data took a failed
        // update.
        for (int rebound = 0; rebound < 2; rebound++) {
            View row = row(activity, 0);
            assertEquals("PICKED", text(row, R.id.btn_scan));
            assertEquals(View.VISIBLE, row.findViewById(R.id.btn_scan).getVisibility());
            assertEquals(Color.parseColor("#EEEEEE"), color(row, R.id.relativeLayout_top));
            assertEquals(Color.parseColor("#CCCCCC"), color(row, R.id.btn_scan));
            TestApi.list(activity).getAdapter().notifyItemChanged(0);
            idleFor(100);
        }
        assertEquals(4, api.requests.size());
        // No notification is sent after any failed update.
        assertFalse(api.requests.stream().anyMatch(r -> r.startsWith("TicketStageUpdateNotification")));
    }
}
