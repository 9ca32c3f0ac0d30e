package com.valrelin.homewidgets.session

/**
 * Resultado de um refresh(), tipado em vez de exceções.
 */
sealed class RefreshResult {
  /**
   * Refresh succeeded; the new access token is the only payload carried.
   */
  data class Refreshed(val accessToken: String) : RefreshResult()

  /** O refresh token foi rejeitado definitivamente. */
  data class DefinitiveRejected(val reason: String) : RefreshResult()

  /** Falha transitória. */
  data class Transient(val reason: String) : RefreshResult()

  /** Não há credencial no storage — nada a renovar. */
  data object NoCredential : RefreshResult()
}
