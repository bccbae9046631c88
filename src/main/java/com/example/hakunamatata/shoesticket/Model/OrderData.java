/*
 * Holds one ticket parsed from a JSON object of the web API, keeping all fourteen values as
 * strings. The four values that a stage update can change, the three colors and the next stage,
 * have setters; the identity, customer, stock and status values are fixed once parsed.
 */
package com.example.hakunamatata.shoesticket.Model;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * One order ticket as the shop's web API sends it. Every field is a string, keyed in the JSON by
 * the name of its getter.
 */
public class OrderData {
    private String ticketID, createdDate, rackLocation, stockCode, colorCode, size, customerName,
            employeeName, currentStock, ticketBackgroundColor, ticketGoneColor, ticketButtonColor,
            ticketNextStage, orderStatus;

    /**
     * getString throws JSONException when a key is missing, so an object lacking any of the
     * fourteen keys yields no OrderData at all.
     */
    public OrderData(JSONObject jsonObject) throws JSONException {
        ticketID = jsonObject.getString("TicketID");
        createdDate = jsonObject.getString("CreatedDate");
        rackLocation = jsonObject.getString("RackLocation");
        stockCode = jsonObject.getString("StockCode");
        colorCode = jsonObject.getString("ColorCode");
        size = jsonObject.getString("Size");
        customerName = jsonObject.getString("CustomerName");
        employeeName = jsonObject.getString("EmployeeName");
        currentStock = jsonObject.getString("CurrentStock");
        // The three colors are kept as text and converted only where they are displayed.
        ticketBackgroundColor = jsonObject.getString("TicketBackgroundColor");
        ticketGoneColor = jsonObject.getString("TicketGoneColor");
        ticketButtonColor = jsonObject.getString("TicketButtonColor");
        ticketNextStage = jsonObject.getString("TicketNextStage");
        orderStatus = jsonObject.getString("OrderStatus");
    }

    public String getTicketID() {
        return ticketID;
    }

    public String getCreatedDate() {
        return createdDate;
    }

    public String getRackLocation() {
        return rackLocation;
    }

    public String getStockCode() {
        return stockCode;
    }

    public String getColorCode() {
        return colorCode;
    }

    public String getSize() {
        return size;
    }

    public String getCustomerName() {
        return customerName;
    }

    public String getEmployeeName() {
        return employeeName;
    }

    public String getCurrentStock() {
        return currentStock;
    }

    public String getTicketBackgroundColor() {
        return ticketBackgroundColor;
    }

    /**
     * Setters exist only for the background, gone and button colors and the next stage, so these
     * four are the only values that change after parsing.
     */
    public void setTicketBackgroundColor(String ticketBackgroundColor) {
        this.ticketBackgroundColor = ticketBackgroundColor;
    }

    public String getTicketGoneColor() {
        return ticketGoneColor;
    }

    public void setTicketGoneColor(String ticketGoneColor) {
        this.ticketGoneColor = ticketGoneColor;
    }

    public String getTicketButtonColor() {
        return ticketButtonColor;
    }

    public void setTicketButtonColor(String ticketButtonColor) {
        this.ticketButtonColor = ticketButtonColor;
    }

    public String getTicketNextStage() {
        return ticketNextStage;
    }

    /**
     * The next stage is also the label of the row's stage button, as the tests check.
     */
    public void setTicketNextStage(String ticketNextStage) {
        this.ticketNextStage = ticketNextStage;
    }

    /**
     * Has no setter, so a ticket keeps the status it was parsed with.
     */
    public String getOrderStatus() {
        return orderStatus;
    }
}
