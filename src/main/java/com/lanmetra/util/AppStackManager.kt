/*
 * Keeps an ordered stack of ApplicationInstance objects, with index 0 as the base and a separate
 * current index. The currentInstance getter creates a first instance when the stack is empty and
 * clamps the index, while its setter removes every entry above the chosen one. popInstance and
 * popTo remove entries from the current index downward. Accessors such as baseInstance,
 * parentInstance and previousInstance read fixed positions, and the parent and utility lookups
 * depend on FeedClient's dispatched flag. backup copies the list so that restoreBackup can later
 * pop back to the base and re-append the saved entries above it.
 */
package com.lanmetra.util

import android.util.Log
import com.lanmetra.thechurchapp.MainActivity
import com.lanmetra.thechurchapp.TheChurchApp
import com.lanmetra.thechurchapp.api.FeedClient
import com.lanmetra.thechurchapp.handlers.favorites.FavoritesHandlers
import com.lanmetra.thechurchapp.handlers.favorites.FavoritesType
import java.lang.reflect.Type

open class AppStackManager {

    /**
     * Entries added by getInstanceByKey go on top without moving currentInstanceIndex.
     */
    private val instances: ArrayList<ApplicationInstance> = ArrayList()
    open val instanceType: Type
        get() {
            return ApplicationInstance::class.java
        }

    /**
     * Null until the first backup; it holds references to the same instance objects as the stack.
     */
    private var backupInstances: ArrayList<ApplicationInstance>? = null

    var currentInstance: ApplicationInstance
        get() {
            // The getter never returns from an empty stack: it pushes a new instance, so reading
            // currentInstance can change stackSize from 0 to 1.
            if (instances.size == 0) {
                instances.add(ServiceRegistry.createApplicationInstance("YOUR_APP_KEY"))
            }

            // An index of -1, or one past the end such as 3 with three entries, is reset to the
            // last entry, so reading also repairs currentInstanceIndex.
            if (currentInstanceIndex < 0 || currentInstanceIndex > instances.size - 1) {
                currentInstanceIndex = instances.size - 1
            }
            return instances[currentInstanceIndex]
        }
        set(value) {
            var instance: ApplicationInstance? = null
            // Walks down from the top and removes every entry above the first one identical to
            // value; if value is absent, all entries are removed and the next read creates a new
            // default instance.
            for (index in instances.size - 1 downTo 0) {
                instance = instances[index]
                if (instance === value) {
                    currentInstanceIndex = index
                    break
                }

                instances.removeAt(index)
                instance = null
            }

            // instance is non-null only when the loop stopped on a match, so nothing is logged for
            // an absent value.
            if (instance != null) {
                Log.d(TAG, String.format("setCurrentInstance:: App Key: %s Is Sub App: %b", instance.appKey, instance.isSubApp))
            }
        }

    /**
     * With one entry or none, this falls back to currentInstance, which may create the default
     * instance.
     */
    val baseInstance: ApplicationInstance
        get() = if (instances.size > 1) instances[0] else currentInstance

    /**
     * Same rule as utilityInstance: the second entry when the dispatched flag is set and there is
     * more than one entry, otherwise the root instance.
     */
    val utilityOrRootInstance: ApplicationInstance
        get() = if (FeedClient.getDispatchedFlag() && instances.size > 1) instances[1] else ApplicationInstance.getRootInstance()

    open val parentInstance: ApplicationInstance?
        get() = if ((FeedClient.getDispatchedFlag() || baseInstance.isContainerApp) && instances.size > 1) {
            instances[1]
        } else ApplicationInstance.getRootInstance()

    /**
     * Returns null if no parent or previous instance exists.
     */
    val previousInstance: ApplicationInstance?
        get() {
            // Reads the entry just below the end of the list, regardless of currentInstanceIndex.
            return if (instances.size > 1) {
                instances[instances.size - 2]
            } else null
        }

    val stackSize: Int
        get() {
            return instances.size
        }

    val utilityInstance: ApplicationInstance
        get() = if (FeedClient.getDispatchedFlag() && instances.size > 1) instances[1] else ApplicationInstance.getRootInstance()

    private var currentInstanceIndex = -1

    val activeInstance: ApplicationInstance
        get() {
            val currentInstance = currentInstance
            // Prefers the current instance only when StringUtils.isNotEmpty reports sessions on
            // its auth manager; otherwise the base instance is used.
            return if (StringUtils.isNotEmpty(currentInstance.authManager?.sessions)) currentInstance else baseInstance
        }

    fun containsAppKey(appKey: String?): Boolean {
        if (appKey == null) {
            return false
        }

        for (instance in instances) {
            if (instance.appKey.equals(appKey, ignoreCase = true)) {
                return true
            }
        }
        return false
    }

    /**
     * Returns a reference to the existing app instance if found; otherwise creates a new instance,
     * adds it to the stack, and returns it.
     *
     * @param appKey the app key of the instance to find
     * @return the existing app instance associated with the specified app key or a new instance if not found
     */
    fun getInstanceByKey(appKey: String): ApplicationInstance {
        // Iterate through instance stack backwards to find the app instance.
        for (index in instances.indices.reversed()) {
            // With duplicate keys, the entry nearest the top wins.
            val instance = instances[index]
            if (instance.appKey.equals(appKey, ignoreCase = true)) {
                return instance
            }
        }

        // App instance not found so create a new one.
        val instance = ServiceRegistry.createApplicationInstance(appKey)
        instances.add(instance)
        return instance
    }

    /**
     * Pop to the specified instance.
     */
    fun popTo(instance: ApplicationInstance) {
        if (currentInstance === instance) {
            return
        }

        // Each popInstance removes the entry at currentInstanceIndex and moves the index down one,
        // so the loop walks toward the base until the getter returns instance.
        while (currentInstance !== instance) {
            popInstance()
        }
    }

    /**
     * Clears the sapToken and every session of each stacked instance, then refreshes the apps
     * favorites handler when the root has favorites enabled.
     */
    fun clearSessions() {
        for (instance in this.instances) {
            instance.appUser.sapToken = null
            if (instance.authManager?.sessions != null) {
                for (session in instance.authManager.sessions) {
                    session.clear()
                }
            }
        }

        if (ApplicationInstance.getRootInstance().isFavoritesEnabled) {
            val favoritesClient = FavoritesHandlers.instance.getHandler(FavoritesType.APPS)
            favoritesClient!!.refresh()
        }
    }

    /**
     * Removes the entry at currentInstanceIndex, which need not be the last one; e.g. index 2 in a
     * four-entry stack removes the third entry and leaves index 1. An index of -1 removes nothing
     * and returns null.
     */
    fun popInstance(): ApplicationInstance? {
        if (currentInstanceIndex >= 0) {
            val currentInstance = instances[currentInstanceIndex]
            Log.d(TAG, "Removing instance " + currentInstance.appKey)
            instances.removeAt(currentInstanceIndex)
            currentInstanceIndex--
            return currentInstance
        }

        return null
    }

    fun clearBackup() {
        backupInstances?.clear()
    }

    fun restoreBackup() {
        if (backupInstances != null && backupInstances!!.size > 0) {
            // Backup position 0 is skipped because the base stays after popTo; e.g. saved [A, B,
            // C] and current [A, D] become [A, B, C] with index 2.
            popTo(baseInstance)
            if (backupInstances!!.size > 1) {
                for (index in 1 until backupInstances!!.size) {
                    instances.add(backupInstances!!.get(index))
                }

            }

            this.currentInstanceIndex = this.instances.size - 1

            // Clearing here means a second restoreBackup does nothing until backup runs again.
            clearBackup()

            // When the dispatched flag is set and the restored top is the root, the activity is
            // finished; otherwise a MainActivity is given the restored instance.
            if (FeedClient.getDispatchedFlag() && this.currentInstance === ApplicationInstance.getRootInstance()) {
                TheChurchApp.getCurrentActivity().finish()
            } else if (TheChurchApp.getCurrentActivity() is MainActivity) {
                (TheChurchApp.getCurrentActivity() as MainActivity).applyInstance(currentInstance)
            }
        }
    }

    fun backup() {
        // An empty stack leaves any earlier backup untouched.
        if (instances.size <= 0) {
            return
        }

        if (backupInstances == null) {
            backupInstances = ArrayList<ApplicationInstance>()
        }

        backupInstances?.clear()

        for (instance in this.instances) {
            backupInstances?.add(instance)
        }
    }

    companion object {

        private const val TAG = "AppStackManager"

    }

}
