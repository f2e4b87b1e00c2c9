/*
 * When run, refreshes the root instance's auth session, doing nothing if no session exists;
 * promptLogin posts it to the main looper.
 */
package com.lanmetra.thechurchapp

import com.lanmetra.util.ApplicationInstance

internal class PromptLoginRunnable : Runnable {
    override fun run() {
        val instance = ApplicationInstance.getRootInstance()
        val authSession = instance.authManager.session
        authSession?.refresh(null, null, true, instance)
    }
}
