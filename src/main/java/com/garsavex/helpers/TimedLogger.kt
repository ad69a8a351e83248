/*
 * Logs messages through TwLog under one tag, with elapsed times in milliseconds. progress measures
 * from the last progress call, or from creation for the first call. total measures from creation.
 * Each method returns this, so calls can be chained.
 */
package com.garsavex.helpers

class TimedLogger(val tag: String) {

    private val start = System.currentTimeMillis()
    private var current = start

    constructor(clazz: Class<*>) : this(clazz.simpleName)

    fun progress(message: String): TimedLogger {
        val newCurrent = System.currentTimeMillis()

        TwLog.i(tag, "$message\nCOMPLETED IN: ${newCurrent - current}ms")

        // Moving the mark here makes the next progress time only its own step.
        current = newCurrent
        return this
    }

    fun message(message: String): TimedLogger {
        TwLog.i(tag, message)

        return this
    }

    fun message(message: String, throwable: Throwable): TimedLogger {
        TwLog.e(tag, message, throwable)

        return this
    }

    fun total(message: String): TimedLogger {
        TwLog.i(tag, "$message\nCOMPLETED IN: ${System.currentTimeMillis() - start}ms")

        return this
    }
}
