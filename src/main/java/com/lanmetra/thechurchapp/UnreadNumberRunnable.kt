/*
 * When run, sets the chat badge to the count it was built with.
 */
package com.lanmetra.thechurchapp

import com.lanmetra.util.AppUtil

internal class UnreadNumberRunnable(private val number: Int) : Runnable {
    override fun run() {
        AppUtil.setChatBadgeNumber(number)
    }
}
