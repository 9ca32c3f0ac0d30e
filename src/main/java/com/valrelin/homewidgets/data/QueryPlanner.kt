package com.valrelin.homewidgets.data

/**
 * Resolves a [WidgetDefinition]'s queries into concrete requests given param values.
 *
 * Per query: raw param string `"$param.<key>"` → that param's value, EMPTY STRING when missing or
 * null; other macros via [DateMacros]; unknown macros / literals pass through raw.
 */
class QueryPlanner(
    private val vocab: WidgetVocabulary,
    private val macros: DateMacros,
    private val urls: ServiceUrlResolver,
) {

    /** Plan all queries, resolving params against [paramValues] (keyed by param key). */
    fun plan(def: WidgetDefinition, paramValues: Map<String, Any?>): List<PlannedQuery> =
        def.queries.map { q ->
            val resolved = resolveParams(q.params, paramValues)
            PlannedQuery(
                queryId = q.id,
                serviceId = q.serviceId,
                kind = def.kind,
                path = q.path,
                query = resolved,
                responseShape = vocab.responseShapeFor(def.kind, q.id),
                select = q.select,
                proxyPath = urls.proxyPath(q.serviceId, q.path, resolved),
            )
        }

    /** Plan the tap target (route + query, params/refs resolved). */
    fun planTap(def: WidgetDefinition, paramValues: Map<String, Any?>): PlannedTap =
        PlannedTap(def.tap.route, resolveParams(def.tap.query, paramValues))

    /** Resolve a query/tap params map into string → string. */
    private fun resolveParams(params: Map<String, Any?>, paramValues: Map<String, Any?>): Map<String, String> =
        params.mapValues { (_, raw) -> resolveValue(raw, paramValues) }

    /** Resolve one raw param value (a $param/$macro ref, or a literal). */
    private fun resolveValue(raw: Any?, paramValues: Map<String, Any?>): String {
        // Non-string values such as numbers or booleans use toString(); null becomes "".
        if (raw !is String) return raw?.toString().orEmpty()

        // A param reference is checked before date macros, so "$param.x" never reaches
        // macros.resolve.
        if (macros.looksLikeMacro(raw)) {
            // "$param.<key>" → that param's value (missing/null → "").
            val paramKey = paramReferenceKey(raw)
            // A missing key and a null value both give "", so the request still carries the param
            // name with an empty value.
            if (paramKey != null) return paramValues[paramKey]?.toString().orEmpty()

            // date/time macro
            macros.resolve(raw)?.let { return it }
            // unknown macro — pass through raw
            return raw
        }

        // plain literal — pass through unchanged
        return raw
    }

    /** `"$param.<key>"` → `<key>`, or null when [value] is not a param reference. */
    private fun paramReferenceKey(value: String): String? {
        val prefix = "\$param."
        if (!value.startsWith(prefix)) return null
        val key = value.substring(prefix.length)
        // A bare "$param." with no key is not a reference, and falls through to macro resolution.
        return if (key.isNotEmpty()) key else null
    }
}
