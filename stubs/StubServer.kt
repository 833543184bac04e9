// 本地替身服务器（stand-in）：代替应用连不上的两个服务端——种花宝典内容服务器与短信验证码登录服务器，
// 只用于本机运行与测试，不进应用本身。内容来自旁边的 stubs/content.json（可用系统属性
// flower.stub.content 指向别的文件）。start() 在 127.0.0.1 的空闲端口启动，并把系统属性
// flower.api.baseUrl 指向自己，应用的 NetworkManager 由此改连替身。
//
// Endpoints (under <base> = http://127.0.0.1:<port>/api/), all answering {code, message, data}
// with code 1 for success:
//   GET  baodian/modules
//   GET  baodian/categories?module=
//   GET  baodian/articles?module=&categoryId=&size=     (list items carry no contentHtml)
//   GET  baodian/articles/{id}
//   GET  baodian/calendar?module=&region=
//   POST auth/sendCode {phone}        remembers a random 6-digit code, see lastCodeFor()
//   POST auth/login    {phone, code}  token + user for the remembered code, code 1001 otherwise
// The Authorization header of the latest API request is kept, see lastAuthorization().
package stubs

import com.google.gson.GsonBuilder
import com.google.gson.JsonObject
import com.google.gson.JsonParser
import com.sun.net.httpserver.HttpExchange
import com.sun.net.httpserver.HttpServer
import java.io.File
import java.net.InetAddress
import java.net.InetSocketAddress
import java.net.URLDecoder
import java.security.SecureRandom
import java.util.Locale
import java.util.UUID
import java.util.concurrent.ConcurrentHashMap
import java.util.concurrent.Executors

object StubServer {

    /** The property NetworkManager reads for its base URL. */
    const val BASE_URL_PROPERTY = "flower.api.baseUrl"

    /** Optional path of another content file. */
    const val CONTENT_PROPERTY = "flower.stub.content"

    private const val CODE_OK = 1
    private const val CODE_BAD_REQUEST = 400
    private const val CODE_NOT_FOUND = 404
    private const val CODE_WRONG_SMS_CODE = 1001

    private val gson = GsonBuilder().serializeNulls().create()
    private val random = SecureRandom()
    private val smsCodes = ConcurrentHashMap<String, String>()
    private val PHONE = Regex("^1\\d{10}$")

    @Volatile
    private var lastAuth: String? = null
    private var server: HttpServer? = null
    private var baseUrl = ""
    private lateinit var content: Content

    /**
     * Starts the server on the first call and returns its base URL (ending with '/'); later calls
     * return the same URL. Every call points [BASE_URL_PROPERTY] at this server again.
     *
     * The server lives as long as this class: Robolectric loads test classes once per sandbox, so
     * a JVM with several sandboxes runs one server per sandbox. Calling start() before each test
     * keeps the property on the server whose state (codes, headers) that test can read.
     */
    @Synchronized
    fun start(): String {
        if (server == null) {
            content = loadContent()
            val s = HttpServer.create(InetSocketAddress(InetAddress.getByName("127.0.0.1"), 0), 0)
            s.createContext("/api/") { ex -> handle(ex) }
            s.executor = Executors.newCachedThreadPool { r -> Thread(r, "stub-server").apply { isDaemon = true } }
            s.start()
            server = s
            baseUrl = "http://127.0.0.1:${s.address.port}/api/"
        }
        System.setProperty(BASE_URL_PROPERTY, baseUrl)
        return baseUrl
    }

    /** The code last sent to [phone], or null if none was asked for. */
    fun lastCodeFor(phone: String): String? = smsCodes[phone]

    /** The Authorization header of the latest API request, or null if it had none. */
    fun lastAuthorization(): String? = lastAuth

    // ---------- 请求分发 ----------

    private fun handle(ex: HttpExchange) {
        try {
            val path = ex.requestURI.path.removePrefix("/api/")
            lastAuth = ex.requestHeaders.getFirst("Authorization")
            val query = parseQuery(ex.requestURI.rawQuery)
            val get = ex.requestMethod == "GET"
            val post = ex.requestMethod == "POST"
            when {
                get && path == "baodian/modules" -> reply(ex, ok(content.modules.sortedBy { it.sortOrder }))
                get && path == "baodian/categories" -> reply(ex, categories(query["module"]))
                get && path == "baodian/articles" -> reply(ex, articles(query))
                get && path.startsWith("baodian/articles/") -> reply(ex, article(path.removePrefix("baodian/articles/")))
                get && path == "baodian/calendar" -> reply(ex, calendar(query["module"], query["region"]))
                post && path == "auth/sendCode" -> reply(ex, sendCode(readBody(ex)))
                post && path == "auth/login" -> reply(ex, login(readBody(ex)))
                else -> reply(ex, fail(CODE_NOT_FOUND, "接口不存在：${ex.requestMethod} $path"), status = 404)
            }
        } catch (e: Exception) {
            reply(ex, fail(500, "替身服务器出错：${e.message}"), status = 500)
        } finally {
            ex.close()
        }
    }

    // ---------- 内容 ----------

    private fun categories(module: String?): Map<String, Any?> {
        if (module.isNullOrBlank()) return fail(CODE_BAD_REQUEST, "缺少栏目参数")
        if (content.modules.none { it.code == module }) return fail(CODE_NOT_FOUND, "栏目不存在：$module")
        return ok(content.categories.filter { it.module == module }.map { categoryJson(it) })
    }

    /**
     * Filters by module (through each article's category) and by category, keeps the file order,
     * then cuts the list to size.
     */
    private fun articles(query: Map<String, String>): Map<String, Any?> {
        val size = query["size"]?.let { it.toIntOrNull() ?: return fail(CODE_BAD_REQUEST, "size 不是数字：$it") } ?: 20
        if (size < 1) return fail(CODE_BAD_REQUEST, "size 至少为 1")
        val module = query["module"]
        if (module != null && content.modules.none { it.code == module }) {
            return fail(CODE_NOT_FOUND, "栏目不存在：$module")
        }
        val categoryId = query["categoryId"]?.let {
            it.toIntOrNull() ?: return fail(CODE_BAD_REQUEST, "categoryId 不是数字：$it")
        }
        if (categoryId != null && categoryOf(categoryId) == null) {
            return fail(CODE_NOT_FOUND, "分类不存在：$categoryId")
        }
        val items = content.articles
            .filter { module == null || categoryOf(it.categoryId)?.module == module }
            .filter { categoryId == null || it.categoryId == categoryId }
            .take(size)
            .map { articleJson(it, withBody = false) }
        return ok(mapOf("items" to items))
    }

    private fun article(rawId: String): Map<String, Any?> {
        val id = rawId.toIntOrNull() ?: return fail(CODE_BAD_REQUEST, "文章编号不是数字：$rawId")
        val a = content.articles.find { it.id == id } ?: return fail(CODE_NOT_FOUND, "文章不存在或已下架")
        return ok(articleJson(a, withBody = true))
    }

    /** A known region without rows for the module gives an empty list. */
    private fun calendar(module: String?, region: String?): Map<String, Any?> {
        if (module.isNullOrBlank() || region.isNullOrBlank()) return fail(CODE_BAD_REQUEST, "缺少栏目或地区参数")
        if (content.modules.none { it.code == module }) return fail(CODE_NOT_FOUND, "栏目不存在：$module")
        if (region !in content.regions) return fail(CODE_NOT_FOUND, "暂不支持该地区：$region")
        val rows = content.calendar
            .filter { it.module == module && it.region == region }
            .sortedBy { it.month }
            .map {
                linkedMapOf<String, Any?>(
                    "month" to it.month,
                    "sowing" to it.sowing,
                    "planting" to it.planting,
                    "cutting" to it.cutting,
                    "transplant" to it.transplant,
                    "harvest" to it.harvest,
                )
            }
        return ok(rows)
    }

    private fun categoryOf(id: Int): Category? = content.categories.find { it.id == id }

    private fun categoryJson(c: Category) = linkedMapOf<String, Any?>(
        "id" to c.id,
        "name" to c.name,
        "parentTypeValue" to c.parentTypeValue,
        "imageUrl" to c.imageUrl,
        "icon" to c.icon,
    )

    /** Articles carry no cover picture here, so the app shows its placeholder. */
    private fun articleJson(a: Article, withBody: Boolean): Map<String, Any?> {
        val json = linkedMapOf<String, Any?>(
            "id" to a.id,
            "title" to a.title,
            "coverUrl" to null,
            "categoryName" to categoryOf(a.categoryId)?.name,
            "viewCount" to a.viewCount,
            "likeCount" to a.likeCount,
        )
        if (withBody) json["contentHtml"] = a.contentHtml
        return json
    }

    // ---------- 登录 ----------

    private fun sendCode(body: JsonObject?): Map<String, Any?> {
        val phone = body?.string("phone")
        if (phone == null || !PHONE.matches(phone)) return fail(CODE_BAD_REQUEST, "请输入正确的手机号")
        smsCodes[phone] = "%06d".format(Locale.ROOT, random.nextInt(1_000_000))
        return ok(null, "验证码已发送")
    }

    /** The code stays valid after a login, so the same phone can log in again. */
    private fun login(body: JsonObject?): Map<String, Any?> {
        val phone = body?.string("phone")
        val code = body?.string("code")
        if (phone == null || !PHONE.matches(phone)) return fail(CODE_BAD_REQUEST, "请输入正确的手机号")
        if (code.isNullOrBlank() || smsCodes[phone] != code) {
            return fail(CODE_WRONG_SMS_CODE, "验证码错误，请检查后重新输入")
        }
        val user = linkedMapOf<String, Any?>(
            "token" to UUID.randomUUID().toString().replace("-", ""),
            "phone" to phone,
            "nickname" to "花友${phone.takeLast(4)}",
            "avatar" to null,
        )
        return ok(user, "登录成功")
    }

    // ---------- 工具 ----------

    private fun ok(data: Any?, message: String = "成功") =
        linkedMapOf<String, Any?>("code" to CODE_OK, "message" to message, "data" to data)

    private fun fail(code: Int, message: String) =
        linkedMapOf<String, Any?>("code" to code, "message" to message, "data" to null)

    private fun reply(ex: HttpExchange, body: Map<String, Any?>, status: Int = 200) =
        send(ex, status, "application/json; charset=utf-8", gson.toJson(body).toByteArray(Charsets.UTF_8))

    private fun send(ex: HttpExchange, status: Int, type: String, bytes: ByteArray) {
        ex.responseHeaders.set("Content-Type", type)
        ex.sendResponseHeaders(status, bytes.size.toLong())
        ex.responseBody.use { it.write(bytes) }
    }

    private fun readBody(ex: HttpExchange): JsonObject? {
        val text = ex.requestBody.use { it.readBytes().toString(Charsets.UTF_8) }
        return runCatching { JsonParser.parseString(text).asJsonObject }.getOrNull()
    }

    private fun JsonObject.string(key: String): String? =
        get(key)?.takeIf { it.isJsonPrimitive }?.asString?.trim()

    private fun parseQuery(raw: String?): Map<String, String> =
        raw.orEmpty().split('&').filter { it.isNotEmpty() }.associate { pair ->
            val key = pair.substringBefore('=')
            val value = pair.substringAfter('=', "")
            URLDecoder.decode(key, Charsets.UTF_8) to URLDecoder.decode(value, Charsets.UTF_8)
        }

    /**
     * The file beside this one, relative to the working directory (the repository root under
     * Maven), unless [CONTENT_PROPERTY] names another; the class path is the fallback.
     */
    private fun loadContent(): Content {
        val file = File(System.getProperty(CONTENT_PROPERTY) ?: "stubs/content.json")
        val text = if (file.isFile) {
            file.readText(Charsets.UTF_8)
        } else {
            StubServer::class.java.getResourceAsStream("/stubs/content.json")
                ?.use { it.readBytes().toString(Charsets.UTF_8) }
                ?: error("找不到替身数据文件：${file.absolutePath}")
        }
        return gson.fromJson(text, Content::class.java)
    }

    // content.json 的结构；各字段含义见该文件。
    private class Content(
        val regions: List<String>,
        val modules: List<Module>,
        val categories: List<Category>,
        val articles: List<Article>,
        val calendar: List<CalendarRow>,
    )

    private class Module(val code: String, val name: String, val subtitle: String, val sortOrder: Int)

    private class Category(
        val id: Int,
        val module: String,
        val name: String,
        val parentTypeValue: String?,
        val imageUrl: String?,
        val icon: String?,
    )

    private class Article(
        val id: Int,
        val categoryId: Int,
        val title: String,
        val viewCount: Int,
        val likeCount: Int,
        val contentHtml: String,
    )

    private class CalendarRow(
        val module: String,
        val region: String,
        val month: Int,
        val sowing: String?,
        val planting: String?,
        val cutting: String?,
        val transplant: String?,
        val harvest: String?,
    )
}
