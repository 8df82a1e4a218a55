/*
 * Logs each request's method and URL, then the status, message, URL and elapsed milliseconds of
 * its answer, passing the response on unchanged.
 */
package com.zalnodor.balance.core.net;

import com.zalnodor.balance.core.util.Logger;

import java.io.IOException;

import okhttp3.Interceptor;
import okhttp3.Request;
import okhttp3.Response;

/**
 * Writes each request of a provider run and the answer's status to the run log.
 */
public final class ProtocolInterceptor implements Interceptor {

    @Override
    public Response intercept(Chain chain) throws IOException {
        Request request = chain.request();
        Logger.log("> " + request.method() + " " + request.url());
        long start = System.currentTimeMillis();
        try {
            Response response = chain.proceed(request);
            Logger.log("< " + response.code() + " " + response.message() + " " + request.url()
                    + " (" + (System.currentTimeMillis() - start) + " ms)");
            return response;
        } catch (IOException e) {
            Logger.log("< " + e + " " + request.url());
            throw e;
        }
    }
}
