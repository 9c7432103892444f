/*
 * Builds a Retrofit service for the first API, with its base URL read from the api.one.url system
 * property or a fixed fallback; the interceptor and client are made once per instance and shared
 * by every service it builds.
 */
package net.ralnovio.viemax.apiCall

import net.ralnovio.viemax.interfaces.RequestAPI
import okhttp3.OkHttpClient
import okhttp3.logging.HttpLoggingInterceptor
import retrofit2.Retrofit
import retrofit2.adapter.rxjava2.RxJava2CallAdapterFactory
import retrofit2.converter.gson.GsonConverterFactory

class LoginAPICalls {
    // API Call
    private val baseUrl = System.getProperty("api.one.url", "https://api-one.example/api/")

    // Interceptor
    val interceptor: HttpLoggingInterceptor = HttpLoggingInterceptor()

    /**
     * Runs in declaration order, so the level is set before the client below is built.
     */
    init {
        // Interceptor; bodies are not logged since they carry credentials and codes
        interceptor.level = HttpLoggingInterceptor.Level.BASIC
    }

    // Client
    val client: OkHttpClient = OkHttpClient.Builder()
        .addInterceptor(interceptor).build()

    // Calls API Service
    fun getAPIService(): RequestAPI {
        val retrofit = Retrofit.Builder()
            .baseUrl(baseUrl)
            .client(client)
            .addCallAdapterFactory(RxJava2CallAdapterFactory.create())
            .addConverterFactory(GsonConverterFactory.create())
            .build()
        return retrofit.create(RequestAPI::class.java)
    }
}
