/*
 * Wraps OkHttp for blocking GET and POST calls that return the response body as text, and for a
 * callback-driven download that streams a URL into a local file. Each call builds a fresh client
 * whose interceptor adds a Client: Android header to every request. get and post also attach a
 * cookie jar backed by this instance's cookieStore, so cookies set by one response are sent on
 * later get or post calls to the same host. The read timeout is shared instance state that get and
 * post both read.
 */
package com.example.store_helper.utils

import android.util.Log
import com.velnevo.wms.utils.TestUtil
import java.io.File
import java.io.FileOutputStream
import java.io.IOException
import java.io.InputStream
import java.util.concurrent.TimeUnit
import okhttp3.Call
import okhttp3.Callback
import okhttp3.Cookie
import okhttp3.CookieJar
import okhttp3.FormBody
import okhttp3.HttpUrl
import okhttp3.Interceptor
import okhttp3.MediaType.Companion.toMediaType
import okhttp3.OkHttpClient
import okhttp3.Request
import okhttp3.RequestBody
import okhttp3.Response
import org.json.JSONObject

class HttpUtil {

    /**
     * Keyed by host alone, so different ports and paths of one host share cookies. Each save
     * replaces that host's whole list instead of merging with it.
     */
    private val cookieStore = HashMap<String, List<Cookie>>()
    /**
     * Seconds. -1 means not set; the first get or post swaps it for TIMEOUT. downFile never reads
     * it.
     */
    private var timeout = -1L

    /**
     * Affects only get and post calls made after it.
     */
    fun setTimeOut(time: Long) {
        this.timeout = time
    }

    /**
     * Blocks until the response arrives. On Android's main thread the network call throws, and the
     * catch turns that into an empty string. Returns the body text on a 2xx status, an empty
     * string on any other status or exception, and null only when a successful response has no
     * body.
     */
    fun get(urlStr: String): String? {
        val request: Request
        var response: Response

        try {
            if (timeout == -1L) {//没有设置超时则用默认超时值
                timeout = TIMEOUT
            }
            val client: OkHttpClient = OkHttpClient().newBuilder()
                    .addInterceptor(object : Interceptor {
                        override fun intercept(chain: Interceptor.Chain): Response {
                            val request = chain.request()
                                    .newBuilder()
                                    .header("Client", "Android")
                                    .build()
                            return chain.proceed(request)
                        }
                    })
                    .readTimeout(timeout, TimeUnit.SECONDS)
                    .cookieJar(object : CookieJar {
                        override fun loadForRequest(url: HttpUrl): List<Cookie> {
                            // An unseen host gets an empty list, because loadForRequest has to
                            // return a non-null list.
                            var cookies: List<Cookie>? = cookieStore[url.host]
                            if (cookies == null) {
                                cookies = ArrayList()
                            }
                            return cookies
                        }

                        override fun saveFromResponse(url: HttpUrl, cookies: List<Cookie>) {
                            cookieStore[url.host] = cookies
                        }
                    })

                    .build()

            request = Request.Builder().url(urlStr).build()
            response = client.newCall(request).execute()
            if (!response.isSuccessful) {
                // The body is not read on this branch, so closing the response here releases its
                // connection.
                response.close()
                return ""
            } else {
                // string() reads the whole body into memory and closes it.
                return response.body?.string()

            }

        } catch (e: Exception) {
            println(e)
            return ""

        } finally {
            println("finally")
        }
    }

    /**
     * With null or MEDIA_TYPE_FORM, params become a url-encoded form. With MEDIA_TYPE_JSON, they
     * become a JSON object of string values, e.g. {a=1} is sent as {"a":"1"}. Results follow the
     * same rules as get.
     */
    fun post(urlStr: String, params: Map<String,String>?, mediaType: String?): String? {
        val request: Request
        var response: Response
        try {
            if (timeout == -1L) {//没有设置超时则用默认超时值
                timeout = TIMEOUT
            }
            val client: OkHttpClient = OkHttpClient().newBuilder()
                    .addInterceptor(object : Interceptor {
                        override fun intercept(chain: Interceptor.Chain): Response {
                            val request = chain.request()
                                    .newBuilder()
                                    .header("Client", "Android")
                                    .build()
                            return chain.proceed(request)
                        }
                    })
                    .readTimeout(timeout, TimeUnit.SECONDS)
                    .cookieJar(object : CookieJar {
                        override fun loadForRequest(url: HttpUrl): List<Cookie> {
                            var cookies: List<Cookie>? = cookieStore[url.host]
                            if (cookies == null) {
                                cookies = ArrayList()
                            }
                            return cookies
                        }

                        override fun saveFromResponse(url: HttpUrl, cookies: List<Cookie>) {
                            cookieStore[url.host] = cookies
                        }
                    })
                    .build()

            var builder: Request.Builder = Request.Builder().url(urlStr)
            if (mediaType == MEDIA_TYPE_FORM || mediaType == null) {
                val formBody = FormBody.Builder()
                if (params != null) {
                    for ((key, value) in params) {
                        formBody.add(key, value)
                    }
                }
                builder.post(formBody.build());
            } else if (mediaType == MEDIA_TYPE_JSON) {
                // With null params the JSON body is an empty string, not {}.
                var json: String = ""
                if (params != null) {
                    json = JSONObject(params).toString()
                }
                builder.post(RequestBody.create(MEDIA_TYPE_JSON.toMediaType(), json));
            } else if (mediaType == MEDIA_TYPE_BINARY) {

            }




            request = builder.build()
            response = client.newCall(request).execute()
            TestUtil.pe("http response", response)
            if (!response.isSuccessful) {
                response.close()
                return ""
            } else {
                return response.body?.string()
            }

        } catch (e: Exception) {
            println(e)
            return ""

        } finally {
            println("finally")
        }
    }

    /**
     * Returns at once. The transfer runs on an OkHttp dispatcher thread, so every listener method
     * is called from that thread and not from the caller's. Connect and read timeouts are one hour
     * each, and no cookie jar is attached.
     */
    fun downFile(url: String, filename: String, listener: OnDownloadListener) {

        val client: OkHttpClient = OkHttpClient().newBuilder()
                .addInterceptor(object : Interceptor {
                    override fun intercept(chain: Interceptor.Chain): Response {
                        val request = chain.request()
                                .newBuilder()
                                .header("Client", "Android")
                                .build()
                        return chain.proceed(request)
                    }
                })
                .readTimeout(3600L, TimeUnit.SECONDS)
                .connectTimeout(3600L, TimeUnit.SECONDS)
                .build()

        val request = Request.Builder()
                .url(url)
                .build()

        val call = client.newCall(request)
        //异步
        call.enqueue(object : Callback {
            // Reached for failures such as DNS errors or timeouts. HTTP error statuses arrive in
            // onResponse instead.
            override fun onFailure(call: Call, e: IOException) {
                listener.onFail()
            }

            override fun onResponse(call: Call, response: Response) {
                var currentLength = 0
                var len = 0
                var input: InputStream? = null
                // Each read moves at most 2 KB, and onProgress fires once per read.
                val buf = ByteArray(2 * 1024)

                var output: FileOutputStream? = null
                try {
                    input = response.body?.byteStream()
                    // An error status (404, say) is a failed download: its page is not saved.
                    if (!response.isSuccessful) throw IOException("HTTP ${response.code}")
                    // Used only to compute the progress percentage.
                    val totalLength = response.body?.contentLength() ?: 1L
                    val file = File(filename)
                    // An existing file is reused, and FileOutputStream truncates it before
                    // writing.
                    if (!file.exists()) {
                        try {
                            file.createNewFile()
                        } catch (e: IOException) {
                            Log.d("IOException", e.message)
                        }

                    }
                    output = FileOutputStream(file)
                    // The also block stores each read count in len. The loop ends when read
                    // returns -1.
                    while (input?.read(buf).also { it?.let { len = it } } != -1) {
                        output.write(buf, 0, len)
                        currentLength += len
                        // For example, with totalLength 10000 and 5120 bytes written, 5120 * 1.0 /
                        // 10000 * 100 = 51.2, which is reported as 51.
                        listener.onProgress((currentLength * 1.0f / totalLength * 100).toInt())
                    }
                    output.flush()
                    // Called only after the whole stream is written and flushed.
                    listener.onSuccess(file)
                } catch (e: Exception) {
                    e.printStackTrace()
                    // Every exception lands here, including the IOException raised for a non-2xx
                    // status. Bytes already written to the file are left in place.
                    listener.onFail()
                } finally {
                    // Each close has its own try, so a failure closing input does not stop output
                    // from being closed.
                    run {
                        try {
                            if (input != null) {
                                input.close()
                            }
                        } catch (e: IOException) {
                            e.printStackTrace()
                        }
                        try {
                            if (output != null) {
                                output.close()
                            }
                        } catch (e: IOException) {
                            e.printStackTrace()
                        }
                    }
                }
            }
        })
    }

    /**
     * Implementations run on OkHttp's background thread. onSuccess and onFail are mutually
     * exclusive for a given onResponse call, and progress is an integer percentage.
     */
    interface OnDownloadListener {
        fun onSuccess(saveFile: File)

        fun onProgress(progress: Int)

        fun onFail()
    }

    /**
     * post compares its mediaType argument with these strings by value. Callers must pass them
     * exactly; for example, the JSON one includes its charset suffix.
     */
    companion object {
        val GET = 1;
        val POST = 2;
        val TIMEOUT = 60L
        var MEDIA_TYPE_JSON = "application/json; charset=utf-8"
        var MEDIA_TYPE_FORM = "application/x-www-form-urlencoded"
        var MEDIA_TYPE_BINARY = "application/octet-stream"
    }
}
