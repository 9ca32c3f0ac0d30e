package com.valrelin.homewidgets.session

/**
 * Hook chamado ao desparear, com o motivo.
 */
fun interface UnpairSink {
  /**
   * Receives the unpair reason as free text.
   */
  fun onUnpair(reason: String)
}
