/*
 * Declares the Retrofit endpoints for the app's backend. Retrofit builds the client from these
 * annotations, and each path is resolved against the base URL set on that client. Some methods
 * return a Call, which callers run with execute or enqueue. The others return RxJava Observables,
 * which work only if an RxJava call adapter is registered on the Retrofit instance. Many endpoints
 * take the access token as a query parameter, while two take an Authorization header instead.
 */
package net.ralnovio.viemax.interfaces

import com.google.gson.JsonObject

import io.reactivex.Observable

import net.ralnovio.viemax.dataClasses.AddMerchant
import net.ralnovio.viemax.dataClasses.CityList
import net.ralnovio.viemax.dataClasses.CountryList
import net.ralnovio.viemax.dataClasses.DigitalSignature
import net.ralnovio.viemax.dataClasses.ForgotPassword
import net.ralnovio.viemax.dataClasses.GetMarketingMaterial
import net.ralnovio.viemax.dataClasses.GetMerchantList
import net.ralnovio.viemax.dataClasses.LoginSaveChangedPassword
import net.ralnovio.viemax.dataClasses.LoginUser
import net.ralnovio.viemax.dataClasses.LoginValidUser
import net.ralnovio.viemax.dataClasses.MerchantCategory
import net.ralnovio.viemax.dataClasses.MerchantSubcategory
import net.ralnovio.viemax.dataClasses.QuizList
import net.ralnovio.viemax.dataClasses.StateList
import net.ralnovio.viemax.dataClasses.UserDetails

import retrofit2.Call
import retrofit2.http.Body
import retrofit2.http.GET
import retrofit2.http.Header
import retrofit2.http.Headers
import retrofit2.http.POST
import retrofit2.http.Path
import retrofit2.http.Query

/**
 * The paths have no leading slash because a leading slash would resolve against the host root and
 * drop any path in the base URL.
 */
interface RequestAPI {

    // login signup
    @POST("user-login")
    fun userLogin(@Body login: JsonObject) : Call<LoginUser>

    /**
     * Only this method and userDetails declare fixed headers; this one sends its JSON Content-Type
     * alongside the body.
     */
    @Headers("Content-Type: application/json")
    @POST("validate-uid")
    fun checkValidUser(@Body uid:JsonObject) : Call<LoginValidUser>

    /**
     * The email becomes one path segment, and Retrofit escapes it because the parameter is not
     * marked encoded. The raw JsonObject result leaves all parsing to the caller.
     */
    @GET("get-user/{merchant_email}")
    fun checkUserExist(@Path("merchant_email")merchantEmail:String) : Observable<JsonObject>

    @POST("save-password")
    fun saveChangedPassword(@Body token:JsonObject):Call<LoginSaveChangedPassword>

    @POST("forgot-password")
    fun forgotPassword(@Body uid:JsonObject): Observable<ForgotPassword>

    /**
     * Query parameters go into the URL even on POST, so the token travels in the query string and
     * not in a body.
     */
    @POST("get-countries")
    fun getCountryList(@Query("accessToken") accessToken: String):Call<CountryList>

    /**
     * Each list is filtered by the id of its parent level: states by country_id, cities by
     * state_id.
     */
    @POST("get-states")
    fun getStateList(@Query("accessToken") accessToken: String,@Query("country_id") countryId: Int):Call<StateList>

    @POST("get-cities")
    fun getCityList(@Query("accessToken") accessToken: String,@Query("state_id") stateId: Int):Call<CityList>

    @POST("get-main-categories")
    fun getMerchantCategories(@Query("accessToken") accessToken: String):Call<MerchantCategory>

    @POST("get-sub-categories")
    fun getMerchantSubcategory(@Query("accessToken") accessToken: String,@Query("id") id: Int):Call<MerchantSubcategory>

    @POST("get-merchants")
    fun getMerchantList(@Query("accessToken") accessToken: String,@Query("representative_id") uid: Int):Observable<GetMerchantList>

    @POST("get-marketing-material")
    fun getMarketingMaterial(@Query("accessToken") accessToken: String):Observable<GetMarketingMaterial>

    @POST("add-merchant")
    fun addMerchant(@Body jsonObj:JsonObject):Observable<AddMerchant>

    @POST("save-signature")
    fun storeDigitalSign(@Body accessToken:JsonObject):Call<DigitalSignature>

    /**
     * This endpoint and get-reviews send the token under the query name access_token, not
     * accessToken.
     */
    @POST("get-merchant-details")
    fun getMerchantDetails(@Query("access_token") accessToken: String,@Query("merchant_id") merchantId : Int): Observable<JsonObject>

    /**
     * The Authorization value is sent exactly as passed, so the caller must include any scheme
     * prefix itself.
     */
    @POST("user-upgrade")
    fun userUpgrade(@Header("Authorization") authToken:String,@Body fileObject: JsonObject): Observable<JsonObject>

    //get-all-reviews
    @POST("get-reviews")
    fun getAllReview(@Query("access_token") accessToken: String,@Query("merchant_id") merchantId : Int): Observable<JsonObject>

    @POST("add-review")
    fun addReview(@Body addReview:JsonObject):Observable<JsonObject>

    /**
     * The false segment is a fixed part of the path, not a parameter.
     */
    @GET("user-details/false")
    @Headers("Accept: application/json")
    fun userDetails(@Header("Authorization") authToken:String):Observable<UserDetails>

    @POST("uploads")
    fun uploadFiles(@Body fileObject:JsonObject):Observable<JsonObject>

    @POST("get-quiz-question")
    fun getQuizList(@Query("accessToken") accessToken: String,@Query("uid") uid: Int):Observable<QuizList>

    @POST("update-quiz-data")
    fun sendQuizAns(@Body accessToken:JsonObject):Observable<QuizList>

}
