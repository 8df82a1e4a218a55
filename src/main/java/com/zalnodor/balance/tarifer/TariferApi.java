/*
 * Wraps a Retrofit client for the tariff analysis service behind static methods. Each method gets
 * the current instance, enqueues one call and reports the outcome through Callback, ResultCallback
 * or StateCallback. The instance is rebuilt whenever the tarifer_url setting differs from the URL
 * it was built with, so a changed setting takes effect on the next call. A refused request reports
 * the service's own message when its error body has one, and the general error text otherwise. The
 * state check never reports an error; a failure reaches it as a response with no state.
 */
package com.zalnodor.balance.tarifer;

import android.content.Context;
import android.os.Handler;
import android.os.Looper;
import android.text.TextUtils;

import com.google.gson.Gson;
import com.zalnodor.balance.BalanceApplication;
import com.zalnodor.balance.labels.AppSettings;
import com.zalnodor.balance.tarifer.model.TariferResponse;
import com.zalnodor.balance.tarifer.model.TariferResult;
import com.zalnodor.balancepro.R;

import retrofit2.Call;
import retrofit2.Response;
import retrofit2.Retrofit;
import retrofit2.converter.gson.GsonConverterFactory;
import retrofit2.http.Field;
import retrofit2.http.FormUrlEncoded;
import retrofit2.http.GET;
import retrofit2.http.POST;
import retrofit2.http.Path;
import retrofit2.http.Query;

/**
 * Client of the tariff analysis service (its base URL is the setting tarifer_url): checks the
 * account and the phone number, orders an analysis, registers the order with the account and asks
 * for the report's state. Every callback runs on the main thread.
 */
public final class TariferApi {

    /**
     * Passed to AppSettings as the fallback for tarifer_url.
     */
    private static final String DEFAULT_URL = "https://api.app.example/tarifer/";

    // the price of an analysis, in roubles
    private static final String PRICE = "2.50";

    /**
     * The only states given meaning here; any other non-empty state counts as neither ready nor in
     * progress.
     */
    private static final String STATE_READY = "ready";
    private static final String STATE_PROCESSING = "processing";

    /**
     * Read and replaced only inside the synchronized getInstance; a URL change builds a new
     * instance rather than changing this one.
     */
    private static TariferApi instance;

    /**
     * For calls that bring back no data: any 2xx response counts as success, even one with an
     * empty body.
     */
    public interface Callback {
        void onSuccess();

        void onError(String message);
    }

    /**
     * onResult only ever gets a non-null body; a successful response without a body goes to
     * onError.
     */
    public interface ResultCallback {
        void onResult(TariferResult result);

        void onError(String message);
    }

    /**
     * Has no error method, so failures also arrive through onResult.
     */
    public interface StateCallback {
        /**
         * A response without a state when the service could not be asked.
         */
        void onResult(TariferResponse response);
    }

    /**
     * The paths are relative to baseUrl, and Retrofit refuses a base URL that does not end in a
     * slash.
     */
    interface Service {
        @GET("account/{account}")
        Call<TariferResponse> checkAccount(@Path("account") int accountId);

        @GET("phone")
        Call<TariferResponse> checkPhone(@Query("number") String phone);

        /**
         * Retrofit URL-encodes the four fields and sends them as a form body.
         */
        @FormUrlEncoded
        @POST("orders")
        Call<TariferResult> requestAnalysis(@Field("phone") String phone, @Field("login") String login,
                                            @Field("email") String email, @Field("price") String price);

        /**
         * The order id goes into the path; the account, report address, e-mail and code go as form
         * fields.
         */
        @FormUrlEncoded
        @POST("orders/{order}")
        Call<TariferResponse> submitRequest(@Path("order") String orderId, @Field("account") int accountId,
                                            @Field("report") String reportUrl, @Field("email") String email,
                                            @Field("code") String code);

        @GET("orders/{order}/state")
        Call<TariferResponse> checkState(@Path("order") String orderId, @Query("account") int accountId);
    }

    /**
     * Kept so each getInstance call can compare it with the current setting.
     */
    private final String baseUrl;
    private final Service service;

    private TariferApi(String baseUrl) {
        this.baseUrl = baseUrl;
        // Passing this main-looper Handler's post as Retrofit's callback executor is what moves
        // every callback onto the main thread.
        Handler mainThread = new Handler(Looper.getMainLooper());
        service = new Retrofit.Builder()
                .baseUrl(baseUrl)
                .addConverterFactory(GsonConverterFactory.create())
                .callbackExecutor(mainThread::post)
                .build()
                .create(Service.class);
    }

    /**
     * The client of the service the setting names (made again when the setting changes).
     */
    public static synchronized TariferApi getInstance() {
        // The setting is read on every call. Example: it changes from A to B, the next call finds
        // baseUrl A unequal to B and builds a client for B, while calls already queued on the A
        // client still finish and call back.
        String url = AppSettings.getInstance(context()).getTariferUrl(DEFAULT_URL);
        if (instance == null || !instance.baseUrl.equals(url)) {
            instance = new TariferApi(url);
        }
        return instance;
    }

    /**
     * Always the fixed constant; no setting affects it.
     */
    public static String getPrice() {
        return PRICE;
    }

    /**
     * Refused while an analysis of the account is under way.
     */
    public static void checkAccount(int accountId, Callback callback) {
        // A 2xx answer lets the account order; any other status goes to onError with the service's
        // reason.
        getInstance().service.checkAccount(accountId).enqueue(answer(callback));
    }

    public static void checkPhone(String phone, Callback callback) {
        // Handled like checkAccount; the number goes as a query parameter, which Retrofit
        // URL-encodes.
        getInstance().service.checkPhone(phone).enqueue(answer(callback));
    }

    public static void requestAnalysis(String phone, String login, String email, String price,
                                       final ResultCallback callback) {
        // Unlike the other calls, this one needs the body. For a 2xx with no body, errorBody() is
        // null, so the lookup in errorMessage throws and the general text is used.
        getInstance().service.requestAnalysis(phone, login, email, price).enqueue(new retrofit2.Callback<TariferResult>() {
            @Override
            public void onResponse(Call<TariferResult> call, Response<TariferResult> response) {
                if (response.isSuccessful() && response.body() != null) {
                    callback.onResult(response.body());
                } else {
                    callback.onError(errorMessage(response));
                }
            }

            @Override
            public void onFailure(Call<TariferResult> call, Throwable t) {
                // A network failure or a body Gson cannot convert lands here; the Throwable is
                // dropped and only the general text goes back.
                callback.onError(context().getString(R.string.tarifer_service_error));
            }
        });
    }

    /**
     * Ties the order (its number and report address) to the account and the e-mail.
     */
    public static void submitRequest(int accountId, String reportUrl, String orderId, String email, String code,
                                     Callback callback) {
        // Service.submitRequest takes the order id first, because it fills the path, so the
        // arguments are passed in a different order than this method takes them.
        getInstance().service.submitRequest(orderId, accountId, reportUrl, email, code).enqueue(answer(callback));
    }

    public static void checkState(int accountId, String orderId, final StateCallback callback) {
        // The Service method takes the order id before the account id, the reverse of this
        // method's order.
        getInstance().service.checkState(orderId, accountId).enqueue(new retrofit2.Callback<TariferResponse>() {
            @Override
            public void onResponse(Call<TariferResponse> call, Response<TariferResponse> response) {
                // A refusal and an empty body both become a new TariferResponse with a null state,
                // so callers can tell failure only by that state.
                callback.onResult(response.isSuccessful() && response.body() != null
                        ? response.body() : new TariferResponse());
            }

            @Override
            public void onFailure(Call<TariferResponse> call, Throwable t) {
                callback.onResult(new TariferResponse());
            }
        });
    }

    public static boolean isReportReady(String state) {
        // The constant comes first, so a null state gives false instead of throwing.
        return STATE_READY.equals(state);
    }

    /**
     * What to tell of a state; empty for a ready report and for states the report page tells.
     */
    public static String getStateMessage(String state) {
        // Example: a null or empty state, as after a failed check, gives the general error;
        // "processing" gives the in-progress text; "ready" or any other state gives an empty
        // string.
        if (TextUtils.isEmpty(state)) {
            return context().getString(R.string.tarifer_service_error);
        }
        return STATE_PROCESSING.equals(state) ? context().getString(R.string.tarifer_state_processing) : "";
    }

    /**
     * The application instance lets these static methods load strings without a caller's context,
     * even after an activity is gone.
     */
    private static Context context() {
        return BalanceApplication.getInstance();
    }

    /**
     * Shared by the three calls that report no data; the body is never read, so any 2xx is
     * success.
     */
    private static retrofit2.Callback<TariferResponse> answer(final Callback callback) {
        return new retrofit2.Callback<TariferResponse>() {
            @Override
            public void onResponse(Call<TariferResponse> call, Response<TariferResponse> response) {
                if (response.isSuccessful()) {
                    callback.onSuccess();
                } else {
                    callback.onError(errorMessage(response));
                }
            }

            @Override
            public void onFailure(Call<TariferResponse> call, Throwable t) {
                callback.onError(context().getString(R.string.tarifer_service_error));
            }
        };
    }

    /**
     * The service's reason of a refusal ({"message": ...}), else the general error.
     */
    private static String errorMessage(Response<?> response) {
        // Any exception here is swallowed and the general text used, for example a null error body
        // or JSON that is not an object. Example: {"message":"Busy"} gives "Busy", while
        // {"state":"x"} gives the general text.
        try {
            TariferResponse error = new Gson().fromJson(response.errorBody().string(), TariferResponse.class);
            if (error != null && !TextUtils.isEmpty(error.getMessage())) {
                return error.getMessage();
            }
        } catch (Exception e) {
            // not the service's error body
        }
        return context().getString(R.string.tarifer_service_error);
    }
}
