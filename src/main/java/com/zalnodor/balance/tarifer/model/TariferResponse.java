/*
 * Gson fills both fields by their JSON names. A response made with new has both null, which
 * callers read as a failed check.
 */
package com.zalnodor.balance.tarifer.model;

import com.google.gson.annotations.SerializedName;

/**
 * The analysis service's answer to a check: the order's state, or the reason of a refusal.
 */
public class TariferResponse {

    @SerializedName("state")
    private String state;

    @SerializedName("message")
    private String message;

    /**
     * Null when the service could not be asked.
     */
    public String getState() {
        return state;
    }

    public String getMessage() {
        return message;
    }
}
