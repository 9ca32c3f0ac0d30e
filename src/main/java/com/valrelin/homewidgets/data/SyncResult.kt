/*
 * Outcome of one config sync: success flag, parsed vocabulary version, or error text.
 */
package com.valrelin.homewidgets.data

data class SyncResult(val ok: Boolean, val vocabularyVersion: Int?, val error: String?)
