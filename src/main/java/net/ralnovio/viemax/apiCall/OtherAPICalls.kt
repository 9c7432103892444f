/*
 * Builds a Retrofit service for the second API, with its base URL from the api.two.url system
 * property or a fallback, using RxJava2 call adapters and Gson conversion.
 */
package net.ralnovio.viemax.apiCall

import net.ralnovio.viemax.interfaces.RequestAPI
import okhttp3.OkHttpClient
import okhttp3.logging.HttpLoggingInterceptor
import retrofit2.Retrofit
import retrofit2.adapter.rxjava2.RxJava2CallAdapterFactory
import retrofit2.converter.gson.GsonConverterFactory

class OtherAPICalls {
    // API Call
    private val anotherBaseURL = System.getProperty("api.two.url", "https://api-two.example/api/")

    // Calls API Service
    fun getAPIService(): RequestAPI {
        // Interceptor; bodies are not logged since they may carry credentials
        val interceptor = HttpLoggingInterceptor()
        // Each getAPIService call creates a fresh interceptor and client, so services returned by
        // separate calls do not share one OkHttp client.
        interceptor.level = HttpLoggingInterceptor.Level.BASIC

        // Client
        val client: OkHttpClient = OkHttpClient.Builder()
            .addInterceptor(interceptor).build()

        val retrofit = Retrofit.Builder()
            .baseUrl(anotherBaseURL)
            .client(client)
            .addCallAdapterFactory(RxJava2CallAdapterFactory.create())
            .addConverterFactory(GsonConverterFactory.create())
            .build()

        // Retrofit creates a runtime proxy implementing RequestAPI.
        return retrofit.create(RequestAPI::class.java)
    }
}
