/*
 * Sends a social-network token with this device's id to the authentication API on a background
 * worker. startLogin queues the token. onHandleIntent sets up the device id and the API client on
 * first use and keeps both for later intents. It then makes one blocking registration call and
 * only logs the result.
 */
package com.zalnodor.balance.service;

import android.app.IntentService;
import android.content.Context;
import android.content.Intent;
import android.provider.Settings;
import android.support.annotation.Nullable;
import android.text.TextUtils;
import android.util.Log;

import com.zalnodor.balance.BalanceByApi;
import com.zalnodor.balance.labels.AppSettings;
import com.zalnodor.balance.model.SnRegisterRequestBody;

import java.io.IOException;

import okhttp3.OkHttpClient;
import okhttp3.logging.HttpLoggingInterceptor;
import retrofit2.Call;
import retrofit2.Response;
import retrofit2.Retrofit;
import retrofit2.converter.gson.GsonConverterFactory;

public class AuthService extends IntentService {

	private static final String ACTION_LOGIN = "com.zalnodor.balance.service.AuthService.ACTION_LOGIN";

	private static final String SN_TOKEN = "SN_TOKEN";

	private BalanceByApi api;
	private String deviceId;

	public static void startLogin(Context context, String snToken) {
		Intent intent = new Intent(context, AuthService.class);
		intent.setAction(ACTION_LOGIN);
		intent.putExtra(SN_TOKEN, snToken);
		context.startService(intent);
	}

	public AuthService() {
		super(AuthService.class.getSimpleName());
	}

	@Override
	protected void onHandleIntent(final @Nullable Intent intent) {

		// The device id comes from the platform's ANDROID_ID and is read only while the field is
		// still empty.
		if (TextUtils.isEmpty(deviceId)) {
			deviceId = Settings.Secure.getString(
					getContentResolver(),
					Settings.Secure.ANDROID_ID);
		}

		if (api == null ) {
			HttpLoggingInterceptor httpLoggingInterceptor = new HttpLoggingInterceptor();
			// request bodies carry the social network token, so they are not logged
			httpLoggingInterceptor.setLevel(HttpLoggingInterceptor.Level.BASIC);

			OkHttpClient httpClient = new OkHttpClient.Builder()
					.addInterceptor(httpLoggingInterceptor)
					.build();

			// The base address comes from settings, and the literal passed in is the fallback.
			Retrofit retrofit = new Retrofit.Builder()
					.baseUrl(AppSettings.getInstance(this).getAuthUrl("https://api.app.example/"))
					.addConverterFactory(GsonConverterFactory.create())
					.client(httpClient)
					.build();
			api = retrofit.create(BalanceByApi.class);
		}

		// A null intent still leaves the id and the client set up, but nothing is sent.
		if (intent != null) {

			String snToken = intent.getStringExtra(SN_TOKEN);

			SnRegisterRequestBody requestBody = new SnRegisterRequestBody(snToken, deviceId);

			// The network name is a fixed argument, so every token is registered under that one
			// network.
			Call<String> call = api.registerViaSN("Facebook", requestBody);
			try {
				// execute blocks, which is acceptable because this runs on the service's worker
				// thread; the body is only logged and nothing is returned to the caller.
				Response<String> response = call.execute();
				Log.d("AuthService", "onHandleIntent: responseBody: " + response.body());
			} catch (IOException e) {
				e.printStackTrace();
			}

		}
	}
}
