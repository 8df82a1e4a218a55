/*
 * A Retrofit interface: registerViaSN POSTs the body to register/ plus the network name, and the
 * reply is read as a string.
 */
package com.zalnodor.balance;

import com.zalnodor.balance.model.SnRegisterRequestBody;

import retrofit2.Call;
import retrofit2.http.Body;
import retrofit2.http.POST;
import retrofit2.http.Path;

/**
 * The app's server API (Retrofit): registers the device with a social network's sign-in token.
 */
public interface BalanceByApi {

    @POST("register/{network}")
    Call<String> registerViaSN(@Path("network") String network, @Body SnRegisterRequestBody body);
}
