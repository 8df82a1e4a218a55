package com.zalnodor.balance.tarifer.model;

import com.google.gson.annotations.SerializedName;

/**
 * An order the analysis service accepted.
 */
public class TariferResult {

    // the address of the order's report, which the wait screen and the state check open
    @SerializedName("request_id")
    private String requestId;

    // the order number (digits)
    @SerializedName("status")
    private String status;

    // the operator the phone number belongs to
    @SerializedName("code")
    private String code;

    public String getRequestId() {
        return requestId;
    }

    public String getStatus() {
        return status;
    }

    public String getCode() {
        return code;
    }
}
