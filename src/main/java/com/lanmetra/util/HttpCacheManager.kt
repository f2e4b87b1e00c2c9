/*
 * Installs the platform HttpResponseCache in a folder of the app cache directory, sized to the
 * smaller of 128 MB and the device cache quota, and reads cached entries back as raw responses,
 * decoded bytes or ETags. A side map from original URLs to their redirect targets, held in an
 * LruCache and stored as JSON in the default preferences, lets a lookup fall back to the target's
 * cached entry. The map and Gson stay null until initialize runs, directly or through
 * initializeAsync, so redirect stores and lookups do nothing before then. flushToDisk writes both
 * the map and the cache out.
 */
package com.lanmetra.util

import android.content.Context
import android.net.http.HttpResponseCache
import android.os.AsyncTask
import android.os.Build
import android.os.storage.StorageManager
import android.util.Log
import androidx.collection.LruCache
import com.google.gson.Gson
import com.google.gson.GsonBuilder
import com.google.gson.InstanceCreator
import com.google.gson.reflect.TypeToken
import com.lanmetra.thechurchapp.TheChurchApp
import java.io.File
import java.io.IOException
import java.lang.reflect.Type
import java.net.CacheResponse
import java.net.URI
import java.util.Locale
import java.util.zip.GZIPInputStream
import kotlin.math.min

object HttpCacheManager {
    private const val logTag: String = "CacheManager"

    private const val cacheDirName: String = "http"
    private const val cacheSizeMb: Int = 128
    private const val maxRedirectEntries: Int = 1000

    /**
     * A Float, so dividing byte counts by it gives fractional megabytes for the log lines.
     */
    private const val bytesPerMb: Float = 1024 * 1024F
    private const val redirectMapPrefKey: String = "HTTP_REDIRECT_KEY_MAP"

    /**
     * Set in initialize and passed to Gson so it knows the generic map type to build when loading.
     */
    private var redirectMapType: Type? = null

    // Maps original URLs to the URLs they were redirected to, persisted in preferences
    private var redirectKeyMap: LruCache<String, String>? = null
    private var gson: Gson? = null

    /**
     * Returns null both before initialize and when the URL has no entry; it locks on the same map
     * instance as storeRedirect and saveRedirectMap.
     */
    private fun lookupRedirect(url: String) = redirectKeyMap?.let {
        synchronized(it) { redirectKeyMap?.get(url) }
    }

    /**
     * Replaces the empty map built in initialize with the stored one; with no stored string, the
     * empty map stays.
     */
    private fun loadRedirectMap() {
        val prefs = TheChurchApp.getDefaultPreferences()
        prefs.getString(redirectMapPrefKey, null)?.let { mapStr ->
            redirectKeyMap = gson?.fromJson(mapStr, redirectMapType)
        }
    }

    private fun saveRedirectMap() {
        // Serializes under the map's lock so a concurrent storeRedirect cannot change it
        // mid-write.
        val mapStr = redirectKeyMap?.let { synchronized(it) { gson?.toJson(it) } }
        mapStr?.let { str ->
            TheChurchApp.getDefaultPreferences().edit().apply {
                putString(redirectMapPrefKey, str)
                // commit writes synchronously, so the value is stored before flushToDisk goes on
                // to flush the cache.
                commit()
            }
        }
    }

    // Falls back to the cached response of the redirect target when the URL itself is not cached
    fun getCachedResponse(url: String?, method: String?): CacheResponse? {
        try {
            // The lookup says gzip is accepted, so a matched entry may hold a gzip body;
            // getCachedBytes checks Content-Encoding for that.
            val headers = mapOf("Accept-Encoding" to listOf("gzip"))
            val cache = HttpResponseCache.getInstalled()
            val requestMethod = method ?: "GET"
            var response = cache?.get(URI(url), requestMethod, headers)
            if (response != null) return response

            // A null url already throws in URI above; every exception ends in the catch, which
            // logs and returns null.
            lookupRedirect(url!!)?.let {
                response = cache?.get(URI(it), requestMethod, headers)
            }
            return response
        } catch (e: Exception) {
            Log.w(logTag, "Cached response not available", e)
        }
        return null
    }

    /**
     * Call this synchronously once instead of initializeAsync()
     */
    fun initialize() {
        // 128 * 1048576 = 134217728 bytes before any quota limit.
        var claimableSpace = (cacheSizeMb * bytesPerMb).toLong()
        // getCacheQuotaBytes exists from API 26; if it throws, the 128 MB default stays.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            val sm = TheChurchApp.getAppContext().getSystemService(
                Context.STORAGE_SERVICE
            ) as StorageManager
            try {
                claimableSpace = min(
                    claimableSpace,
                    sm.getCacheQuotaBytes(StorageManager.UUID_DEFAULT) - 1
                )
            } catch (e: Exception) {}
        }

        try {
            // size() is the bytes already stored, turned into MB only for logging; if install
            // fails, the rest of initialization still runs.
            val actualCacheSize = HttpResponseCache.install(
                File(
                    TheChurchApp.getAppContext().cacheDir,
                    cacheDirName
                ), claimableSpace
            ).size() / bytesPerMb
            val mbSpace = claimableSpace / bytesPerMb
            Log.i(logTag, "HTTP Cache Size: $actualCacheSize MB, Capacity: $mbSpace MB")
        } catch (e: Exception) {
            Log.w(logTag, "HTTP response cache installation failed", e)
        }

        // Each call starts a fresh map; redirects stored before this call were dropped, since the
        // map was null.
        redirectKeyMap = LruCache(maxRedirectEntries)
        redirectMapType = CacheTypeToken().type
        gson = GsonBuilder().registerTypeAdapter(
            redirectMapType,
            CacheInstanceCreator
        ).create()

        loadRedirectMap()
    }

    fun releaseResponse(response : CacheResponse?) {
        try {
            response?.body?.close()
        } catch (e: Exception) {}
    }

    /**
     * Subclassing TypeToken keeps the generic type LruCache<String, String> for Gson.
     */
    class CacheTypeToken : TypeToken<LruCache<String, String>>()

    fun initializeAsync() {
        /**
         * Runs initialize on the shared pool; callers get no signal when it finishes, and failures
         * are only logged.
         */
        CacheInitTask().executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR)
    }

    class CacheInitTask : AsyncTask<Void, Void, Void>() {
        @Deprecated("Deprecated in Java")
        override fun doInBackground(vararg params: Void?): Void? {
            try {
                initialize()
            } catch (e: Exception) {
                Log.e(logTag, "Failed to initialize: " + e.message)
            }

            return null
        }
    }

    fun getCachedBytes(url: String?, method: String?): ByteArray? {
        var response: CacheResponse? = null
        try {
            response = getCachedResponse(url, method)
            // Only the first Content-Encoding value is read, lowercased for the gzip check.
            val encoding = response?.headers?.get("Content-Encoding")?.get(0)?.lowercase(Locale.getDefault())
            val encoded = if (encoding?.contains("gzip") == true) {
                GZIPInputStream(response?.body)
            } else response?.body
            // Reads the whole body into memory; closing the gzip wrapper also closes the body
            // under it.
            val bytes = encoded?.readBytes()
            encoded?.close()
            if (bytes != null) Log.i(logTag, "Found cached data for url: $url")
            return bytes
        } catch (e: Exception) {
            Log.w(logTag, "Cached data not available", e)
            // Only the failure path needs this, because the success path already closed the
            // stream.
            releaseResponse(response)
        }
        return null
    }

    @Throws(IOException::class)
    fun getCachedEtag(url: String?, method: String?): String? {
        val response = getCachedResponse(url, method)
        // Only headers are needed, so the body is closed before the ETag is read.
        releaseResponse(response)
        return response?.headers?.get("etag")?.get(0)
    }

    /**
     * Gson builds the map through this, so a loaded map keeps the 1000-entry cap.
     */
    private object CacheInstanceCreator : InstanceCreator<LruCache<String, String>> {
        override fun createInstance(type: Type?): LruCache<String, String> =
            LruCache(maxRedirectEntries)
    }

    fun flushToDisk() {
        saveRedirectMap()
        HttpResponseCache.getInstalled()?.flush()
        Log.i(logTag, "HTTP Cache written to filesystem")
    }

    /**
     * Does nothing before initialize; past 1000 entries the least recently used one is dropped.
     */
    fun storeRedirect(originalUrl: String, redirectUrl: String) {
        redirectKeyMap?.let {
            synchronized(it) { redirectKeyMap?.put(originalUrl, redirectUrl) }
        }
    }

}
