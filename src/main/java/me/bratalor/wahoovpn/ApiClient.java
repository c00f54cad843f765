package me.bratalor.wahoovpn;

import android.os.Handler;
import android.os.Looper;

import java.util.concurrent.Executor;

import retrofit2.Retrofit;
import retrofit2.converter.gson.GsonConverterFactory;
import retrofit2.converter.scalars.ScalarsConverterFactory;

/**
 * Holds the backend's base URL and the Retrofit ApiService built for it. Requests go out as the
 * given JSON text (scalars), replies are read with Gson; callbacks run on the main thread.
 */
public class ApiClient {

    private static String baseUrl;
    private static ApiService apiService;

    public static synchronized void setBaseUrl(String url) {
        baseUrl = url;
        apiService = null;
    }

    public static synchronized String getBaseUrl() {
        return baseUrl;
    }

    static synchronized ApiService getApiService() {
        if (apiService == null) {
            final Handler mainHandler = new Handler(Looper.getMainLooper());
            Retrofit retrofit = new Retrofit.Builder()
                    .baseUrl(baseUrl)
                    .addConverterFactory(ScalarsConverterFactory.create())
                    .addConverterFactory(GsonConverterFactory.create())
                    .callbackExecutor(new Executor() {
                        @Override
                        public void execute(Runnable command) {
                            mainHandler.post(command);
                        }
                    })
                    .build();
            apiService = retrofit.create(ApiService.class);
        }
        return apiService;
    }
}
