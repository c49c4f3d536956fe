// Stand-in for the app's own server (it cannot be had here): a small HTTP server on loopback that
// keeps profiles, likes, matches, messages, items, boosts and photos in memory and computes each
// answer from what it was sent. Offers are the profiles that fit the user's match configuration;
// a mutual like makes a match; a used-up item answers 402 with the items left. Like a billing
// stand-in it answers unpaid: a purchase token is refused unless a test has marked it paid.
package standin.server

import com.google.gson.Gson
import com.google.gson.GsonBuilder
import com.google.gson.JsonParser
import com.sun.net.httpserver.HttpExchange
import com.sun.net.httpserver.HttpServer
import java.io.ByteArrayOutputStream
import java.net.InetAddress
import java.net.InetSocketAddress
import java.net.URLDecoder
import java.util.Date
import java.util.UUID
import java.util.concurrent.Executors
import java.util.zip.CRC32
import java.util.zip.Deflater
import kotlin.math.asin
import kotlin.math.cos
import kotlin.math.pow
import kotlin.math.sin
import kotlin.math.sqrt

class DatingServer(seed: List<Profile> = defaultSeed()) {

    /** A person on the server. gender and matchGender are the app's Gender ordinals (1 man, 2 woman). */
    class Profile(
        val id: String,
        var name: String,
        var age: Int,
        var gender: Int,
        var matchGender: Int,
        var lat: Double? = null,
        var lng: Double? = null,
        var photos: MutableList<String> = ArrayList(),
        var description: String = "",
        /** A seeded profile with this set likes everyone it is shown to. */
        val likesEveryone: Boolean = false,
        var minAge: Int = 18,
        var maxAge: Int = 99,
        var distance: Float = 100f,
        var birthDate: Date = Date(0),
        var email: String = "",
        var emailConsent: Boolean = false
    ) {
        val likes = HashMap<String, String>()
        val items = sortedMapOf(1 to 0, 2 to 0, 3 to 0, 5 to 0)
        var boostEnd: Date? = null
        var boostStart: Date? = null
        var subscriptionEnd: Date? = null
        var messagingToken: String? = null
        val offeredAt = HashMap<String, Date>()
    }

    class Match(val id: String, val a: String, val b: String, val time: Date)
    class Message(val id: String, val matchId: String, val from: String, val text: String?, val photo: String?, val time: Date)

    private val gson: Gson = GsonBuilder().setDateFormat("yyyy-MM-dd'T'HH:mm:ss.SSSX").serializeNulls().create()
    private val profiles = LinkedHashMap<String, Profile>()
    private val accounts = HashMap<String, String>()
    private val tokens = HashMap<String, String>()
    private val matches = ArrayList<Match>()
    private val messages = ArrayList<Message>()
    private val photos = HashMap<String, ByteArray>()
    val reports = ArrayList<String>()
    val redeemedTokens = ArrayList<String>()
    /** Tokens that the store would confirm as paid; only a test's own call adds one. */
    private val paidTokens = HashSet<String>()

    init {
        seed.forEach { profile ->
            profiles[profile.id] = profile
            if (profile.photos.isEmpty()) profile.photos.add(storePhoto(solidPng(profile.id.hashCode())))
        }
    }

    private val http: HttpServer = HttpServer.create(InetSocketAddress(InetAddress.getLoopbackAddress(), 0), 0).apply {
        executor = Executors.newCachedThreadPool()
        createContext("/") { exchange -> synchronized(this@DatingServer) { handle(exchange) } }
    }

    /** The base URL, without a trailing slash, for the app's apiBaseUrl setting. */
    val baseUrl: String get() = "http://${http.address.hostString}:${http.address.port}"

    fun start() = apply { http.start() }

    fun stop() = http.stop(0)

    fun profile(id: String) = synchronized(this) { profiles[id] }

    /** The profile signed in with this sign-in token, once registered. */
    fun profileOfAccount(firebaseToken: String) = synchronized(this) { accounts[firebaseToken]?.let { profiles[it] } }

    fun matchesOf(profileId: String) = synchronized(this) { matches.filter { it.a == profileId || it.b == profileId } }

    fun messagesOf(matchId: String) = synchronized(this) { messages.filter { it.matchId == matchId } }

    /** The other person in a match writes a message. */
    fun reply(matchId: String, fromProfileId: String, text: String) = synchronized(this) {
        Message(newId(), matchId, fromProfileId, text, null, Date()).also { messages.add(it) }
    }

    /** A test says that the store took payment for this purchase token. */
    fun markPaid(purchaseToken: String) = synchronized(this) { paidTokens.add(purchaseToken) }

    private fun newId() = UUID.randomUUID().toString().replace("-", "")

    private fun storePhoto(bytes: ByteArray) = newId().also { photos[it] = bytes }

    // ---- HTTP ----

    private class Request(val method: String, val path: List<String>, val query: Map<String, String>, val form: Map<String, String>,
                          val files: Map<String, ByteArray>, val user: Profile?)

    private class Reply(val code: Int, val body: Any? = null)

    private fun handle(exchange: HttpExchange) {
        val reply = try {
            val request = parse(exchange)
            if (exchange.requestHeaders.getFirst("X-Package-Name") == null) Reply(400)
            else route(request)
        } catch (e: Exception) {
            Reply(500, mapOf("error" to e.toString()))
        }
        val bytes = when (val body = reply.body) {
            null -> null
            is ByteArray -> body
            else -> gson.toJson(body).toByteArray()
        }
        exchange.responseHeaders.add("Content-Type", if (reply.body is ByteArray) "image/png" else "application/json")
        exchange.sendResponseHeaders(reply.code, if (bytes == null || reply.code == 204) -1 else bytes.size.toLong())
        bytes?.takeIf { reply.code != 204 }?.let { exchange.responseBody.write(it) }
        exchange.close()
    }

    private fun parse(exchange: HttpExchange): Request {
        val uri = exchange.requestURI
        val query = decodeForm(uri.rawQuery ?: "")
        val body = exchange.requestBody.readBytes()
        val type = exchange.requestHeaders.getFirst("Content-Type") ?: ""
        val form = HashMap<String, String>()
        val files = HashMap<String, ByteArray>()
        if (type.startsWith("multipart/")) {
            parseMultipart(body, type.substringAfter("boundary=")).forEach { (name, part) ->
                if (part.second) files[name] = part.first else form[name] = unquote(String(part.first))
            }
        } else if (type.startsWith("application/x-www-form-urlencoded")) {
            form.putAll(decodeForm(String(body)))
        }
        val user = exchange.requestHeaders.getFirst("X-Access-Token")?.let { tokens[it] }?.let { profiles[it] }
        return Request(exchange.requestMethod, uri.path.trim('/').split('/'), query, form, files, user)
    }

    private fun decodeForm(text: String) = text.split('&').filter { '=' in it }.associate {
        URLDecoder.decode(it.substringBefore('='), "UTF-8") to URLDecoder.decode(it.substringAfter('='), "UTF-8")
    }

    /** A string part sent through Gson arrives as JSON text. */
    private fun unquote(value: String) = try {
        JsonParser.parseString(value).let { if (it.isJsonPrimitive) it.asString else value }
    } catch (e: Exception) {
        value
    }

    private fun parseMultipart(body: ByteArray, boundary: String): Map<String, Pair<ByteArray, Boolean>> {
        val text = String(body, Charsets.ISO_8859_1)
        return text.split("--$boundary").mapNotNull { raw ->
            val headerEnd = raw.indexOf("\r\n\r\n")
            if (headerEnd < 0) return@mapNotNull null
            val headers = raw.substring(0, headerEnd)
            val name = Regex("name=\"([^\"]*)\"").find(headers)?.groupValues?.get(1) ?: return@mapNotNull null
            val content = raw.substring(headerEnd + 4).removeSuffix("\r\n").toByteArray(Charsets.ISO_8859_1)
            name to (content to headers.contains("filename="))
        }.toMap()
    }

    private fun route(r: Request): Reply {
        val p = r.path
        if (r.method == "POST" && p == listOf("register")) return register(r)
        if (r.method == "POST" && p == listOf("login")) return login(r)
        if (p.firstOrNull() == "photos" && p.size == 2) return photos[p[1]]?.let { Reply(200, it) } ?: Reply(404)
        // photos are uploaded before registering, so before the user has a token
        if (r.method == "POST" && p == listOf("photo")) return r.files["photo"]?.let { Reply(200, mapOf("id" to storePhoto(it))) } ?: Reply(400)
        val user = r.user ?: return Reply(401)
        return when {
            r.method == "POST" && p == listOf("logs") -> Reply(204)
            r.method == "POST" && p == listOf("profile") -> { applyDetails(user, r.form); if (r.form["delete_unfit_offers"] == "true") user.offeredAt.clear(); Reply(200, configuration(user)) }
            p.firstOrNull() != "profile" -> Reply(404)
            else -> profileRoute(user, r, p.drop(1))
        }
    }

    private fun profileRoute(user: Profile, r: Request, p: List<String>): Reply = when {
        p == listOf("location") -> {
            user.lat = r.form["lat"]?.toDoubleOrNull(); user.lng = r.form["lng"]?.toDoubleOrNull()
            if (user.lat == null || user.lng == null) Reply(400) else Reply(200, "")
        }
        p == listOf("register_messaging_token") -> { user.messagingToken = r.form["messaging_token"]; Reply(200, "") }
        p == listOf("mail", "verification") -> if (user.email.isNotEmpty()) Reply(200, "") else Reply(404)
        p == listOf("subscription") -> Reply(200, mapOf("items" to items(user), "subscription" to user.subscriptionEnd?.let { mapOf("expires_at" to it) }))
        p == listOf("offers") -> Reply(200, offers(user, r.query["after"], r.query["offer_count"]?.toIntOrNull()))
        p == listOf("matches") -> Reply(200, matches.filter { user.id in listOf(it.a, it.b) && after(it.time, r.query["after"]) }.map { matchJson(user, it) })
        p == listOf("messages") -> Reply(200, messages.filter { m -> matches.any { it.id == m.matchId && user.id in listOf(it.a, it.b) } && after(m.time, r.query["after"]) }.map { messageJson(user, it) })
        p == listOf("likers") -> Reply(200, profiles.values.filter { likesUser(it, user) && !user.likes.containsKey(it.id) }.map { offerJson(user, it) })
        p == listOf("viewers") -> Reply(200, mapOf("viewers" to profiles.values.count { it.id != user.id && user.id in it.offeredAt }))
        p == listOf("popularity") -> Reply(200, mapOf("likes" to profiles.values.count { likesUser(it, user) }))
        p == listOf("boost") && r.method == "GET" -> user.boostEnd?.takeIf { it.after(Date()) }?.let { Reply(200, boostJson(user)) } ?: Reply(204)
        p == listOf("boost") -> use(user, 2) { user.boostStart = Date(); user.boostEnd = Date(System.currentTimeMillis() + 30 * 60_000); Reply(200, mapOf("items" to items(user), "boost" to boostJson(user))) }
        p.size == 3 && p[0] == "offers" && p[2] == "report" || p.size == 3 && p[0] == "matches" && p[2] == "report" || p.size == 3 && p[0] == "profiles" && p[2] == "report" -> {
            reports.add("${p[0]}/${p[1]}: ${r.form["report"]}"); if (p[0] == "offers") user.likes[p[1]] = "nope"; Reply(200, "")
        }
        p.size == 3 && (p[0] == "offers" || p[0] == "likers") -> answer(user, p[1], p[2])
        p.size == 2 && p[0] == "superlike" -> use(user, 1) { actionMatch(user, p[1], "super_like") }
        p.size == 2 && p[0] == "force" -> use(user, 3) { actionMatch(user, p[1], "like", force = true) }
        p.size == 3 && p[0] == "gift" -> use(user, 5) { Reply(200, mapOf("items" to items(user))) }
        p == listOf("claim_gift") || p == listOf("reward") || p == listOf("offer_reward") -> { user.items[5] = user.items[5]!! + 1; Reply(200, mapOf("items" to items(user))) }
        p.size == 3 && p[0] == "matches" && p[2] == "messages" -> sendMessage(user, p[1], r)
        p == listOf("subscribe") -> purchase(user, r) { user.subscriptionEnd = Date(System.currentTimeMillis() + 30L * 24 * 3600_000); user.items[1] = user.items[1]!! + 5; Reply(201, items(user)) }
        p == listOf("redeem") -> purchase(user, r) {
            val id = itemOfSku(r.form["purchase_sku"] ?: "") ?: return@purchase Reply(400)
            user.items[id] = user.items[id]!! + (if (id == 1) 5 else 1)
            Reply(200, itemJson(user, id))
        }
        else -> Reply(404)
    }

    private fun itemOfSku(sku: String) = when {
        sku.contains("super") -> 1
        sku.contains("boost") -> 2
        sku.contains("message") -> 3
        sku.contains("gift") -> 5
        else -> null
    }

    /** A purchase token counts once, and only when paid; an unpaid one is refused, the same token again is a conflict. */
    private fun purchase(user: Profile, r: Request, grant: () -> Reply): Reply {
        val token = r.form["purchase_token"]?.takeIf { it in paidTokens } ?: return Reply(400)
        if (token in redeemedTokens) return Reply(410)
        redeemedTokens.add(token)
        return grant()
    }

    private fun use(user: Profile, item: Int, action: () -> Reply): Reply {
        if (user.items[item]!! <= 0) return Reply(402, mapOf("items" to items(user), "error" to "item $item used up"))
        user.items[item] = user.items[item]!! - 1
        return action()
    }

    private fun register(r: Request): Reply {
        val token = r.form["firebase_token"] ?: return Reply(400)
        val profile = accounts[token]?.let { profiles[it] } ?: Profile(newId(), "", 18, 0, 0).also {
            profiles[it.id] = it
            accounts[token] = it.id
        }
        applyDetails(profile, r.form)
        return Reply(200, auth(profile))
    }

    private fun login(r: Request): Reply {
        val profile = r.form["firebase_token"]?.let { accounts[it] }?.let { profiles[it] } ?: return Reply(404)
        return Reply(200, auth(profile))
    }

    private fun auth(profile: Profile): Map<String, Any?> {
        val token = newId()
        tokens[token] = profile.id
        return mapOf("access_token" to token, "match_configuration" to configuration(profile))
    }

    private fun applyDetails(profile: Profile, form: Map<String, String>) {
        form["name"]?.let { profile.name = it }
        form["gender"]?.toIntOrNull()?.let { profile.gender = it }
        form["match_gender"]?.toIntOrNull()?.let { profile.matchGender = it }
        form["min_age"]?.toIntOrNull()?.let { profile.minAge = it }
        form["max_age"]?.toIntOrNull()?.let { profile.maxAge = it }
        form["distance"]?.toFloatOrNull()?.let { profile.distance = it }
        form["description"]?.let { profile.description = it }
        form["email"]?.let { profile.email = it }
        form["email_consent"]?.let { profile.emailConsent = it.toBoolean() }
        form["photos"]?.let { ids -> profile.photos = ids.split(',').filter { it.isNotBlank() }.toMutableList() }
        form["birth_date"]?.let { gson.fromJson("\"$it\"", Date::class.java) }?.let {
            profile.birthDate = it
            profile.age = ((System.currentTimeMillis() - it.time) / (365.2425 * 24 * 3600_000)).toInt()
        }
    }

    private fun configuration(p: Profile) = mapOf(
        "distance" to p.distance, "gender_id" to p.matchGender, "min_age" to p.minAge, "max_age" to p.maxAge,
        "birth_date" to p.birthDate, "profile" to profileJson(p)
    )

    private fun profileJson(p: Profile) = mapOf(
        "id" to p.id, "name" to p.name, "age" to p.age, "photo" to (p.photos.firstOrNull() ?: ""),
        "photos" to p.photos.drop(1), "description" to p.description, "gender_id" to p.gender
    )

    private fun distance(a: Profile, b: Profile): Float? {
        val (lat1, lng1) = (a.lat ?: return null) to (a.lng ?: return null)
        val (lat2, lng2) = (b.lat ?: return null) to (b.lng ?: return null)
        val dLat = Math.toRadians(lat2 - lat1)
        val dLng = Math.toRadians(lng2 - lng1)
        val h = sin(dLat / 2).pow(2) + cos(Math.toRadians(lat1)) * cos(Math.toRadians(lat2)) * sin(dLng / 2).pow(2)
        return (2 * 6371.0 * asin(sqrt(h))).toFloat()
    }

    private fun fits(user: Profile, other: Profile): Boolean {
        val km = distance(user, other) ?: return false
        return other.id != user.id && other.gender == user.matchGender && other.age in user.minAge..user.maxAge && km <= user.distance
    }

    private fun likesUser(other: Profile, user: Profile) = other.likes[user.id].let { it == "like" || it == "super_like" } ||
        other.likesEveryone && user.id in other.offeredAt

    private fun after(time: Date, after: String?) = after == null || time.after(gson.fromJson("\"$after\"", Date::class.java))

    private fun offers(user: Profile, after: String?, count: Int?): List<Map<String, Any?>> {
        val now = Date()
        profiles.values.filter { fits(user, it) && !user.likes.containsKey(it.id) && it.id !in user.offeredAt }.forEach {
            user.offeredAt[it.id] = now
            it.offeredAt[user.id] = now
        }
        return profiles.values.filter { user.offeredAt[it.id]?.let { t -> after(t, after) } == true && !user.likes.containsKey(it.id) }
            .take(count ?: Int.MAX_VALUE).map { offerJson(user, it) }
    }

    private fun offerJson(user: Profile, other: Profile) = mapOf(
        "id" to other.id, "profile" to profileJson(other), "distance" to (distance(user, other) ?: 0f),
        "type" to when {
            other.likes[user.id] == "super_like" -> 2
            other.boostEnd?.after(Date()) == true -> 1
            else -> 0
        },
        "time" to (user.offeredAt[other.id] ?: Date())
    )

    private fun answer(user: Profile, otherId: String, answer: String): Reply {
        val other = profiles[otherId] ?: return Reply(404)
        user.likes[otherId] = answer
        other.offeredAt.putIfAbsent(user.id, Date())
        val match = if (answer != "nope" && answer != "none" && likesUser(other, user)) matchBetween(user, other) else null
        return match?.let { Reply(200, matchJson(user, it)) } ?: Reply(204)
    }

    private fun actionMatch(user: Profile, otherId: String, answer: String, force: Boolean = false): Reply {
        val other = profiles[otherId] ?: return Reply(404)
        user.likes[otherId] = answer
        val match = if (force || likesUser(other, user)) matchBetween(user, other) else null
        return Reply(200, mapOf("items" to items(user), "match" to match?.let { matchJson(user, it) }))
    }

    private fun matchBetween(a: Profile, b: Profile) = matches.firstOrNull { setOf(it.a, it.b) == setOf(a.id, b.id) }
        ?: Match(newId(), a.id, b.id, Date()).also { matches.add(it) }

    private fun matchJson(user: Profile, m: Match): Map<String, Any?> {
        val other = profiles[if (m.a == user.id) m.b else m.a]!!
        return mapOf("id" to m.id, "offer" to offerJson(user, other), "time" to m.time)
    }

    private fun sendMessage(user: Profile, matchId: String, r: Request): Reply {
        val match = matches.firstOrNull { it.id == matchId && user.id in listOf(it.a, it.b) } ?: return Reply(404)
        val photo = r.files.values.firstOrNull()?.let { storePhoto(it) }
        val message = Message(newId(), match.id, user.id, r.form["message"], photo, Date())
        messages.add(message)
        return Reply(200, messageJson(user, message))
    }

    private fun messageJson(user: Profile, m: Message) = mapOf(
        "id" to m.id, "match" to matchJson(user, matches.first { it.id == m.matchId }), "ownMessage" to (m.from == user.id),
        "message" to m.text, "photo" to m.photo, "time" to m.time
    )

    private fun items(user: Profile) = user.items.keys.map { itemJson(user, it) }

    private fun itemJson(user: Profile, id: Int) = mapOf("itemId" to id, "uses" to user.items[id], "nextAvailableAt" to null)

    private fun boostJson(user: Profile) = mapOf("start" to user.boostStart, "end" to user.boostEnd, "multiplier" to 3.0)

    companion object {
        /** A few people around Helsinki city centre. */
        fun defaultSeed() = listOf(
            Profile("aino", "Aino", 27, 2, 1, 60.170, 24.940, description = "Coffee and long walks.", likesEveryone = true),
            Profile("emma", "Emma", 31, 2, 1, 60.180, 24.950, description = "Climbing on weekends."),
            Profile("sofia", "Sofia", 24, 2, 1, 60.160, 24.930, description = "Books, cats and jazz.", likesEveryone = true),
            Profile("elias", "Elias", 29, 1, 2, 60.175, 24.945, description = "I cook a mean risotto.", likesEveryone = true),
            Profile("leo", "Leo", 33, 1, 2, 60.190, 24.960, description = "Sailing in summer."),
            Profile("oliver", "Oliver", 26, 1, 2, 60.165, 24.925, description = "Runner and gamer.", likesEveryone = true)
        )

        /** A one-colour square, as a profile photo. */
        fun solidPng(seed: Int, size: Int = 64): ByteArray {
            val rgb = byteArrayOf((seed shr 16).toByte(), (seed shr 8).toByte(), seed.toByte())
            val raw = ByteArrayOutputStream().apply { repeat(size) { write(0); repeat(size) { write(rgb) } } }.toByteArray()
            fun chunk(type: String, data: ByteArray) = ByteArrayOutputStream().apply {
                val typed = type.toByteArray() + data
                write(int(data.size)); write(typed); write(int(CRC32().apply { update(typed) }.value.toInt()))
            }.toByteArray()
            val deflater = Deflater().apply { setInput(raw); finish() }
            val compressed = ByteArrayOutputStream().apply { val buf = ByteArray(4096); while (!deflater.finished()) write(buf, 0, deflater.deflate(buf)) }.toByteArray()
            return byteArrayOf(0x89.toByte(), 'P'.code.toByte(), 'N'.code.toByte(), 'G'.code.toByte(), 13, 10, 26, 10) +
                chunk("IHDR", int(size) + int(size) + byteArrayOf(8, 2, 0, 0, 0)) + chunk("IDAT", compressed) + chunk("IEND", ByteArray(0))
        }

        private fun int(v: Int) = byteArrayOf((v shr 24).toByte(), (v shr 16).toByte(), (v shr 8).toByte(), v.toByte())
    }
}
