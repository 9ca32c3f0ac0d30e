package com.valrelin.homewidgets

import android.content.Context

import androidx.work.ExistingPeriodicWorkPolicy
import androidx.work.PeriodicWorkRequest
import androidx.work.WorkManager
import androidx.work.Worker
import androidx.work.WorkerParameters

import java.util.concurrent.TimeUnit

/**
 * Periodic background job for the paired device: refreshes the session when the next refresh is
 * due soon, then sends a heartbeat.
 */
class DeviceSessionWorker(context: Context, params: WorkerParameters) : Worker(context, params) {

    companion object {
        private const val UNIQUE = "home-widgets-device-session"

        /** Minutes between periodic runs. */
        const val PERIOD_MINUTES = 15L

        /** Enqueue the single unique periodic heartbeat job (idempotent under KEEP). */
        fun ensureScheduled(context: Context) {
            val request = PeriodicWorkRequest.Builder(DeviceSessionWorker::class.java, PERIOD_MINUTES, TimeUnit.MINUTES).build()
            WorkManager.getInstance(context.applicationContext)
                .enqueueUniquePeriodicWork(UNIQUE, ExistingPeriodicWorkPolicy.KEEP, request)
        }

        /** Cancel the job. */
        fun cancel(context: Context) {
            WorkManager.getInstance(context.applicationContext).cancelUniqueWork(UNIQUE)
        }
    }

    override fun doWork(): Result {
        return try {
            BackgroundRefresh.runOnce(applicationContext)
            Result.success()
        } catch (e: Exception) {
            // Failures are swallowed; the next periodic run tries again.
            Result.success()
        }
    }
}
