package com.valrelin.homewidgets

import android.content.Context

import com.valrelin.homewidgets.data.TokenProvider
import com.valrelin.homewidgets.data.WidgetHttpClient
import com.valrelin.homewidgets.data.WidgetIdentity
import com.valrelin.homewidgets.data.WidgetSnapshotService
import com.valrelin.homewidgets.data.WidgetStore
import com.valrelin.homewidgets.data.WidgetVocabulary

import java.time.Clock
import java.time.ZoneId
import java.util.concurrent.atomic.AtomicReference

/**
 * Entry point that wires the widget vocabulary, the snapshot service and identity decoding.
 */
object HomeWidgets {

    private val vocabRef = AtomicReference<WidgetVocabulary?>(null)

    /** The packaged `assets/widget-vocabulary.json`, parsed once and cached from the application Context. */
    fun vocabulary(context: Context): WidgetVocabulary {
        vocabRef.get()?.let { return it }
        val json = context.applicationContext.assets.open("widget-vocabulary.json")
            .bufferedReader()
            .use { it.readText() }
        vocabRef.compareAndSet(null, WidgetVocabulary.parse(json))
        return vocabRef.get()!!
    }

    /** A fully-wired snapshot service for the given [context]. */
    fun service(context: Context): WidgetSnapshotService {
        val app = context.applicationContext
        return WidgetSnapshotService(
            vocab = vocabulary(app),
            store = PrefsWidgetStore(app),
            http = HttpUrlWidgetHttpClient(),
            tokenProvider = SessionTokenProvider(app),
            clock = Clock.systemDefaultZone(),
            zone = ZoneId.systemDefault(),
        )
    }

    /** The `sync` input: the identity to sync and paint, under the same keys as [identityFrom]. */
    fun inputFrom(map: Map<String, Any?>): WidgetIdentity = identityFrom(map)

    /**
     * Build a [WidgetIdentity] from a decoded map; missing values become empty strings.
     */
    fun identityFrom(map: Map<String, Any?>): WidgetIdentity {
        @Suppress("UNCHECKED_CAST")
        val services = (map["services"] as? Map<String, Any?>)
            ?.mapValues { it.value?.toString() ?: "" }
            ?: emptyMap()
        return WidgetIdentity(
            tenantId = map["tenantId"]?.toString() ?: "",
            themeId = map["themeId"]?.toString() ?: "",
            layoutId = map["layoutId"]?.toString() ?: "",
            publicBaseUrl = map["publicBaseUrl"]?.toString() ?: "",
            services = services,
        )
    }
}
