/*
 * Keeps one shared DeviceSessionManager for the process and builds it on the first get call. The
 * build uses the application context, an encrypted store, an HttpURLConnection client, the Android
 * sinks, and endpoints derived from the stored widget identity. Endpoints are fixed when the
 * manager is built, so rebuild clears the cache to apply newer identity data.
 */
package com.valrelin.homewidgets

import android.content.Context

import com.valrelin.homewidgets.data.WidgetIdentity
import com.valrelin.homewidgets.session.CommandSink
import com.valrelin.homewidgets.session.DeviceSessionManager
import com.valrelin.homewidgets.session.SessionEndpoints
import com.valrelin.homewidgets.session.SessionHttp
import com.valrelin.homewidgets.session.SessionStore
import com.valrelin.homewidgets.session.UnpairSink

import java.util.concurrent.atomic.AtomicReference

/**
 * Process-wide [DeviceSessionManager], built lazily from the app [Context] with endpoints read from
 * the stored [WidgetIdentity] when the manager is created. Call [rebuild] to pick up changed endpoints.
 */
internal object DeviceSession {
    private val ref = AtomicReference<DeviceSessionManager?>(null)
    private val endpointsRef = AtomicReference<SessionEndpoints?>(null)

    fun get(context: Context): DeviceSessionManager {
        ref.get()?.let { return it }
        val app = context.applicationContext
        val endpoints = endpointsFor(app)
        // If another thread installs a manager first, compareAndSet fails and this instance is
        // dropped. The return below hands back whichever manager won.
        ref.compareAndSet(
            null,
            DeviceSessionManager(
                store = EncryptedSessionStore(app),
                http = HttpUrlSessionHttp(),
                endpoints = endpoints,
                unpairSink = AndroidUnpairSink(app),
                commandSink = AndroidCommandSink(app),
            ),
        )
        endpointsRef.set(endpoints)
        return ref.get()!!
    }

    /** Drop the cached manager and build a new one with freshly-read endpoints. */
    fun rebuild(context: Context) {
        // Clearing this first makes the following get take the build path instead of returning the
        // old manager.
        ref.set(null)
        endpointsRef.set(null)
        get(context)
    }

    private fun endpointsFor(context: Context): SessionEndpoints {
        val identity: WidgetIdentity? = WidgetIdentityStore.read(context)
        // With no identity or no device-api entry the base is empty, so each device URL is just
        // its path.
        val deviceApi = identity?.services?.get("device-api")?.trimEnd(*charArrayOf()).orEmpty()
        val hub = identity?.services?.get("")?.trimEnd(*charArrayOf())
        // tokenExchangeUrl is null when the hub lookup finds nothing, while the login and
        // heartbeat URLs are always built.
        return SessionEndpoints(
            deviceLoginUrl = "$deviceApi/device/v1/auth/login",
            heartbeatUrl = "$deviceApi/device/v1/devices/me/heartbeat",
            tokenExchangeUrl = hub?.let { "$it/device/v1/token-exchange" },
        )
    }
}
