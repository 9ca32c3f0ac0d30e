package com.valrelin.homewidgets

import android.content.Context
import com.valrelin.homewidgets.data.TokenProvider
import com.valrelin.homewidgets.session.DeviceSessionManager

/** [TokenProvider] backed by the device session's widget token and refresh token. */
class SessionTokenProvider(context: Context) : TokenProvider {
    /**
     * Each token is read from the session at call time, not cached here, so refreshed values show
     * up.
     */
    private val session: DeviceSessionManager = DeviceSession.get(context)
    override fun currentToken(): String? = session.widgetToken()
    override fun refreshToken(): String? = session.widgetRefresh()
}
