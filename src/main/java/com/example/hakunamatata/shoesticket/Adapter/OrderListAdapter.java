/*
 * Shows order tickets in a RecyclerView and lets the user move a ticket to its next stage on the
 * server. The row layout depends on the employee type stored in shared preferences. Binding fills
 * each row from an OrderData, restores its expanded or collapsed state from a static flag list
 * indexed by position, and wires the expand button and the stage button. Pressing the stage button
 * posts the ticket ID and the button's label through one shared Volley queue, asking Yes/No first
 * when the label is "FINISH". A "Success" reply recolours the row, writes the new stage and
 * colours back into the OrderData, and sends a second notification request. The two static flag
 * lists are kept index-aligned with the order list, and orders whose status is "deactive" are
 * dropped from all three and from the view after a 5 s delay.
 */
package com.example.hakunamatata.shoesticket.Adapter;

import android.animation.Animator;
import android.animation.AnimatorListenerAdapter;
import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.graphics.Color;
import android.os.Handler;
import android.support.v7.widget.RecyclerView;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.android.volley.AuthFailureError;
import com.android.volley.Request;
import com.android.volley.RequestQueue;
import com.android.volley.Response;
import com.android.volley.VolleyError;
import com.android.volley.toolbox.StringRequest;
import com.android.volley.toolbox.Volley;
import com.example.hakunamatata.shoesticket.Activity.MainActivity;
import com.example.hakunamatata.shoesticket.Model.OrderData;
import com.example.hakunamatata.shoesticket.Preferences.SettingsPreference;
import com.example.hakunamatata.shoesticket.R;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.json.JSONObject;

public class OrderListAdapter extends RecyclerView.Adapter<RecyclerView.ViewHolder> {
    /**
     * Cannot be dismissed by the user; it is shown just before each stage POST and dismissed in
     * both the response and the error listener.
     */
    private ProgressDialog mProgress;
    private RequestQueue mRequestQueue;
    Context context;
    /**
     * The list object passed to the constructor is kept by reference; removeDeactivatedOrder
     * removes from it and a successful update changes its items in place.
     */
    List<OrderData> orderDatas;
    /**
     * Used only to reach the adapter for removal notifications after a delayed removal.
     */
    RecyclerView orderRecyclerView;
    /**
     * Static, so one list is shared by every adapter instance; entry i is true when row i is
     * expanded. The constructor only adds to it and never clears it.
     */
    static List<Boolean> mIsSlideClicked = new ArrayList<>();
    /**
     * Gets an entry added and removed at the same index as mIsSlideClicked, so both lists stay
     * aligned with orderDatas.
     */
    static List<Boolean> mUpdateTicketStageClicked = new ArrayList<>();

    private final String TAG = "OrderListAdapter";
    /**
     * Form field names for the POST bodies; TicketID is sent by both the stage update and the
     * notification request.
     */
    private final String POSTPARAM_TICKETID = "TicketID";
    private final String POSTPARAM_EMPLOYEEID = "EmployeeID";
    private final String POSTPARAM_TICKETSTAGE = "TicketStage";

    /**
     * View type codes returned by getItemViewType; onCreateViewHolder and onBindViewHolder both
     * branch on them.
     */
    private final int VIEW_SALES_PERSON = 0;
    private final int VIEW_STORE_MAN = 1;

    /**
     * Sets up the progress dialog, keeps the order list and RecyclerView, creates the shared
     * request queue and seeds the flag lists.
     */
    public OrderListAdapter(Context context, List<OrderData> orderDatas, RecyclerView orderRecyclerView) {
        mProgress = new ProgressDialog(context);
        mProgress.setCanceledOnTouchOutside(false);
        mProgress.setCancelable(false);
        mProgress.setMessage("Updating ticket stage...");

        this.orderDatas = orderDatas;
        this.context = context;
        this.orderRecyclerView = orderRecyclerView;
        // One queue, with its worker threads, carries every stage update and notification.
        mRequestQueue = Volley.newRequestQueue(context);
        // Must run after orderDatas is assigned, because it loops over the list's size.
        initClickedItems();
    }

    @Override
    public RecyclerView.ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        RecyclerView.ViewHolder viewHolder;

        /* StoreMan View */
        if (viewType == VIEW_STORE_MAN) {
            View view = LayoutInflater.from(parent.getContext()).inflate(R.layout.row_order, parent, false);
            viewHolder = new StoreManViewHolder(view);
        } else {  /* SalesPerson View */
            View view = LayoutInflater.from(parent.getContext()).inflate(R.layout.row_order_salesperson, parent, false);
            viewHolder = new SalesPersonViewHolder(view);
        }

        return viewHolder;
    }

    @Override
    public void onBindViewHolder(RecyclerView.ViewHolder holder, final int position) {

        /* Ordering Stuff for Store Man */
        if (holder.getItemViewType() == VIEW_STORE_MAN) {

            final StoreManViewHolder storeManViewHolder = (StoreManViewHolder) holder;
            final OrderData orderData = orderDatas.get(position);

            // Restores the saved state: slideDown shows the panel at once and fades it in, slideUp
            // fades it out and hides it only when the fade ends.
            if (mIsSlideClicked.get(position)) {
                slideDown(storeManViewHolder.btn_slide, storeManViewHolder.linearLayout_slide);
            } else {
                slideUp(storeManViewHolder.btn_slide, storeManViewHolder.linearLayout_slide);
            }

            /* Add text */
            storeManViewHolder.tv_ticketid.setText("#" + orderData.getTicketID());
            storeManViewHolder.tv_time.setText(orderData.getCreatedDate());

            storeManViewHolder.tv_sometext.setText(orderData.getRackLocation() + " | " + orderData.getStockCode());
            storeManViewHolder.tv_colorsize.setText(orderData.getColorCode() + " | " + orderData.getSize());
            storeManViewHolder.tv_custname.setText(orderData.getCustomerName());
            storeManViewHolder.tv_salesperson.setText(orderData.getEmployeeName());
            storeManViewHolder.tv_currentstock.setText(orderData.getCurrentStock());

            // Colours arrive as strings on the OrderData; Color.parseColor throws
            // IllegalArgumentException for a string it cannot parse.
            storeManViewHolder.relativeLayout_top.setBackgroundColor(Color.parseColor(orderData.getTicketBackgroundColor()));
            storeManViewHolder.linearLayout_slide.setBackgroundColor(Color.parseColor(orderData.getTicketGoneColor()));
            storeManViewHolder.btn_scan.setBackgroundColor(Color.parseColor(orderData.getTicketButtonColor()));
            storeManViewHolder.btn_scan.setText(orderData.getTicketNextStage());

            // For the store man, the stage button shows until the next stage is "FINISH". For
            // example, next stage "FINISH" hides it here but shows it in the sales person branch
            // below.
            if (orderData.getTicketNextStage().equals("FINISH")) {
                storeManViewHolder.btn_scan.setVisibility(View.GONE);
            } else {
                storeManViewHolder.btn_scan.setVisibility(View.VISIBLE);
            }

            // This check comes after the stage check, so a "deactive" order always ends with a
            // hidden button. Removal is scheduled again on every bind; the indexOf check in
            // removeDeactivatedOrder handles repeats.
            if (orderData.getOrderStatus().equals("deactive")) {
                storeManViewHolder.btn_scan.setVisibility(View.GONE);
                removeDeactivatedOrder(orderData);
            }

            /* Slide Up Down Button Click */
            slideUpDownButtonClick(position, storeManViewHolder.btn_slide, storeManViewHolder.linearLayout_slide);

            /* Update ticket scan button click */
            handleTicketStageButton(position, storeManViewHolder.btn_scan, storeManViewHolder.relativeLayout_top, storeManViewHolder.linearLayout_slide, storeManViewHolder.tv_ticketid);
        } else {
            /* Ordering Stuff for Sales Person */
            final SalesPersonViewHolder salesPersonViewHolder = (SalesPersonViewHolder) holder;
            if (mIsSlideClicked.get(position)) {
                slideDown(salesPersonViewHolder.btn_slide, salesPersonViewHolder.linearLayout_slide);
            } else {
                slideUp(salesPersonViewHolder.btn_slide, salesPersonViewHolder.linearLayout_slide);
            }

            final OrderData orderData = orderDatas.get(position);

            /* Add text */
            salesPersonViewHolder.tv_ticketid.setText("#" + orderData.getTicketID());
            salesPersonViewHolder.tv_time.setText(orderData.getCreatedDate());

            salesPersonViewHolder.tv_sometext.setText(orderData.getRackLocation() + " | " + orderData.getStockCode());
            salesPersonViewHolder.tv_colorsize.setText(orderData.getColorCode() + " | " + orderData.getSize());
            salesPersonViewHolder.tv_custname.setText(orderData.getCustomerName());
            salesPersonViewHolder.tv_salesperson.setText(orderData.getEmployeeName());
            salesPersonViewHolder.tv_currentstock.setText(orderData.getCurrentStock());

            salesPersonViewHolder.relativeLayout_top.setBackgroundColor(Color.parseColor(orderData.getTicketBackgroundColor()));
            salesPersonViewHolder.linearLayout_slide.setBackgroundColor(Color.parseColor(orderData.getTicketGoneColor()));
            salesPersonViewHolder.btn_scan.setBackgroundColor(Color.parseColor(orderData.getTicketButtonColor()));
            salesPersonViewHolder.btn_scan.setText(orderData.getTicketNextStage());

            // The reverse of the store man rule: the sales person sees the button only when the
            // next stage is "FINISH".
            if (orderData.getTicketNextStage().equals("FINISH")) {
                salesPersonViewHolder.btn_scan.setVisibility(View.VISIBLE);
            } else {
                salesPersonViewHolder.btn_scan.setVisibility(View.GONE);
            }

            if (orderData.getOrderStatus().equals("deactive")) {
                salesPersonViewHolder.btn_scan.setVisibility(View.GONE);
                removeDeactivatedOrder(orderData);
            }

            /* Slide Up Down Button Click */
            slideUpDownButtonClick(position, salesPersonViewHolder.btn_slide, salesPersonViewHolder.linearLayout_slide);

            /* Update ticket scan button click */
            handleTicketStageButton(position, salesPersonViewHolder.btn_scan, salesPersonViewHolder.relativeLayout_top, salesPersonViewHolder.linearLayout_slide, salesPersonViewHolder.tv_ticketid);
        }
    }

    @Override
    public int getItemViewType(int position) {
        String jobType = context.getSharedPreferences(MainActivity.KEY_DATA, Context.MODE_PRIVATE)
                .getString(MainActivity.KEY_EMPTYPE, "");

        if (!jobType.equals("SalesPerson")) {
            return VIEW_STORE_MAN;
        } else {
            return VIEW_SALES_PERSON;
        }
    }

    @Override
    public int getItemCount() {
        return orderDatas.size();
    }

    // StoreMan View Holder
    public class StoreManViewHolder extends RecyclerView.ViewHolder {
        TextView tv_ticketid, tv_time, tv_sometext, tv_colorsize, tv_custname, tv_salesperson, tv_currentstock;
        RelativeLayout relativeLayout_top;
        LinearLayout linearLayout_slide;
        Button btn_slide, btn_scan;

        public StoreManViewHolder(View itemView) {
            super(itemView);

            tv_ticketid = itemView.findViewById(R.id.tv_ticketid);
            tv_time = itemView.findViewById(R.id.tv_time);
            tv_sometext = itemView.findViewById(R.id.tv_sometext);
            tv_colorsize = itemView.findViewById(R.id.tv_colorsize);
            tv_custname = itemView.findViewById(R.id.tv_custname);
            tv_salesperson = itemView.findViewById(R.id.tv_salesperson);
            tv_currentstock = itemView.findViewById(R.id.tv_currentstock);

            relativeLayout_top = itemView.findViewById(R.id.relativeLayout_top);
            linearLayout_slide = itemView.findViewById(R.id.linearLayout_slide);

            btn_slide = itemView.findViewById(R.id.btn_slide);
            btn_scan = itemView.findViewById(R.id.btn_scan);

        }
    }

    // SalesPerson View Holder
    public class SalesPersonViewHolder extends RecyclerView.ViewHolder {
        TextView tv_ticketid, tv_time, tv_sometext, tv_colorsize, tv_custname, tv_salesperson, tv_currentstock;
        RelativeLayout relativeLayout_top;
        LinearLayout linearLayout_slide;
        Button btn_slide, btn_scan;

        public SalesPersonViewHolder(View itemView) {
            super(itemView);
            tv_ticketid = itemView.findViewById(R.id.tv_ticketid);
            tv_time = itemView.findViewById(R.id.tv_time);
            tv_sometext = itemView.findViewById(R.id.tv_sometext);
            tv_colorsize = itemView.findViewById(R.id.tv_colorsize);
            tv_custname = itemView.findViewById(R.id.tv_custname);
            tv_salesperson = itemView.findViewById(R.id.tv_salesperson);
            tv_currentstock = itemView.findViewById(R.id.tv_currentstock);

            relativeLayout_top = itemView.findViewById(R.id.relativeLayout_top);
            linearLayout_slide = itemView.findViewById(R.id.linearLayout_slide);

            btn_slide = itemView.findViewById(R.id.btn_slide);
            btn_scan = itemView.findViewById(R.id.btn_scan);
        }
    }

    /**
     * The ticket ID and stage are read from the row's own views at click time, not from OrderData.
     * For example, "#1234" in tv_ticketid becomes "1234", because every '#' is removed.
     */
    private void handleTicketStageButton(final int position, final Button btn_scan, final RelativeLayout relativeLayout_top, final LinearLayout linearLayout_slide, final TextView tv_ticketid) {
        btn_scan.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                /* Gets the Ticket ID and its current stage*/
                final String ticketID = tv_ticketid.getText().toString().replace("#", "");
                // The button shows TicketNextStage, so the stage posted is the one the ticket is
                // moving to.
                final String ticketStage = btn_scan.getText().toString();

                Log.d(TAG, "onClick: Ticket ID            : " + ticketID);
                Log.d(TAG, "onClick: Current Ticket Stage : " + ticketStage);

                /* Show confirmation dialog before finishing the ticket */
                if (ticketStage.equals("FINISH")) {
                    AlertDialog.Builder builder = new AlertDialog.Builder(context);
                    builder.setTitle("Finish");
                    builder.setMessage("Did Customer Purchased the Product?");
                    builder.setPositiveButton("Yes", new DialogInterface.OnClickListener() {
                        @Override
                        public void onClick(DialogInterface dialog, int which) {
                            mProgress.show();
                            updateTicketStage(ticketID, ticketStage, position, btn_scan, relativeLayout_top, linearLayout_slide, tv_ticketid);
                        }
                    });
                    builder.setNegativeButton("No", null);
                    builder.show();
                } else { // Go to correct ticket stage
                    // The progress dialog is shown before the request is queued and is closed by
                    // whichever listener Volley calls.
                    mProgress.show();
                    updateTicketStage(ticketID, ticketStage, position, btn_scan, relativeLayout_top, linearLayout_slide, tv_ticketid);
                }
            }

            // Posts to the server address returned by SettingsPreference with the
            // UpdateTicketStage path appended; the row views passed in are the ones updated when
            // the reply arrives.
            private void updateTicketStage(final String ticketID, final String ticketStage, final int position, final Button btn_scan, final RelativeLayout relativeLayout_top, final LinearLayout linearLayout_slide, final TextView tv_ticketid) {
                /* POST Web API */
                StringRequest stringRequest = new StringRequest(Request.Method.POST, SettingsPreference.getIPAddress(context) + "/QuikKixAPP/api/Ticket/UpdateTicketStage/",
                        new Response.Listener<String>() {
                            @Override
                            public void onResponse(String response) {
                                // Dismissed before parsing, so the dialog closes even when the
                                // reply is malformed.
                                mProgress.dismiss();
                                Log.d(TAG, "onResponse: " + response);
                                // The reply must be JSON with "Message" and "Data". Any message
                                // other than "Success" leaves the row and its OrderData unchanged.
                                if (response != null) {
                                    try {
                                        JSONObject jsonObject = new JSONObject(response);
                                        if (jsonObject.getString("Message").equals("Success")) {
                                            JSONObject dataObj = jsonObject.getJSONObject("Data");

                                            /* Update button stage */
                                            btn_scan.setText(dataObj.getString("TicketNextStage"));

                                            /* Update ticket colors */
                                            relativeLayout_top.setBackgroundColor(Color.parseColor(dataObj.getString("TicketBackgroundColor")));
                                            linearLayout_slide.setBackgroundColor(Color.parseColor(dataObj.getString("TicketGoneColor")));
                                            btn_scan.setBackgroundColor(Color.parseColor(dataObj.getString("TicketButtonColor")));

                                            // Update source for item
                                            OrderData orderData = orderDatas.get(position);
                                            orderData.setTicketBackgroundColor(dataObj.getString("TicketBackgroundColor"));
                                            orderData.setTicketGoneColor(dataObj.getString("TicketGoneColor"));
                                            orderData.setTicketButtonColor(dataObj.getString("TicketButtonColor"));
                                            orderData.setTicketNextStage(dataObj.getString("TicketNextStage"));

                                            // Hides the button here whatever the role; a later
                                            // rebind applies the role rule from onBindViewHolder.
                                            if (dataObj.getString("TicketNextStage").equals("FINISH")) {
                                                btn_scan.setVisibility(View.GONE);
                                            }

                                            // A deactivated order gets the same delayed removal as
                                            // in onBindViewHolder.
                                            if (dataObj.getString("OrderStatus").equals("deactive")) {
                                                btn_scan.setVisibility(View.GONE);
                                                /* Will call remove function after 5s */
                                                removeDeactivatedOrder(orderData);
                                            }

                                            // Sent only after a successful update, to the
                                            // EmployeeID named in the reply rather than to the
                                            // current user.
                                            sendNotification(ticketID, dataObj.getString("EmployeeID"));
                                        }
                                    } catch (Exception e) {
                                        Log.e(TAG, "onResponse: " + e.getMessage());
                                    }
                                }
                            }
                        }, new Response.ErrorListener() {
                    @Override
                    public void onErrorResponse(VolleyError error) {
                        // On failure the row and its data stay as they were; only the log and the
                        // dialog change.
                        Log.d(TAG, "onErrorResponse: " + error.getMessage());
                        mProgress.dismiss();
                    }
                }) {
                    @Override
                    public String getBodyContentType() {
                        return "application/x-www-form-urlencoded; charset=UTF-8";
                    }

                    @Override
                    protected Map<String, String> getParams() throws AuthFailureError {
                        Map<String, String> params = new HashMap<String, String>();
                        params.put(POSTPARAM_TICKETID, ticketID);
                        params.put(POSTPARAM_TICKETSTAGE, ticketStage);
                        return params;
                    }
                };
                // Volley runs the request on its worker threads and delivers the listeners on the
                // main thread by default, which is why they can touch views.
                mRequestQueue.add(stringRequest);
            }
        });
    }

    /* A "deactive" order stays on screen for 5000 ms, then is removed from the data and the list */
    private void removeDeactivatedOrder(final OrderData orderData) {
        // The Handler binds to the calling thread's looper. Callers here are onBindViewHolder and
        // a Volley listener, both on the main thread, so run() touches the views there.
        new Handler().postDelayed(new Runnable() {
            public void run() {
                // The ticket is found again: an earlier removal may have shifted it, and a rebind
                // within the 5 s posts this again after it is gone.
                int position = orderDatas.indexOf(orderData);
                if (position < 0) {
                    return;
                }
                // Removing the same index from all three lists keeps them aligned for later binds
                // and clicks.
                orderDatas.remove(position);
                mIsSlideClicked.remove(position);
                mUpdateTicketStageClicked.remove(position);
                // notifyItemRemoved animates the removal. notifyItemRangeChanged then rebinds the
                // rows from that position on, so their listeners capture their new positions.
                orderRecyclerView.getAdapter().notifyItemRemoved(position);
                orderRecyclerView.getAdapter().notifyItemRangeChanged(position, orderDatas.size());
                Toast.makeText(context, "Ticket ID " + orderData.getTicketID() + " is Finished", Toast.LENGTH_SHORT).show();
            }
        }, 5000);
    }

    /* Notification sending API (updating ticket stage) */
    void sendNotification(final String ticketID, final String employeeID) {
        Log.d(TAG, "sendNotification: EmployeeID : " + employeeID);
        Log.d(TAG, "sendNotification: TicketID   : " + ticketID);

        StringRequest stringRequest = new StringRequest(Request.Method.POST, SettingsPreference.getIPAddress(context) + "/QuikKixAPP/api/Notification/TicketStageUpdateNotification/",
                new Response.Listener<String>() {
                    @Override
                    public void onResponse(String response) {
                        Log.d(TAG, "onResponse: Push Notification : " + response);
                    }
                }, new Response.ErrorListener() {
            @Override
            public void onErrorResponse(VolleyError error) {
                Log.d(TAG, "onErrorResponse: " + error.getMessage()  );
            }
        }) {
            @Override
            public String getBodyContentType() {
                return "application/x-www-form-urlencoded; charset=UTF-8";
            }

            @Override
            protected Map<String, String> getParams() throws AuthFailureError {

                Map<String, String> params = new HashMap<String, String>();
                params.put(POSTPARAM_EMPLOYEEID, employeeID);
                params.put(POSTPARAM_TICKETID, ticketID);
                return params;
            }
        };
        mRequestQueue.add(stringRequest);
    }

    /* Slide up or down button click */
    private void slideUpDownButtonClick(final int position, final Button btn_slide, final LinearLayout linearLayout_slide) {
        // Toggling the flag lets a rebind restore the same state. The direction, however, is
        // chosen from the panel's current visibility, not from the flag.
        btn_slide.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                mIsSlideClicked.set(position, !mIsSlideClicked.get(position));

                if (linearLayout_slide.getVisibility() == View.GONE) {
                    slideDown(btn_slide, linearLayout_slide);
                } else {
                    slideUp(btn_slide, linearLayout_slide);
                }
            }
        });
    }

    /* Expandable card view: fade the slide layout out and hide it */
    private void slideUp(final Button btn_slide, final LinearLayout linearLayout_slide) {
        btn_slide.setBackground(context.getResources().getDrawable(R.drawable.icon_down));
        linearLayout_slide.animate().alpha(0.0f).
                setListener(new AnimatorListenerAdapter() {
                    @Override
                    public void onAnimationEnd(Animator animation) {
                        super.onAnimationEnd(animation);
                        linearLayout_slide.setVisibility(View.GONE);

                    }
                });
    }

    /**
     * Alpha is reset to 0 before fading in. setListener(null) clears the end listener that slideUp
     * left on the view's shared animator; without this, the fade-in would end by hiding the panel
     * again.
     */
    private void slideDown(Button btn_slide, final LinearLayout linearLayout_slide) {
        btn_slide.setBackground(context.getResources().getDrawable(R.drawable.icon_up));
        linearLayout_slide.setVisibility(View.VISIBLE);
        linearLayout_slide.setAlpha(0.0f);
        linearLayout_slide.animate().alpha(1.0f).setListener(null);
    }


    /**
     * Adds one false per order to each list. add(i, false) inserts at index i, shifting any
     * entries already there.
     */
    private void initClickedItems() {
        for (int i = 0; i < orderDatas.size(); i++) {
            mIsSlideClicked.add(i, false);
        }

        for (int i = 0; i < orderDatas.size(); i++) {
            mUpdateTicketStageClicked.add(i, false);
        }
    }

    /* Add new item in mIsSlideClicked and mUpdateTicketStageClicked list*/
    public static void initializeNewItemClick(int position) {
        // For clicking
        mIsSlideClicked.add(position, false);
        mUpdateTicketStageClicked.add(position, false);
    }
}
