package com.valrelin.homewidgets

import android.content.Context
import com.valrelin.homewidgets.data.WidgetIdentity
import expo.modules.kotlin.Promise
import expo.modules.kotlin.modules.Module
import expo.modules.kotlin.modules.ModuleDefinition
import org.json.JSONException
import org.json.JSONObject

/**
 * Ponte JS ⇄ Android para os homewidgets MFE.
 */
class HomeWidgetsModule : Module() {

  /**
   * Read on every access, so a call made after the React context is gone throws here and is
   * returned by the surrounding catch as a "code: error" map.
   */
  private val ctx: Context
    get() = appContext.reactContext ?: throw IllegalStateException("Contexto Android indisponível")

  override fun definition() = ModuleDefinition {
    Name("HomeWidgets")

    /** Eventos nativos enviados ao app shell. */
    Events("onUnpair", "onCommand")
    OnCreate {
      AndroidOutboundRegistry.register(ctx)
      AndroidUnpairSink.set(ctx) { reason, at -> sendEvent("onUnpair", mapOf("reason" to reason, "at" to at)) }
      AndroidCommandSink.set(ctx) { cmd -> sendEvent("onCommand", mapOf("command" to cmd)) }
    }
    OnDestroy {
      // Clearing both sinks on destroy stops native code from sending events through a module that
      // no longer exists.
      AndroidUnpairSink.set(ctx, null)
      AndroidCommandSink.set(ctx, null)
    }

    /**
     * Deposita as credenciais do device (como string JSON) para o refresh em
     * background e agenda o worker.
     */
    AsyncFunction("depositSession") { json: Map<String, Any?>, promise: Promise ->
      promise.resolve(try {
        // The map is serialized to a JSON string because depositCredentials takes the document as
        // text.
        val doc = JSONObject(json).toString()
        if (DeviceSession.get(ctx).depositCredentials(doc)) {
          // The worker is scheduled only when the credentials were accepted; rejected ones return
          // "invalid-credentials" without scheduling.
          DeviceSessionWorker.ensureScheduled(ctx)
          mapOf("ok" to true)
        } else mapOf("ok" to false, "code" to "invalid-credentials")
      } catch (e: Exception) {
        mapOf("ok" to false, "code" to "error", "message" to (e.message ?: e.javaClass.simpleName))
      })
    }

    /** Lê o sessionToken corrente. */
    AsyncFunction("sessionToken") { promise: Promise ->
      promise.resolve(try {
        mapOf("ok" to true, "token" to DeviceSession.get(ctx).sessionToken())
      } catch (e: Exception) {
        mapOf("ok" to false, "code" to "error", "message" to (e.message ?: e.javaClass.simpleName))
      })
    }

    /** O shell lê o sinal de unpair pendente e drena os comandos pendentes. */
    AsyncFunction("consumePendingSignals") { promise: Promise ->
      promise.resolve(try {
        val unpair = AndroidUnpairSink.read(ctx)
        val cmds = AndroidCommandSink.drain(ctx)
        mapOf(
          "ok" to true,
          "unpairReason" to unpair?.first,
          "unpairAt" to unpair?.second,
          "commands" to cmds,
        )
      } catch (e: Exception) {
        mapOf("ok" to false, "code" to "error", "message" to (e.message ?: e.javaClass.simpleName))
      })
    }

    /** Desfaz o pareamento do device e cancela o refresh em background. */
    AsyncFunction("forceUnpair") { reason: String, promise: Promise ->
      promise.resolve(try {
        DeviceSession.get(ctx).forceUnpair(reason)
        // This runs only if forceUnpair returned normally; if it throws, the background refresh
        // stays scheduled.
        DeviceSessionWorker.cancel(ctx)
        mapOf("ok" to true)
      } catch (e: Exception) {
        mapOf("ok" to false, "code" to "error", "message" to (e.message ?: e.javaClass.simpleName))
      })
    }

    /** Limpa o sinal de unpair após o shell o consumir. */
    AsyncFunction("clearUnpair") { promise: Promise ->
      promise.resolve(try {
        AndroidUnpairSink.clear(ctx)
        mapOf("ok" to true)
      } catch (e: Exception) {
        mapOf("ok" to false, "code" to "error", "message" to (e.message ?: e.javaClass.simpleName))
      })
    }

    /**
     * Grava o contexto estável do dispositivo (tenant/tema/layout) que o
     * widget usa.
     */
    AsyncFunction("configureIdentity") { config: Map<String, Any?>, promise: Promise ->
      promise.resolve(guard {
        val id = HomeWidgets.identityFrom(config)
        // The identity must be stored before rebuild, because the rebuilt Session reads the stored
        // identity.
        storeIdentity(id)
        // Reconstrói a Session com a identidade gravada e (re)agenda o refresh headless.
        DeviceSession.rebuild(ctx)
        DeviceSessionWorker.ensureScheduled(ctx)
        // The key joins the three ids with "::", e.g. tenant "t1", theme "dark", layout "grid"
        // gives "t1::dark::grid".
        mapOf("ok" to true, "tenantKey" to "${id.tenantId}::${id.themeId}::${id.layoutId}")
      })
    }

    /**
     * Sincroniza os widgets com o estado recebido.
     */
    AsyncFunction("sync") { input: Map<String, Any?>, promise: Promise ->
      // The promise is handed to Worker.process, which resolves it; input parsing also runs off the
      // JS thread.
      inBackground(promise) { Worker.process(ctx, HomeWidgets.inputFrom(input), promise) }
    }

    /** Repinta os instalados sem voltar ao servidor. */
    AsyncFunction("repaint") { promise: Promise ->
      inBackground(promise) { Repainter.repaintAll(ctx, promise) }
    }

    /** Roda o heartbeat periódico. */
    AsyncFunction("runHeartbeat") { promise: Promise ->
      inBackground(promise) { Repainter.runHeartbeat(ctx, promise) }
    }

    /**
     * Refresh headless imediato ("atualizar agora"), numa thread própria.
     */
    AsyncFunction("refreshNow") { promise: Promise ->
      inBackground(promise) { BackgroundRefresh.run(ctx, promise) }
    }

    /** Expected-delay do próximo refresh em background (ms). */
    AsyncFunction("nextRefreshDelayMs") { promise: Promise ->
      promise.resolve(try {
        mapOf("ok" to true, "delayMs" to DeviceSession.get(ctx).nextRefreshDelayMs())
      } catch (e: Exception) {
        mapOf("ok" to false, "code" to "error", "message" to (e.message ?: e.javaClass.simpleName))
      })
    }

    /** Lista os ids dos widgets instalados desta identidade. */
    AsyncFunction("widgetIds") { config: Map<String, Any?>, promise: Promise ->
      promise.resolve(guard {
        mapOf("ok" to true, "ids" to HomeWidgets.service(ctx).widgetIds(HomeWidgets.identityFrom(config)))
      })
    }
  }

  @Throws(JSONException::class)
  private fun storeIdentity(id: WidgetIdentity) {
    WidgetIdentityStore.write(ctx, id)
  }

  /**
   * Runs [block], which resolves [promise], on its own thread. A failure before it does (the context
   * lookup or input parsing) resolves [promise] with [guard]'s error shape.
   */
  private fun inBackground(promise: Promise, block: () -> Unit) = Thread(Runnable {
    try {
      block()
    } catch (e: Exception) {
      promise.resolve(guard { throw e })
    }
  }).start()

  /**
   * This returns the same error shape as the inline try blocks. It catches Exception only, so
   * Errors still propagate.
   */
  private inline fun guard(block: () -> Map<String, Any?>): Map<String, Any?> = try {
    block()
  } catch (e: Exception) {
    mapOf("ok" to false, "code" to "error", "message" to (e.message ?: e.javaClass.simpleName))
  }
}
