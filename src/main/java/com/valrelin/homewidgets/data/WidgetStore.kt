package com.valrelin.homewidgets.data

/**
 * Cache boundary. Holds three classes of records, each keyed by tenant:
 *  - definitions: the last-synced [WidgetBundle] per tenant,
 *  - snapshots: last-good resolved query rows + as-of per widget,
 *  - tokens: the last design-token document per tenant.
 */
interface WidgetStore {
    fun currentTenantKey(): String?

    /** Switch the store to [tenantKey]. */
    fun switchTenant(tenantKey: String)

    /**
     * Null means nothing is stored for that tenant.
     */
    fun readDefinitions(tenantKey: String): String?
    fun writeDefinitions(tenantKey: String, json: String)

    /**
     * Snapshot records are scoped by tenant and widget, so identical widget ids under different
     * tenants never share rows.
     */
    fun readSnapshot(tenantKey: String, widgetId: String): String?
    fun writeSnapshot(tenantKey: String, widgetId: String, json: String)

    /**
     * Null here makes the service render with an empty token set.
     */
    fun readTokens(tenantKey: String): String?
    fun writeTokens(tenantKey: String, json: String)
}
