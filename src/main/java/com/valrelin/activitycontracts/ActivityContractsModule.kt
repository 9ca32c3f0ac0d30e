/*
 * Re-registers every contract holder in the app registry when a different activity comes to the
 * foreground. A destroy event sets a flag that skips the next forced re-registration, and the
 * first foreground of the module is skipped too.
 */
package com.valrelin.activitycontracts

import android.app.Activity
import expo.modules.kotlin.modules.Module
import expo.modules.kotlin.modules.ModuleDefinition
import java.lang.ref.WeakReference

public class ActivityContractsModule : Module() {
  /**
   * Weak, so the module does not keep a finished activity alive.
   */
  private var lastForegroundActivity: WeakReference<Activity> = WeakReference(null)
  private var sdkWillReregister = false
  private var sawFirstForeground = false

  override fun definition() = ModuleDefinition {
    Name("ActivityContracts")

    OnActivityDestroys {
      sdkWillReregister = true
    }

    OnActivityEntersForeground {
      val activity = appContext.currentActivity ?: return@OnActivityEntersForeground
      // If the old activity was collected, this is null, which still counts as a different
      // activity.
      val previous = lastForegroundActivity.get()
      lastForegroundActivity = WeakReference(activity)

      val firstForeground = !sawFirstForeground
      sawFirstForeground = true
      // Read and cleared together, so one destroy only covers the next foreground event.
      val willReregisterViaDestroy = sdkWillReregister
      sdkWillReregister = false

      // if foregrounding a new activity and the sdk isn't already going to do its re-registration via a destroy, force
      // re-registation ourselves
      if (!firstForeground && !willReregisterViaDestroy && previous !== activity) {
        for (holder in appContext.registry.toList()) {
          holder.registerContracts()
        }
      }
    }
  }
}
