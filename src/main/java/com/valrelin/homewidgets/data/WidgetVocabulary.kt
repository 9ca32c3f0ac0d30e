package com.valrelin.homewidgets.data

import org.json.JSONArray
import org.json.JSONObject

/**
 * Reads the vocabulary JSON carried in the widget payload. Only the known fields are read,
 * missing sections default to empty, and `$version` is exposed for the caller.
 */
class WidgetVocabulary(val root: JSONObject) {

    /**
     * A missing or non-integer `$version` reads as 1, so a payload without the field is treated as
     * the first version.
     */
    val version: Int = root.optInt("\$version", 1)

    /**
     * Each absent section becomes an empty object, so every lookup below returns null, empty or a
     * default instead of throwing.
     */
    private val kinds: JSONObject = root.optJSONObject("kinds") ?: JSONObject()
    private val envelope: JSONObject = root.optJSONObject("responseEnvelope") ?: JSONObject()
    private val macros: JSONObject = root.optJSONObject("macros") ?: JSONObject()

    fun isKnownKind(kind: String): Boolean = kinds.has(kind)

    fun knownKinds(): Set<String> = kinds.keys().asSequence().toSet()

    /** A kind's `responseShape` for a query id, or `null` if the kind/query doesn't declare one. */
    fun responseShapeFor(kind: String, queryId: String): String? {
        // An unknown kind, a missing `queries` block or an unknown query id all give null; an
        // empty `responseShape` string is also reported as null.
        val k = kinds.optJSONObject(kind) ?: return null
        return k.optJSONObject("queries")
            ?.optJSONObject(queryId)
            ?.optString("responseShape")
            ?.takeIf { it.isNotEmpty() }
    }

    /** Required/optional select ids of a kind's query, or `null` if it has no `select` block. */
    fun selectSpecFor(kind: String, queryId: String): Pair<List<String>, List<String>>? {
        val k = kinds.optJSONObject(kind) ?: return null
        val sel = k.optJSONObject("queries")?.optJSONObject(queryId)?.optJSONObject("select") ?: return null
        // Non-string entries make `getString` throw, while a missing array reads as an empty list.
        val required = sel.optJSONArray("required")?.let { a -> (0 until a.length()).map { a.getString(it) } } ?: emptyList()
        val optional = sel.optJSONArray("optional")?.let { a -> (0 until a.length()).map { a.getString(it) } } ?: emptyList()
        return required to optional
    }

    /** selectId → nature map for a kind; a missing nature reads as `"text"`. */
    fun visualNaturesFor(kind: String): Map<String, String> {
        val visual = kinds.optJSONObject(kind)?.optJSONObject("visual") ?: return emptyMap()
        val out = LinkedHashMap<String, String>()
        // Every `visual` entry must itself be an object, or `getJSONObject` throws; the map keeps
        // the JSON key order.
        for (k in visual.keys()) out[k] = visual.getJSONObject(k).optString("nature", "text")
        return out
    }

    /**
     * Row traversal for a response shape: where the rows live in the parsed payload and the
     * shape's cardinality. `rowsAt == null` when the shape declares no (or a null) `rowsAt`.
     */
    data class ShapeInfo(val rowsAt: String?, val cardinality: String)

    fun rowsAtFor(shape: String): ShapeInfo? {
        val shapes = envelope.optJSONObject("shapes") ?: return null
        /**
         * An undeclared shape returns null, which is distinct from a declared shape whose `rowsAt`
         * is null.
         */
        if (!shapes.has(shape)) return null
        val sh = shapes.getJSONObject(shape)
        /**
         * An explicit JSON null is checked first because `optString` would turn it into the string
         * "null".
         */
        val rowsAt = if (sh.isNull("rowsAt")) null else sh.optString("rowsAt")
        return ShapeInfo(rowsAt, sh.optString("cardinality", ""))
    }

    /** Ordered key namespaces flattened into each row (defaults to `["dims","measures"]`). */
    fun rowFlattenFrom(): List<String> {
        // A missing `row` block and a missing `flattenFrom` array both fall back to the same
        // order; an empty array yields an empty list.
        val row = envelope.optJSONObject("row") ?: return listOf("dims", "measures")
        val a = row.optJSONArray("flattenFrom") ?: return listOf("dims", "measures")
        return (0 until a.length()).map { a.getString(it) }
    }

    /** Which namespace wins for duplicate flattened keys (defaults to `"measures"`). */
    fun rowPrecedence(): String = envelope.optJSONObject("row")?.optString("precedence", "measures") ?: "measures"

    /** The body key the server uses for a failure reason. */
    fun errorBodyKey(): String = "error"

    /** Whether an inverted `activeHours` window (`from > to`) wraps past midnight; defaults to `true`. */
    fun activeHoursWrapsMidnight(): Boolean =
        root.optJSONObject("activeHours")?.optBoolean("wrapsMidnight", true) ?: true

    /** Macro anchor names the vocabulary declares. */
    fun macroAnchors(): Set<String> = macros.optJSONObject("anchors")?.keys()?.asSequence()?.toSet() ?: emptySet()

    /** Macro offset units the vocabulary declares. */
    fun macroOffsetUnits(): Set<String> = macros.optJSONObject("offsetUnits")?.keys()?.asSequence()?.toSet() ?: emptySet()

    /** The prefix of theme references (defaults to `$theme.`). */
    fun themeRefPrefix(): String = root.optString("themeRefPrefix", "\$theme.")

    companion object {
        /** Parse the vocabulary JSON. Throws on malformed input; the caller decides how to degrade. */
        fun parse(json: String): WidgetVocabulary = WidgetVocabulary(JSONObject(json))
    }
}
