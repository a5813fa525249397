/*
 * Defines the fixed strings that the connection code and its caller must agree on: the channel
 * name, the method names, the argument keys, the event names, the connection state values and one
 * view type. Nothing here holds state or runs logic; the nested objects only group the constants
 * by use. Both ends compare these values as exact text, so changing one changes what is matched on
 * the other side.
 */
package com.veltanex.frdp

/**
 * A singleton with no fields beyond constants, so it needs no setup and has no order of use. Each
 * const val is inlined into the code that reads it when that code is compiled, so after changing a
 * value, the code that uses it must be recompiled.
 */
object FrdpChannel {
    /**
     * The event and view names below also begin with this text and a slash. They are written out
     * in full rather than built from this constant, so renaming it leaves them unchanged.
     */
    const val name = "frdp"

    /**
     * Each method's string value is spelled exactly like its Kotlin name. Keep that match when
     * adding a method, so the identifier shows the text sent.
     */
    object Methods {
        const val getPlatformVersion = "getPlatformVersion"
        const val getSettingsCatalog = "getSettingsCatalog"
        const val validateConfiguration = "validateConfiguration"
        const val connect = "connect"
        const val disconnect = "disconnect"
        const val getSession = "getSession"
        const val getConnectionState = "getConnectionState"
        const val sendPointerEvent = "sendPointerEvent"
        const val sendKeyEvent = "sendKeyEvent"
        const val sendText = "sendText"
        const val releaseInput = "releaseInput"
        const val getSharedDirectory = "getSharedDirectory"
        const val getDiagnostics = "getDiagnostics"
        const val configureLogging = "configureLogging"
        const val writeLog = "writeLog"
        const val resize = "resize"
        const val setFullscreen = "setFullscreen"
        const val sendScrollEvent = "sendScrollEvent"
        const val sendTouchEvent = "sendTouchEvent"
        const val updateCursor = "updateCursor"
        const val synchronizeLocks = "synchronizeLocks"
        const val sendClipboardText = "sendClipboardText"
        const val activateCursor = "activateCursor"
        const val deactivateCursor = "deactivateCursor"
    }

    /**
     * Argument keys read from or written into call payloads. Like the method names, each value
     * equals its identifier. Two identical values would make two arguments share one key.
     */
    object Args {
        const val rdpFileContent = "rdpFileContent"
        const val host = "host"
        const val explicitFields = "explicitFields"
        const val port = "port"
        const val username = "username"
        const val password = "password"
        const val domain = "domain"
        const val desktopWidth = "desktopWidth"
        const val desktopHeight = "desktopHeight"
        const val desktopScaleFactor = "desktopScaleFactor"
        const val deviceScaleFactor = "deviceScaleFactor"
        const val ignoreCertificate = "ignoreCertificate"
        const val transport = "transport"
        const val enableAudio = "enableAudio"
        const val enableMicrophone = "enableMicrophone"
        const val enableTouch = "enableTouch"
        const val enableClipboard = "enableClipboard"
        const val redirectPrinters = "redirectPrinters"
        const val kind = "kind"
        const val text = "text"
        const val drives = "drives"
        const val keyCode = "keyCode"
        const val x = "x"
        const val y = "y"
        const val width = "width"
        const val height = "height"
        const val sessionId = "sessionId"
        const val message = "message"
        const val logicalWidth = "logicalWidth"
        const val logicalHeight = "logicalHeight"
        const val deltaX = "deltaX"
        const val deltaY = "deltaY"
        const val category = "category"
        const val code = "code"
        const val phase = "phase"
        const val isDown = "isDown"
        const val gatewayConfig = "gatewayConfig"
        const val clipboardText = "clipboardText"
        const val capsLock = "capsLock"
        const val numLock = "numLock"
        const val scrollLock = "scrollLock"
        const val png = "png"
        const val hotX = "hotX"
        const val hotY = "hotY"
        const val action = "action"
        const val pressure = "pressure"
        const val textureId = "textureId"
        const val nativeCode = "nativeCode"
        const val nativeArguments = "nativeArguments"
        const val nativeSettings = "nativeSettings"
        const val logDirectory = "logDirectory"
        const val logLevel = "logLevel"
        const val logModule = "logModule"
        const val performanceProfile = "performanceProfile"
        const val enableDynamicResolution = "enableDynamicResolution"
        const val renderingBackend = "renderingBackend"
        const val customColorDepth = "customColorDepth"
        const val disableClipboardPerformanceFallback = "disableClipboardPerformanceFallback"
        const val customAllowFontSmoothing = "customAllowFontSmoothing"
        const val customAllowDesktopComposition = "customAllowDesktopComposition"
        const val customDisableWallpaper = "customDisableWallpaper"
        const val customDisableFullWindowDrag = "customDisableFullWindowDrag"
        const val customDisableMenuAnimations = "customDisableMenuAnimations"
        const val customDisableThemes = "customDisableThemes"
        const val customGfxProgressive = "customGfxProgressive"
        const val customGfxProgressiveV2 = "customGfxProgressiveV2"
        const val customGfxPlanar = "customGfxPlanar"
        const val customGfxAvc444 = "customGfxAvc444"
        const val customGfxAvc444V2 = "customGfxAvc444V2"
        const val customGfxH264 = "customGfxH264"
        const val customGfxSurfaceCommandsEnabled = "customGfxSurfaceCommandsEnabled"
        const val customConnectionType = "customConnectionType"
        /**
         * Separate from desktopWidth and desktopHeight above, so the custom size and the plain
         * desktop size travel under different keys and do not overwrite each other.
         */
        const val customDesktopWidth = "customDesktopWidth"
        const val customDesktopHeight = "customDesktopHeight"
        const val connectTimeoutMs = "connectTimeoutMs"
        const val useSameCredentials = "useSameCredentials"
        const val bypassLocal = "bypassLocal"
        const val contactId = "contactId"
        const val buttons = "buttons"
        const val enabled = "enabled"
        const val scale = "scale"
        const val state = "state"
        const val viewWidth = "viewWidth"
        const val viewHeight = "viewHeight"
    }

    /**
     * The first two names are slash-separated paths beginning with the channel name. firstFrame is
     * a bare word with no prefix, so it follows a different naming form from the two stream names.
     */
    object Events {
        const val sessionEvents = "frdp/session/events"
        const val clipboardEvents = "frdp/clipboard/events"
        const val firstFrame = "firstFrame"
    }

    /**
     * The four connection state strings defined here. Code that switches on a state value needs a
     * branch for each one, and any other text is not one of these states.
     */
    object States {
        const val disconnected = "disconnected"
        const val connecting = "connecting"
        const val connected = "connected"
        const val error = "error"
    }

    object ViewTypes {
        /**
         * Uses the same "frdp/" prefix as the event names and, like them, is written as a literal.
         */
        const val rdpView = "frdp/view"
    }
}
