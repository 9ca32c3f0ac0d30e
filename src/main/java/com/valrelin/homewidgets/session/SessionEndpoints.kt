package com.valrelin.homewidgets.session

/** URLs dos endpoints de sessão. */
data class SessionEndpoints(
  /** URL de login do dispositivo. */
  val deviceLoginUrl: String,
  /** URL do heartbeat. */
  val heartbeatUrl: String,
  /** URL de troca de token — opcional. */
  val tokenExchangeUrl: String? = null,
)
