package com.valrelin.homewidgets.data

/**
 * Config-refresh flow, invoked when the widget's data must be (re)loaded:
 *
 *  1. [WidgetStore.switchTenant] keyed by (tenantId, themeId, layoutId) —
 *     switched to before anything is fetched.
 *  2. GET `$configUrl` (`/api/widgets/{themeId}/{layoutId}`). On 401, call
 *     [TokenProvider.refreshToken] and retry exactly once.
 *  3. Parse the bundle.
 *  4. Store to the tenant-scoped offline cache.
 *  5. GET design tokens (`/api/design-tokens/{themeId}`).
 *
 * Run this off the main thread — it blocks on HTTP.
 */
class WidgetConfigSync(
    private val http: WidgetHttpClient,
    private val store: WidgetStore,
    private val tokenProvider: TokenProvider,
) {
    fun sync(identity: WidgetIdentity): SyncResult {
        val tenantKey = TenantScope.keyOf(identity)
        // Switched before any fetch or write, so nothing is read from or written to another
        // tenant's cache.
        store.switchTenant(tenantKey) // enforce isolation before anything is read

        val resolver = ServiceUrlResolver(identity)

        // 2. Widgets config — with 401-refresh-and-retry.
        val configUrl = resolver.absolute("config-manager", "/api/widgets/${identity.themeId}/${identity.layoutId}", emptyMap())
        val widgetResult = getWithRefresh(configUrl)
        // Any non-2xx status, or a missing body, fails the sync before the cache is touched.
        if (widgetResult.status !in 200..299 || widgetResult.body == null) {
            return SyncResult(ok = false, vocabularyVersion = null, error = "widgets: http-${widgetResult.status}")
        }

        // 3. Parse.
        val bundle = try {
            // The body is parsed before it is stored, so unparsable config never replaces the
            // cached definitions.
            WidgetJson.parseBundle(widgetResult.body)
        } catch (e: Exception) {
            // A null exception message leaves the error as "widgets: parse-error " with nothing
            // after it.
            return SyncResult(ok = false, vocabularyVersion = null, error = "widgets: parse-error ${e.message ?: ""}")
        }

        // 4. Store to the tenant-scoped offline cache.
        store.writeDefinitions(tenantKey, widgetResult.body)

        // 5. Design tokens.
        val tokensUrl = resolver.absolute("config-manager", "/api/design-tokens/${identity.themeId}", emptyMap())
        val tokensResult = getWithRefresh(tokensUrl)
        // Tokens are stored only on success; otherwise the earlier cached tokens stay and the sync
        // still reports ok.
        if (tokensResult.status in 200..299 && tokensResult.body != null) {
            store.writeTokens(tenantKey, tokensResult.body)
        }
        // A failed token fetch is tolerated.

        return SyncResult(ok = true, vocabularyVersion = bundle.vocabularyVersion, error = null)
    }

    /**
     * GET with a single 401 → [TokenProvider.refreshToken] → retry. Only one
     * retry, so an unrecoverable session can't loop.
     */
    private fun getWithRefresh(url: String): HttpResult {
        var result = http.get(url, tokenProvider.currentToken())
        // Only a 401 triggers a refresh; other errors are returned as they are.
        if (result.status == 401) {
            val refreshed = tokenProvider.refreshToken()
            // With no refreshed token the original 401 result is returned.
            if (refreshed != null) {
                result = http.get(url, refreshed)
            }
        }
        return result
    }
}
