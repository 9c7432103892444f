/*
 * Holds app-wide constants in one companion object. These include storage keys prefixed sp, drawer
 * item ids, status codes, role names, upload part keys, and field keys for intents and JSON.
 * Values declared const are inlined at compile time. The values declared var are shared mutable
 * state that any code can change.
 */
package net.ralnovio.viemax.utils

class UtilVariables {
    companion object {

        const val spIsLoggedInSuccessfully = "login"
        const val spLoginUserDetails = "UserDetails"

        const val spCountryKey = "CountryData"
        const val spCityKey = "CityData"
        const val spStateKey = "StateData"

        //Quiz Details
        const val spQuizDetails = "QuizDetails"
        /**
         * These quiz keys are var, so any code can reassign them at runtime, and every later
         * reader sees the new key.
         */
        var spQuizCorrectQKey = "CorrectQuestionIds"
        var spQuizObtainedMarksKey = "Marks"
        var spQuizWrongQKey = "WrongQuestionIds"
        var spQuizAttemptQCountKey = "QAttemptCount"

        //Login Token Detail
        const val sploginTokenKey = "TokenKey"
        const val sploginAccessTokenKey = "AccessToken"
        const val spLoginUserIdKey = "UserId"


        const val mapAccessToken = "YOUR_MAPBOX_ACCESS_TOKEN"
        const val mapAppUnsupported = "Sorry... You don't have an app that can open this location"

        val PERMISSION_REQUEST_CODE = 101
        /**
         * The drawer ids run from 1 to 6 and are all distinct.
         */
        val drawerPresentation = 1
        val drawerVideos = 2
        val drawerPDF = 3
        val drawerAboutUs = 4
        val drawerTermsOfUse = 5
        val drawerLogOut = 6


        const val businessUploadKey = "business_file"
        const val signatureUploadKey = "signature"
        var spMerchantDetailKey = "MerchantJson"

        var spMerchantBDetailsKey = "MBusinessDetails"
        var spMerchantWorkDetailsKey = "MWorkDetails"

        const val photoUploadKey = "photo"

        const val success = "success"

        const val  emptyStr = ""

        var userId = "111222333"


        const val spDigitalSignature = "DigitalSignature"
        const val intentMMDataKey = "MMSelectedData"
        var isFromLogin = "FromLogin"



        // Common Value
        val apiResponseSuccessCode = 200
        /**
         * statusIsApprove has the same value, 0, as statusPending. statusActive and statusInActive
         * share 1 and 2 with statusApproved and statusRejected. A bare status number therefore
         * doesn't show which of these sets it belongs to.
         */
        const val statusIsApprove  = 0
        val statusApproved  = 1
        val statusPending  = 0
        val statusRejected  = 2
        const val statusActive = 1
        const val statusInActive = 2


        const val userAssociateRole = "associate_user"
        const val userConsultantRole = "consultant_user"
        /**
         * The membership level is a String, so it matches only the text "10" and not the integer
         * 10.
         */
        const val userMembershipLevel = "10"


        const val titleKey = "titleKey"
        const val contentKey = "contentKey"
        const val marketingMaterialTypeKey = "marketingMaterialTypeKey"
        const val reviews = "reviews"
        const val first_name = "first_name"
        const val last_name = "last_name"
        const val review = "review"
        const val storeName = "store_name"
        const val name = "name"

        const val city = "city"
        const val website_url = "website_url"
        const val about_us = "about_us"

        const val  longitude = "longitude"
        const val  latitude = "latitude"

        const val  id = "id"
        const val  thumb_path = "thumb_path"

        const val  isUserUpgrade = "UserUpgrade"

        const val  merchantEmailKey =  "merchantEmailKey"
    }
}
