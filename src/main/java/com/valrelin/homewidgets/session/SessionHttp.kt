package com.valrelin.homewidgets.session

/** Cliente HTTP injetável. */
interface SessionHttp {
  /** POST de um corpo JSON autenticado com o token `bearer`. */
  fun postJson(url: String, bearer: String?, body: String): HttpReply
}
