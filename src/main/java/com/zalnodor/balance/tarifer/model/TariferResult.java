/*
 * The JSON keys differ from the field names: request_id fills reportUrl, status fills orderId and
 * code fills operator. The SerializedName annotations, not the field names, must match what the
 * service sends.
 */
package com.zalnodor.balance.tarifer.model;

import com.google.gson.annotations.SerializedName;

/**
 * An order the analysis service accepted.
 */
public class TariferResult {

    // the address of the order's report, which the wait screen and the state check open
    @SerializedName("request_id")
    private String reportUrl;

    // the order number (digits)
    @SerializedName("status")
    private String orderId;

    // the operator the phone number belongs to
    @SerializedName("code")
    private String operator;

    public String getReportUrl() {
        return reportUrl;
    }

    public String getOrderId() {
        return orderId;
    }

    public String getOperator() {
        return operator;
    }
}
