package com.lanmetra.thechurchapp.handlers.favorites

import com.lanmetra.util.ServiceRegistry
import java.lang.reflect.InvocationTargetException
import java.lang.reflect.Type
import java.util.HashMap

/**
 * The collection of [FavoritesHandler]s.
 */
open class FavoritesHandlers {
    companion object {
        /**
         * Gets the current [FavoritesHandlers].
         *
         * @return The current [FavoritesHandlers].
         */
        @JvmStatic
        val instance: FavoritesHandlers
            get() = ServiceRegistry.instance.favoritesManager
    }

    /**
     * The favorites handlers by name.
     */
    private val handlers: HashMap<String, FavoritesHandler>

    /**
     * Gets the handler for a favorites type.
     *
     * @param favoritesType The favorites type.
     * @return The associated handler.
     */
    fun getHandler(favoritesType: FavoritesType): FavoritesHandler? {
        // Favorites types without a registered handler return null rather than throwing.
        return when (favoritesType) {
            FavoritesType.APPS -> handlers["apps"]
            FavoritesType.MEDIA_ITEMS -> handlers["mediaItems"]
            FavoritesType.MEDIA_SERIES -> handlers["mediaSeries"]
            else -> null
        }
    }

    /**
     * Construct the handlers.
     */
    @Suppress("UNCHECKED_CAST")
    @Throws(IllegalAccessException::class, InstantiationException::class, NoSuchMethodException::class, InvocationTargetException::class)
    constructor() {
        handlers = HashMap()

        // The handler type must be a FavoritesHandler subclass with a public constructor taking a
        // FavoritesType, or getConstructor throws NoSuchMethodException.
        val clazz = getHandlerType() as Class<FavoritesHandler>
        val handlerConstructor = clazz.getConstructor(FavoritesType::class.java)
        // Each key here must match a key read in getHandler; a mismatch makes that lookup return
        // null.
        handlers["apps"] = handlerConstructor.newInstance(FavoritesType.APPS)
        handlers["mediaItems"] = handlerConstructor.newInstance(FavoritesType.MEDIA_ITEMS)
        handlers["mediaSeries"] = handlerConstructor.newInstance(FavoritesType.MEDIA_SERIES)
    }

    /**
     * Retrieves the favorites handler type.
     *
     * @return The favorites handler type.
     */
    protected open fun getHandlerType(): Type? {
        return FavoritesHandler::class.java
    }
}
