/*
 * Picks the concrete types for the application instance, the HTTP downloader and the favorites
 * handlers, and builds them by reflection through their constructors. Because it is open and
 * instance is a mutable static, assigning a subclass can swap in other types. Creation always
 * reads the types from instance, not from the receiving object.
 */
package com.lanmetra.util

import com.lanmetra.thechurchapp.handlers.favorites.FavoritesHandlers
import com.lanmetra.util.http.AsyncHttpDownloader
import com.lanmetra.util.http.DownloadCallback
import java.lang.reflect.Type

open class ServiceRegistry {
    companion object {
        @JvmField
        var instance: ServiceRegistry = ServiceRegistry()

        // The configured types are instantiated reflectively
        fun createApplicationInstance(appKey: String): ApplicationInstance {
            val type: Class<ApplicationInstance> =
                instance.appStack.instanceType as Class<ApplicationInstance>
            val constructor = type.getConstructor(String::class.java)
            return constructor.newInstance(appKey)
        }

        @JvmStatic
        fun createDownloader(callback: DownloadCallback): AsyncHttpDownloader {
            val type: Class<AsyncHttpDownloader> =
                instance.downloaderType as Class<AsyncHttpDownloader>
            val constructor = type.getConstructor(DownloadCallback::class.java)
            return constructor.newInstance(callback)
        }
    }

    val appStack = AppStackManager()
    val downloaderType: Type = AsyncHttpDownloader::class.java

    val favoritesManagerType: Type = FavoritesHandlers::class.java
    /**
     * Built on first access from instance's type, which needs a public no-argument constructor.
     */
    val favoritesManager: FavoritesHandlers by lazy {
        val type: Class<FavoritesHandlers> =
            instance.favoritesManagerType as Class<FavoritesHandlers>
        val constructor = type.getConstructor()
        constructor.newInstance()
    }

    val isEnabled: Boolean = true
}
