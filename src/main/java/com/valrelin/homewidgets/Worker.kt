package com.valrelin.homewidgets

import android.content.Context
import com.valrelin.homewidgets.data.WidgetIdentity
import expo.modules.kotlin.Promise

/** The `sync` job: definitions and design tokens from the config server, then every installed widget painted live. */
internal object Worker {

  /** Always resolves [promise], with `ok`, `vocabularyVersion` and `error` from the sync. */
  fun process(context: Context, identity: WidgetIdentity, promise: Promise) {
    promise.resolve(try {
      val result = HomeWidgets.service(context).sync(identity)
      // Painting follows the sync so it uses fresh definitions. It also runs when the sync reports
      // not ok.
      Repainter.paintAll(context, identity, live = true)
      mapOf("ok" to result.ok, "vocabularyVersion" to result.vocabularyVersion, "error" to result.error)
    } catch (e: Exception) {
      // Any exception becomes an error answer, so the promise always resolves.
      mapOf("ok" to false, "code" to "error", "message" to (e.message ?: e.javaClass.simpleName))
    })
  }
}
