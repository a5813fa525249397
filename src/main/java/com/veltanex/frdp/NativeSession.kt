/*
 * Declares JNI functions from the frdp_plugin library, which the companion object loads before any
 * NativeSession is used. Session calls take the Long handle returned by create, while
 * onNativeEvent and onNativeSize pass their arguments to the optional listeners.
 */
package com.veltanex.frdp

import android.view.Surface

class NativeSession {
    companion object {
        init {
            System.loadLibrary("frdp_plugin")
        }
    }

    external fun create(id: String): Long
    external fun setSurface(handle: Long, surface: Surface?)
    external fun connect(handle: Long, json: String): String?
    external fun metadata(handle: Long, texture: Long): String
    external fun command(handle: Long, method: String, json: String): String?
    external fun stop(handle: Long)
    external fun destroy(handle: Long)
    external fun lastError(handle: Long): String?
    external fun diagnostics(): String
    external fun settingsCatalog(): String
    external fun configurationSummary(json: String): String
    external fun configureStorage(path: String)
    external fun configureLogging(path: String, level: Int): String
    external fun writeLog(level: Int, module: String, message: String)

    /**
     * While a listener is null its callback is dropped; each call reads the field again, so
     * listeners can be swapped later.
     */
    var event: ((String) -> Unit)? = null
    var size: ((Int, Int) -> Unit)? = null

    fun onNativeEvent(json: String) {
        event?.invoke(json)
    }

    fun onNativeSize(width: Int, height: Int) {
        size?.invoke(width, height)
    }
}
