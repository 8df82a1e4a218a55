/*
 * An immutable Gson request body holding a token and a device string, serialized under the JSON
 * keys "token" and "device". With Gson's default settings, null fields are left out of the JSON.
 */
package com.zalnodor.balance.model;

import com.google.gson.annotations.SerializedName;

public class SnRegisterRequestBody {

    @SerializedName("token")
    private final String mToken;

    @SerializedName("device")
    private final String mDevice;

    public SnRegisterRequestBody(String token, String device) {
        mToken = token;
        mDevice = device;
    }

    public String getToken() {
        return mToken;
    }

    public String getDevice() {
        return mDevice;
    }
}
