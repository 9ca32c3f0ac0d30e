package com.valrelin.homewidgets.session

/** A minimal HTTP reply: [status] plus an optional [body]. */
data class HttpReply(val status: Int, val body: String?)
