/*
 * Builds the Retrofit client for the backend. service() pairs the base URL with an OkHttp client
 * and a Gson converter, and returns an IApi implementation that ApiUtil calls.
 */
package com.ellalio.monicasims.api;

import java.util.concurrent.TimeUnit;

import okhttp3.OkHttpClient;

import retrofit2.Retrofit;
import retrofit2.converter.gson.GsonConverterFactory;

class ApiService {

    /**
     * The backend's address; the "api.base.url" system property points a run at another backend.
     */
    static String baseUrl() {
        return System.getProperty("api.base.url", "https://www.app-backend.example/");
    }

    /**
     * Each call builds a new Retrofit and OkHttp client, so the base URL property is read again
     * for every request.
     */
    static IApi service() {
        Retrofit retrofit =
                new Retrofit.Builder()
                        .baseUrl(baseUrl())
                        .client(httpClient())
                        .addConverterFactory(GsonConverterFactory.create())
                        .build();

        return retrofit.create(IApi.class);
    }

    private static OkHttpClient httpClient() {
        OkHttpClient.Builder builder = new OkHttpClient().newBuilder();
        builder.readTimeout(300, TimeUnit.SECONDS);
        builder.connectTimeout(600, TimeUnit.SECONDS);

        return builder.build();
    }

}
