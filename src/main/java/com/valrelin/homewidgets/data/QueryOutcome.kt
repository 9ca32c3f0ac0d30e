package com.valrelin.homewidgets.data

/** Outcome of executing one planned query. */
sealed class QueryOutcome {
    /** Success: the query's row array (each row a `Map<String, Any?>`). */
    data class Success(val rows: List<Map<String, Any?>>) : QueryOutcome()

    /** Failure: a reason and a status code. */
    data class Failure(val reason: String, val status: Int) : QueryOutcome()
}
