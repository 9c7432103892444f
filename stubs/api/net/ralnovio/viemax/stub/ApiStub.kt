// Stand-in for the app's REST API server (interfaces/RequestAPI.kt), which can't be had here.
// It keeps users, tokens, quiz results, merchants, reviews and uploads in memory, starting from
// stubs/api/seed.json, and answers each endpoint from the request.
package net.ralnovio.viemax.stub

import com.google.gson.FieldNamingPolicy
import com.google.gson.Gson
import com.google.gson.GsonBuilder
import com.google.gson.JsonArray
import com.google.gson.JsonObject
import com.sun.net.httpserver.HttpExchange
import com.sun.net.httpserver.HttpServer
import java.io.File
import java.net.InetSocketAddress
import java.net.URLDecoder
import java.text.SimpleDateFormat
import java.util.Base64
import java.util.Date
import java.util.UUID
import java.util.concurrent.ExecutorService
import java.util.concurrent.Executors

/**
 * Serves the app's JSON endpoints from in-memory lists on a loopback HttpServer: start binds the
 * given port (0 lets the system choose) and sets url to the port bound, and stop ends the server
 * and its thread pool so start can run again. Each request under /api/ goes through serve, which
 * first answers a GET for a stored upload path with its raw bytes, then parses the query and JSON
 * body for route. route runs holding the ApiStub's lock, so requests change the shared lists one
 * at a time. An ApiError becomes its status code with success false; any other exception gives a
 * bare 500.
 */
const val QUIZ_PASS = "Pass"
const val QUIZ_FAIL = "Fail"
const val ROLE_ASSOCIATE = "associate_user"
const val ROLE_CONSULTANT = "consultant_user"
const val STATUS_PENDING = 0

class User {
    var id = 0
    var uid = ""
    var password: String? = null
    var accessCode: String? = null
    var firstName = ""
    var lastName = ""
    var email = ""
    var userRole = ROLE_ASSOCIATE
    var membershipLevel = ""
    var shippingAddress = JsonObject()
    var billingAddress = JsonObject()
    var token: String? = null
    var accessToken: String? = null
    var quizAttempts = 0
    var quizResult: String? = null
    var signature: String? = null
}

data class Review(val merchantId: Int, val userId: Int, val rating: Int, val review: String, val createdAt: String)

class Upload(val email: String?, val type: String, val path: String, val bytes: ByteArray)

class ApiError(val code: Int, message: String) : Exception(message)

class ApiStub(seedFile: File = File("stubs/api/seed.json")) {
    private val gson = Gson()
    private val seed: JsonObject = gson.fromJson(seedFile.readText(), JsonObject::class.java)
    private val seedGson = GsonBuilder().setFieldNamingPolicy(FieldNamingPolicy.LOWER_CASE_WITH_UNDERSCORES).create()

    val users: MutableList<User> = seed["users"].asJsonArray.map { seedGson.fromJson(it, User::class.java) }.toMutableList()
    val merchants: MutableList<JsonObject> = list("merchants").toMutableList()
    val reviews: MutableList<Review> = seed["reviews"].asJsonArray.map { seedGson.fromJson(it, Review::class.java) }.toMutableList()
    val uploads = mutableListOf<Upload>()
    val questions: MutableList<JsonObject> = list("questions").toMutableList()

    private var server: HttpServer? = null
    private var executor: ExecutorService? = null
    var url = ""
        private set

    fun start(port: Int = 0): ApiStub {
        val s = HttpServer.create(InetSocketAddress("127.0.0.1", port), 0)
        executor = Executors.newCachedThreadPool()
        s.executor = executor
        s.createContext("/api/") { exchange -> serve(exchange) }
        s.start()
        server = s
        url = "http://127.0.0.1:${s.address.port}/api/"
        return this
    }

    fun stop() {
        server?.stop(0)
        executor?.shutdownNow()
    }

    private fun list(key: String) = seed[key].asJsonArray.map { it.asJsonObject }

    private fun serve(exchange: HttpExchange) {
        try {
            val path = exchange.requestURI.path.removePrefix("/api/")
            val upload = synchronized(this) { uploads.firstOrNull { it.path == url + path } }
            if (exchange.requestMethod == "GET" && upload != null) {
                exchange.sendResponseHeaders(200, upload.bytes.size.toLong())
                exchange.responseBody.write(upload.bytes)
                return
            }
            val query = (exchange.requestURI.rawQuery ?: "").split("&").filter { it.contains("=") }
                .associate { it.substringBefore("=") to URLDecoder.decode(it.substringAfter("="), "UTF-8") }
            val text = exchange.requestBody.readBytes().toString(Charsets.UTF_8)
            val body = if (text.isBlank()) JsonObject() else gson.fromJson(text, JsonObject::class.java)
            val bearer = exchange.requestHeaders.getFirst("Authorization")?.removePrefix("Bearer ")
            val (code, answer) = try {
                synchronized(this) { 200 to route(path, query, body, bearer) }
            } catch (e: ApiError) {
                e.code to obj("success" to false, "message" to e.message, "error_msg" to e.message)
            }
            val bytes = answer.toString().toByteArray()
            exchange.responseHeaders.add("Content-Type", "application/json")
            exchange.sendResponseHeaders(code, bytes.size.toLong())
            exchange.responseBody.write(bytes)
        } catch (e: Exception) {
            e.printStackTrace()
            exchange.sendResponseHeaders(500, -1)
        } finally {
            exchange.close()
        }
    }

    private fun obj(vararg pairs: Pair<String, Any?>): JsonObject = gson.toJsonTree(mapOf(*pairs)).asJsonObject

    private fun JsonObject.str(key: String): String? = get(key)?.takeIf { !it.isJsonNull }?.asString

    private fun now() = SimpleDateFormat("yyyy-MM-dd HH:mm:ss").format(Date())

    private fun route(path: String, query: Map<String, String>, body: JsonObject, bearer: String?): JsonObject {
        fun param(key: String) = query[key] ?: body.str(key) ?: throw ApiError(400, "$key is required")
        fun byUid(uid: String) = users.firstOrNull { it.uid == uid } ?: throw ApiError(404, "User id $uid is not registered")
        fun byAccessToken(key: String) = param(key).let { t -> users.firstOrNull { it.accessToken == t } }
            ?: throw ApiError(401, "Invalid access token")
        fun byBearer() = users.firstOrNull { it.token != null && it.token == bearer } ?: throw ApiError(401, "Invalid token")
        fun merchant(id: String) = merchants.firstOrNull { it["id"].asString == id } ?: throw ApiError(404, "Merchant not found")
        fun named(key: String, parentKey: String?, parentId: String?) =
            JsonArray().apply { list(key).filter { parentKey == null || it[parentKey].asString == parentId }.forEach { add(it) } }

        return when (path) {
            "validate-uid" -> {
                val user = byUid(param("uid"))
                obj("success" to true, "code" to "200", "password_exists" to (user.password != null), "message" to "Valid user")
            }
            "save-password" -> {
                val code = param("token")
                val user = users.firstOrNull { it.accessCode == code } ?: throw ApiError(400, "Invalid token")
                if (param("password").isBlank()) throw ApiError(400, "password is required")
                user.password = param("password")
                user.accessCode = null
                obj("success" to true, "message" to "Password saved")
            }
            "user-login" -> {
                val user = users.firstOrNull { it.uid == param("uid") && it.password != null && it.password == body.str("password") }
                    ?: throw ApiError(401, "Invalid user id or password")
                user.token = UUID.randomUUID().toString()
                user.accessToken = UUID.randomUUID().toString()
                obj("success" to obj("token" to user.token, "accessToken" to user.accessToken), "message" to "Login successful")
            }
            "forgot-password" -> {
                val user = byUid(param("uid"))
                var code: String
                do code = (10000000..99999999).random().toString() while (users.any { it.accessCode == code })
                user.accessCode = code
                obj("success" to true, "code" to "200", "password_exists" to (user.password != null))
            }
            "user-details/false" -> obj("success" to true, "message" to "", "user" to userJson(byBearer()))
            "user-upgrade" -> {
                val user = byBearer()
                if (user.quizResult != QUIZ_PASS) throw ApiError(403, "Quiz not passed")
                fun address(prefix: String, vararg keys: String) = JsonObject().apply {
                    for (k in keys) addProperty(k, body.str(if (k == "phone") k else "${prefix}_$k"))
                }
                user.shippingAddress = address("shipping", "address", "city", "state", "zip", "country", "phone")
                user.billingAddress = address("billing", "address", "city", "state", "zip", "country")
                user.userRole = ROLE_CONSULTANT
                user.membershipLevel = body.str("membership_level") ?: user.membershipLevel
                obj("success" to userJson(user))
            }
            "get-countries" -> {
                byAccessToken("accessToken")
                obj("success" to true, "error_msg" to "", "countries" to named("countries", null, null))
            }
            "get-states" -> {
                byAccessToken("accessToken")
                obj("success" to true, "error_msg" to "", "states" to named("states", "country_id", param("country_id")))
            }
            "get-cities" -> {
                byAccessToken("accessToken")
                obj("success" to true, "error_msg" to "", "cities" to named("cities", "state_id", param("state_id")))
            }
            "get-main-categories" -> {
                byAccessToken("accessToken")
                obj("success" to true, "error_msg" to "", "category_list" to named("categories", null, null))
            }
            "get-sub-categories" -> {
                byAccessToken("accessToken")
                obj("success" to true, "error_msg" to "", "sub_category_list" to named("sub_categories", "category_id", param("id")))
            }
            "get-quiz-question" -> quizJson(quizUser(byAccessToken("accessToken"), param("uid")))
            "update-quiz-data" -> {
                val user = quizUser(byAccessToken("accessToken"), param("uid"))
                if (user.quizResult == QUIZ_PASS || user.quizAttempts >= 3) {
                    return quizJson(user).apply { addProperty("success", false); addProperty("error_msg", "No quiz attempt left") }
                }
                val ids = questions.map { it["id"].asInt }
                val correct = (body["correct_question"]?.asJsonArray ?: JsonArray()).map { it.asInt }.filter { it in ids }.distinct()
                user.quizAttempts++
                user.quizResult = if (correct.size * 100 / questions.size >= 80) QUIZ_PASS else QUIZ_FAIL
                quizJson(user)
            }
            "get-marketing-material" -> {
                byAccessToken("accessToken")
                fun ofType(type: Int) = JsonArray().apply { list("marketing_material").filter { it["type"].asInt == type }.forEach { add(it) } }
                obj("success" to true, "error_msg" to "", "marketing_material" to obj("pdf" to ofType(1), "ppt" to ofType(2), "video" to ofType(3)))
            }
            "uploads" -> {
                byAccessToken("accessToken")
                val image = body.str("image") ?: ""
                val bytes = decodeDataUrl(image) ?: return obj("success" to false, "error_msg" to "Invalid file")
                val type = param("type")
                val filePath = "${url}uploads/${uploads.size + 1}.${image.substringAfter("/").substringBefore(";")}"
                uploads.add(Upload(body.str("email"), type, filePath, bytes))
                obj("success" to true, "error_msg" to "", "type" to type, "path" to filePath)
            }
            "save-signature" -> {
                val user = byAccessToken("accessToken")
                val signature = param("signature")
                if (decodeDataUrl(signature) == null) return obj("success" to false, "error_msg" to "Invalid signature")
                user.signature = signature
                obj("success" to true, "error_msg" to "")
            }
            "add-merchant" -> {
                val rep = param("representative_id")
                if (users.none { it.uid == rep }) return obj("success" to false, "error_msg" to "Unknown representative")
                val email = body.str("corporate_email") ?: ""
                if (emailTaken(email)) return obj("success" to false, "error_msg" to "Merchant email already registered")
                val merchant = body.deepCopy().apply {
                    addProperty("id", (merchants.map { it["id"].asInt }.maxOrNull() ?: 0) + 1)
                    addProperty("status", STATUS_PENDING)
                    addProperty("is_active", 0)
                    addProperty("created_at", now())
                    addProperty("thumb_path", str("image") ?: "")
                    addProperty("main_path", str("image") ?: "")
                }
                merchants.add(merchant)
                obj("success" to true, "error_msg" to "")
            }
            "get-merchants" -> {
                byAccessToken("accessToken")
                val rep = param("representative_id")
                obj("success" to true, "error_msg" to "",
                    "merchant_list" to JsonArray().apply { merchants.filter { it.str("representative_id") == rep }.forEach { add(merchantView(it)) } })
            }
            "get-merchant-details" -> {
                byAccessToken("access_token")
                val merchant = merchantView(merchant(param("merchant_id")))
                val city = list("cities").firstOrNull { it["id"].asString == merchant.str("city_id") }
                merchant.addProperty("first_name", merchant.str("name")?.substringBefore(" "))
                merchant.addProperty("last_name", merchant.str("name")?.substringAfter(" ", ""))
                if (!merchant.has("about_us")) merchant.addProperty("about_us", "")
                if (!merchant.has("website_url")) merchant.addProperty("website_url", "")
                merchant.add("latitude", city?.get("latitude"))
                merchant.add("longitude", city?.get("longitude"))
                merchant.add("reviews", reviewsJson(merchant["id"].asInt))
                obj("success" to merchant)
            }
            "get-reviews" -> {
                byAccessToken("access_token")
                val merchant = merchant(param("merchant_id"))
                obj("success" to true, "error_msg" to "", "reviews" to reviewsJson(merchant["id"].asInt))
            }
            "add-review" -> {
                val user = byAccessToken("access_token")
                val merchant = merchant(param("merchant_id"))
                val rating = param("rating").toInt()
                if (rating !in 1..5) return obj("success" to false, "error_msg" to "Rating must be from 1 to 5")
                reviews.add(Review(merchant["id"].asInt, user.id, rating, body.str("review") ?: "", now()))
                obj("success" to true, "message" to "Review added")
            }
            else -> if (path.startsWith("get-user/")) {
                val exists = emailTaken(path.removePrefix("get-user/"))
                obj("success" to exists, "message" to if (exists) "Email already registered" else "Email available")
            } else throw ApiError(404, "Unknown endpoint $path")
        }
    }

    private fun quizUser(user: User, uid: String) = if (user.uid == uid) user else throw ApiError(403, "Token does not belong to user $uid")

    private fun quizJson(user: User) = obj("success" to true, "error_msg" to "",
        "question_list" to JsonArray().apply { questions.forEach { add(it) } },
        "attempt" to user.quizAttempts, "result" to user.quizResult)

    private fun emailTaken(email: String) = email.isNotEmpty() &&
        (users.any { it.email.equals(email, true) } || merchants.any { it.str("corporate_email").equals(email, true) })

    private fun decodeDataUrl(data: String): ByteArray? =
        if (!data.startsWith("data:") || !data.contains(";base64,")) null
        else try {
            Base64.getMimeDecoder().decode(data.substringAfter(";base64,")).takeIf { it.isNotEmpty() }
        } catch (e: IllegalArgumentException) {
            null
        }

    private fun userJson(user: User) = obj("id" to user.id, "uid" to user.uid, "first_name" to user.firstName,
        "last_name" to user.lastName, "email" to user.email, "user_role" to user.userRole,
        "membership_level" to user.membershipLevel, "shipping_address" to user.shippingAddress,
        "billing_address" to user.billingAddress)

    private fun merchantView(merchant: JsonObject): JsonObject = merchant.deepCopy().apply {
        val cityId = get("city")
        add("city_id", cityId)
        addProperty("city", list("cities").firstOrNull { it["id"].asString == cityId?.asString }?.str("name") ?: "")
    }

    private fun reviewsJson(merchantId: Int) = JsonArray().apply {
        reviews.filter { it.merchantId == merchantId }.forEach { r ->
            val user = users.firstOrNull { it.id == r.userId }
            add(obj("merchant_id" to r.merchantId, "user_id" to r.userId, "first_name" to user?.firstName,
                "last_name" to user?.lastName, "rating" to r.rating, "review" to r.review, "created_at" to r.createdAt))
        }
    }
}

fun main(args: Array<String>) {
    val stub = ApiStub(File(args.getOrElse(1) { "stubs/api/seed.json" })).start(args.getOrNull(0)?.toInt() ?: 8080)
    println(stub.url)
}
