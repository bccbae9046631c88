/*
 * Shows the shop's order tickets in a RecyclerView built in code, filled by one GET to the web API
 * whose base address comes from the settings. The activity owns the ticket list and gives that
 * same list object to the adapter, so each parsed ticket is appended here and then announced to
 * the adapter by its position. Network and parse failures are only logged, and any rows already
 * added stay.
 */
package com.example.hakunamatata.shoesticket.Activity;

import android.app.Activity;
import android.os.Bundle;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.util.Log;

import com.android.volley.Request;
import com.android.volley.Response;
import com.android.volley.VolleyError;
import com.android.volley.toolbox.StringRequest;
import com.android.volley.toolbox.Volley;
import com.example.hakunamatata.shoesticket.Adapter.OrderListAdapter;
import com.example.hakunamatata.shoesticket.Model.OrderData;
import com.example.hakunamatata.shoesticket.Preferences.SettingsPreference;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * Lists the shop's order tickets, loaded from the web API.
 */
public class MainActivity extends Activity {
    /* Shared preferences file, and its key for the employee type ("SalesPerson" or another) */
    public static final String KEY_DATA = "Data";
    public static final String KEY_EMPTYPE = "EmployeeType";

    private final String TAG = "MainActivity";

    /**
     * Shared with the adapter by reference, so items added here are what the adapter shows once it
     * is notified.
     */
    List<OrderData> orderDatas = new ArrayList<>();
    RecyclerView orderRecyclerView;
    OrderListAdapter orderListAdapter;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // The list is the whole content view, with no layout file, so the test helper finds it as
        // the first child of android.R.id.content.
        orderRecyclerView = new RecyclerView(this);
        orderRecyclerView.setLayoutManager(new LinearLayoutManager(this));
        orderListAdapter = new OrderListAdapter(this, orderDatas, orderRecyclerView);
        orderRecyclerView.setAdapter(orderListAdapter);
        setContentView(orderRecyclerView);

        // Runs after the adapter is attached, so the response always has an adapter to notify.
        loadTickets();
    }

    /* GET Web API: every ticket, each added to the list with its click flags */
    private void loadTickets() {
        StringRequest stringRequest = new StringRequest(Request.Method.GET, SettingsPreference.getIPAddress(this) + "/QuikKixAPP/api/Ticket/GetTickets/",
                new Response.Listener<String>() {
                    @Override
                    public void onResponse(String response) {
                        try {
                            // Expects an object holding a "Data" array; any other body throws, is
                            // caught below, and leaves the list empty.
                            JSONArray data = new JSONObject(response).getJSONArray("Data");
                            for (int i = 0; i < data.length(); i++) {
                                // Appends at the end: with 3 rows, the next ticket goes to
                                // position 3. If the JSON for ticket 4 of 5 lacks a key, the loop
                                // stops there and only 3 rows show.
                                int position = orderDatas.size();
                                orderDatas.add(position, new OrderData(data.getJSONObject(i)));
                                // Called with the new item's index before the insert notification,
                                // so both refer to the same row.
                                OrderListAdapter.initializeNewItemClick(position);
                                orderListAdapter.notifyItemInserted(position);
                            }
                        } catch (Exception e) {
                            Log.e(TAG, "onResponse: " + e.getMessage());
                        }
                    }
                }, new Response.ErrorListener() {
            @Override
            public void onErrorResponse(VolleyError error) {
                Log.d(TAG, "onErrorResponse: " + error.getMessage());
            }
        });
        // A new request queue is made for each load; Volley runs the listeners on the main thread.
        Volley.newRequestQueue(this).add(stringRequest);
    }
}
