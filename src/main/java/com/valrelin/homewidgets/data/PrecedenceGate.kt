package com.valrelin.homewidgets.data

/**
 * Compatibility precedence, evaluated before painting against the EMBEDDED vocabulary:
 *
 *  1. `minVocab` (default 1) not greater than embedded `version`, AND
 *  2. `kind` is known
 *  → else {@link GateDecision.UpdateApp}.
 *
 * The passed [bundleVocabularyVersion] is not used for the decision.
 */
class PrecedenceGate(private val vocab: WidgetVocabulary) {

    /**
     * Two checks in order: the minVocab check runs first, so a definition that fails both is
     * reported as a minVocab mismatch.
     */
    fun evaluate(def: WidgetDefinition, bundleVocabularyVersion: Int): GateDecision {
        val embedded = vocab.version
        // A missing minVocab counts as 1, which any embedded version of 1 or more satisfies.
        val min = def.minVocab ?: 1

        if (min > embedded) {
            return GateDecision.UpdateApp("minVocab $min > embedded $embedded")
        }
        // Runs only once the version check has passed.
        if (!vocab.isKnownKind(def.kind)) {
            return GateDecision.UpdateApp("unknown kind '${def.kind}' (embedded v$embedded)")
        }
        return GateDecision.Paint
    }
}
