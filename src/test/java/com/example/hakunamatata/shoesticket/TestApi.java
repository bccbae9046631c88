package com.example.hakunamatata.shoesticket;

import static android.content.Context.MODE_PRIVATE;
import static java.nio.charset.StandardCharsets.UTF_8;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.os.Looper;
import android.preference.PreferenceManager;
import android.support.v7.widget.RecyclerView;
import android.view.View;
import android.widget.TextView;

import com.example.hakunamatata.shoesticket.Activity.MainActivity;
import com.example.hakunamatata.shoesticket.Preferences.SettingsPreference;
import com.sun.net.httpserver.HttpServer;

import java.io.IOException;
import java.net.InetSocketAddress;
import java.time.Duration;
import java.util.List;
import java.util.Map;
import java.util.TreeSet;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.function.BooleanSupplier;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;

/** The shop's API for one test, on 127.0.0.1: canned answers by endpoint, and the requests it got. */
public class TestApi implements AutoCloseable {
    /** Endpoint (last path segment) to {HTTP status, body}. */
    public final Map<String, String[]> answers = new ConcurrentHashMap<>();
    /** Each request as its endpoint and its form fields, sorted: "UpdateTicketStage TicketID=2 TicketStage=PICKED". */
    public final List<String> requests = new CopyOnWriteArrayList<>();
    /**
     * Owned by this instance and stopped in close.
     */
    private final HttpServer server;

    public TestApi() throws IOException {
        // Port 0 lets the system pick a free port; launch reads it back from getAddress.
        server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        // A single handler serves every path and answers every request.
        server.createContext("/", exchange -> {
            // For "/QuikKixAPP/api/Ticket/GetTickets/", split drops the trailing empty piece, so
            // the last segment is "GetTickets".
            String[] path = exchange.getRequestURI().getPath().split("/");
            String body = new String(exchange.getRequestBody().readAllBytes(), UTF_8);
            // Fields are split on "&" and kept in a TreeSet, which sorts them so the log is stable
            // whatever order they were sent in. The trim leaves just the endpoint for a request
            // without a body, such as the GET.
            requests.add((path[path.length - 1] + " " + String.join(" ", new TreeSet<>(List.of(body.split("&"))))).trim());
            // An endpoint with no answer gets 404 with body "{}".
            String[] answer = answers.getOrDefault(path[path.length - 1], new String[]{"404", "{}"});
            byte[] bytes = answer[1].getBytes(UTF_8);
            // The byte count, not the character count, is sent as the length.
            exchange.sendResponseHeaders(Integer.parseInt(answer[0]), bytes.length);
            exchange.getResponseBody().write(bytes);
            exchange.close();
        });
        // Requests are handled on the server's own thread, not the main looper.
        server.start();
    }

    /** Starts MainActivity against this server's tickets and waits for their rows. */
    public MainActivity launch(String employeeType, String... tickets) {
        // Wraps the tickets in the Success envelope that MainActivity reads from "Data".
        answers.put("GetTickets", new String[]{"200", "{\"Message\":\"Success\",\"Data\":[" + String.join(",", tickets) + "]}"});
        MainActivity activity = start("http://127.0.0.1:" + server.getAddress().getPort(), employeeType);
        // Returns once one row per ticket is shown, or after the idleUntil limit if they never
        // appear.
        idleUntil(() -> list(activity).getChildCount() == tickets.length);
        return activity;
    }

    /** Saves the app's two settings, the API address and the employee type (null for none), then starts MainActivity. */
    public static MainActivity start(String apiAddress, String employeeType) {
        Context app = RuntimeEnvironment.getApplication();
        // commit writes synchronously, so both settings are saved before the activity starts.
        PreferenceManager.getDefaultSharedPreferences(app).edit().putString(SettingsPreference.KEY_IPADDRESS, apiAddress).commit();
        // putString with null is the same as removing the key, so a null type leaves no saved
        // type.
        app.getSharedPreferences(MainActivity.KEY_DATA, MODE_PRIVATE).edit().putString(MainActivity.KEY_EMPTYPE, employeeType).commit();
        // setup takes the activity through create, start and resume, so onCreate has already sent
        // the GET.
        return Robolectric.buildActivity(MainActivity.class).setup().get();
    }

    public static String ticket(String id, String nextStage, String orderStatus) {
        // Every field comes from the id: ticket("2", "PICKED", "active") has Size "42",
        // CurrentStock "20" and CustomerName "Customer 2", with the three colors fixed.
        return "{\"TicketID\":\"" + id + "\",\"CreatedDate\":\"2026-12-0" + id + " 10:00\",\"RackLocation\":\"R" + id
                + "\",\"StockCode\":\"S" + id + "\",\"ColorCode\":\"Black\",\"Size\":\"4" + id + "\",\"CustomerName\":\"Customer " + id
                + "\",\"EmployeeName\":\"Seller " + id + "\",\"CurrentStock\":\"" + id + "0\",\"TicketBackgroundColor\":\"#EEEEEE\""
                + ",\"TicketGoneColor\":\"#DDDDDD\",\"TicketButtonColor\":\"#CCCCCC\",\"TicketNextStage\":\"" + nextStage
                + "\",\"OrderStatus\":\"" + orderStatus + "\"}";
    }

    /** A Success answer of UpdateTicketStage. */
    public static String[] updated(String nextStage, String orderStatus, String employeeID) {
        // Its three colors differ from those in ticket, so the tests can tell an updated row from
        // an unchanged one.
        return new String[]{"200", "{\"Message\":\"Success\",\"Data\":{\"TicketNextStage\":\"" + nextStage
                + "\",\"TicketBackgroundColor\":\"#C8E6C9\",\"TicketGoneColor\":\"#A5D6A7\",\"TicketButtonColor\":\"#81C784\""
                + ",\"OrderStatus\":\"" + orderStatus + "\",\"EmployeeID\":\"" + employeeID + "\"}}"};
    }

    public static RecyclerView list(MainActivity activity) {
        // MainActivity sets the RecyclerView itself as its content, so it is the content frame's
        // first child.
        return (RecyclerView) activity.<android.view.ViewGroup>findViewById(android.R.id.content).getChildAt(0);
    }

    public static View row(MainActivity activity, int position) {
        // Only rows currently laid out have a view holder; any other position makes this throw.
        return list(activity).findViewHolderForAdapterPosition(position).itemView;
    }

    public static String text(View row, int id) {
        return ((TextView) row.findViewById(id)).getText().toString();
    }

    /** Runs the main looper, 10 ms of its clock a step, until done or about 5 s of real time. */
    public static void idleUntil(BooleanSupplier done) {
        // Each step moves the looper clock 10 ms and sleeps 20 ms of real time so the server and
        // Volley threads can run; 250 steps give about 2.5 s of looper time and at least 5 s of
        // real time.
        for (int i = 0; i < 250 && !done.getAsBoolean(); i++) {
            idleFor(10);
            try {
                Thread.sleep(20);
            } catch (InterruptedException e) {
                // An interrupted sleep fails the test instead of ending the wait silently.
                throw new AssertionError(e);
            }
        }
    }

    public static void idleFor(long millis) {
        // Runs every main looper task that falls due within the given time, moving the paused
        // clock forward.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(millis));
    }

    @Override
    public void close() {
        // A delay of 0 stops the server at once without waiting for open exchanges.
        server.stop(0);
    }
}
