package com.valrelin.homewidgets

/** Status and optional body read from one HTTP attempt. */
data class RawReply(val status: Int, val body: String?)
