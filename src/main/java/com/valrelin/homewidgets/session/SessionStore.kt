package com.valrelin.homewidgets.session

/**
 * Armazenamento das credenciais de sessão.
 */
interface SessionStore {
  /** Credenciais como JSON string, ou `null` se ausentes. */
  fun readCredentials(): String?
  /** Persiste as credenciais. */
  fun writeCredentials(json: String)
  /** Apaga as credenciais. */
  fun clear()
}
