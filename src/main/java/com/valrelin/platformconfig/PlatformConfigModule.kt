/*
 * Expo module PlatformConfig whose async read looks up a fixed list of string resource names in
 * the app package and resolves with a key-to-value map. Errors never reject the promise; they
 * resolve as a single __error entry.
 */
package com.valrelin.platformconfig

import expo.modules.kotlin.Promise
import expo.modules.kotlin.modules.Module
import expo.modules.kotlin.modules.ModuleDefinition

class PlatformConfigModule : Module() {
  companion object {
    /**
     * Only names listed here are read, in this order.
     */
    private val STRING_KEYS = listOf(
      "platform_bootstrap_mode",
      "platform_base_url",
      "platform_tenant_id",
      "platform_tenant_slug",
      "platform_theme_id",
      "platform_layout_id",
      "platform_forest_id",
      "platform_realm_id",
      "platform_app_scheme",
    )
  }

  override fun definition() = ModuleDefinition {
    Name("PlatformConfig")

    // Lê as strings de configuração de plataforma dos recursos do app;
    // chaves ausentes viram null. Devolvemos as strings cruas (sem parse).
    AsyncFunction("read") { promise: Promise ->
      val result: Map<String, String?> = try {
        val reactContext = appContext.reactContext
        if (reactContext == null) {
          mapOf("__error" to "reactContext indisponível")
        } else {
          val res = reactContext.resources
          val pkg = reactContext.packageName
          val values = mutableMapOf<String, String?>()
          for (key in STRING_KEYS) {
            val id = res.getIdentifier(key, "string", pkg)
            // getIdentifier returns 0 for an unknown name, so that key maps to null.
            values[key] = if (id != 0) res.getString(id) else null
          }
          values
        }
      } catch (e: Exception) {
        // Falls back to the class name when the exception has no message.
        mapOf("__error" to (e.message ?: e.javaClass.simpleName))
      }
      promise.resolve(result)
    }
  }
}
