// Stand-in for the RxHttp library (package rxhttp), which no registry here serves: only the members
// the app calls, doing real HTTP over okhttp, parsing with gson and downloading with rxjava3.
package rxhttp

import com.google.gson.Gson
import com.google.gson.reflect.TypeToken
import io.reactivex.rxjava3.core.Observable
import io.reactivex.rxjava3.core.Scheduler
import io.reactivex.rxjava3.schedulers.Schedulers
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext
import okhttp3.FormBody
import okhttp3.HttpUrl.Companion.toHttpUrl
import okhttp3.OkHttpClient
import okhttp3.Request
import java.io.File
import java.io.FileOutputStream
import java.io.IOException
import java.lang.reflect.Type

class RxHttp private constructor(private val method: String, private val url: String) {

    private val mParams = LinkedHashMap<String, String>()
    private var mAssemblyEnabled = true

    fun add(key: String, value: Any?) = apply { mParams[key] = value?.toString() ?: "" }

    fun addAll(map: Map<String, *>) = apply { map.forEach { (k, v) -> add(k, v) } }

    /** false: the global parameter assembly leaves this request alone */
    fun setAssemblyEnabled(enabled: Boolean) = apply { mAssemblyEnabled = enabled }

    private fun request(): Request {
        if (mAssemblyEnabled) onParamAssembly?.invoke(this)
        val fullUrl = if (url.startsWith("http")) url else baseUrl + url
        if (method == "GET") {
            val httpUrl = fullUrl.toHttpUrl().newBuilder()
            mParams.forEach { (k, v) -> httpUrl.addQueryParameter(k, v) }
            return Request.Builder().url(httpUrl.build()).build()
        }
        val form = FormBody.Builder()
        mParams.forEach { (k, v) -> form.add(k, v) }
        return Request.Builder().url(fullUrl).post(form.build()).build()
    }

    /** Runs the request and parses the whole body as [type] */
    fun <T> toAwait(type: Type) = Await<T> {
        withContext(Dispatchers.IO) {
            client.newCall(request()).execute().use {
                if (!it.isSuccessful) throw IOException("HTTP ${it.code}")
                gson.fromJson<T>(it.body!!.charStream(), type)
            }
        }
    }

    /**
     * Downloads to [localPath], resuming after the bytes already there. Progress, the result and
     * the end all arrive on [scheduler], so no progress is reported after a dispose on it.
     */
    fun asAppendDownload(localPath: String, scheduler: Scheduler, onProgress: (Progress) -> Unit): Observable<String> =
        Observable.create<Any> { emitter ->
            // A failure after a dispose has no one to go to
            try {
                val file = File(localPath)
                val start = file.length()
                val call = client.newCall(request().newBuilder().header("Range", "bytes=$start-").build())
                emitter.setCancellable { call.cancel() }
                call.execute().use { response ->
                    // 416: nothing left after the bytes already there
                    if (response.code != 416) {
                        if (!response.isSuccessful) throw IOException("HTTP ${response.code}")
                        val append = response.code == 206
                        val body = response.body!!
                        var current = if (append) start else 0L
                        val total = current + body.contentLength()
                        var percent = -1
                        FileOutputStream(file, append).use { out ->
                            val buffer = ByteArray(8192)
                            body.byteStream().use { input ->
                                while (true) {
                                    val read = input.read(buffer)
                                    if (read < 0) break
                                    out.write(buffer, 0, read)
                                    current += read
                                    val progress = Progress(current, total)
                                    if (progress.progress != percent) {
                                        percent = progress.progress
                                        emitter.onNext(progress)
                                    }
                                }
                            }
                        }
                    }
                }
                emitter.onNext(localPath)
                emitter.onComplete()
            } catch (e: IOException) {
                emitter.tryOnError(e)
            }
        }.subscribeOn(Schedulers.io())
            .observeOn(scheduler)
            .doOnNext { if (it is Progress) onProgress(it) }
            .ofType(String::class.java)

    companion object {
        private val client = OkHttpClient()
        private val gson = Gson()
        private var onParamAssembly: ((RxHttp) -> Unit)? = null

        /** Host that relative urls go to */
        var baseUrl = ""

        /** Adds the common parameters to every request that keeps assembly enabled */
        fun setOnParamAssembly(assembly: (RxHttp) -> Unit) {
            onParamAssembly = assembly
        }

        fun postForm(url: String) = RxHttp("POST", url)

        fun get(url: String) = RxHttp("GET", url)
    }
}

class Progress(val currentSize: Long, val totalSize: Long) {
    val progress: Int
        get() = if (totalSize > 0) (currentSize * 100 / totalSize).toInt() else 0
}

class Await<T>(private val block: suspend () -> T) {
    suspend fun await(): T = block()
}

inline fun <reified T> RxHttp.toParser(): Await<T> = toAwait(object : TypeToken<T>() {}.type)

fun <T> Await<T>.delay(millis: Long) = Await {
    kotlinx.coroutines.delay(millis)
    await()
}
