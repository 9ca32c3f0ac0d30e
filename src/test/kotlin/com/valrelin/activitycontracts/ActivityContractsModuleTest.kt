/*
 * Checks when the two loaded modules' activity contracts are registered again: each test switches
 * the current activity, posts lifecycle events to every module holder and compares each holder's
 * contractRegistrations count.
 */
package com.valrelin.activitycontracts

import android.app.Activity
import com.valrelin.platformconfig.PlatformConfigModule
import org.junit.Assert.assertEquals
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import testing.ModuleHarness

@RunWith(RobolectricTestRunner::class)
class ActivityContractsModuleTest {
  private val harness = ModuleHarness(RuntimeEnvironment.getApplication())
    .load(ActivityContractsModule(), PlatformConfigModule())

  private fun post(event: String) = harness.appContext.registry.forEach { it.post(event) }

  /** A new (or, with [same], the same) activity enters the foreground; returns each holder's registration count. */
  private fun foreground(same: Boolean = false): List<Int> {
    // A freshly built activity makes this foreground differ from the last; with same,
    // currentActivity stays unchanged.
    if (!same) harness.appContext.currentActivity = Robolectric.buildActivity(Activity::class.java).setup().get()
    post("OnActivityEntersForeground")
    return harness.appContext.registry.map { it.contractRegistrations }
  }

  @Test
  fun aSecondDifferentForegroundActivityReregistersEveryModulesContracts() {
    assertEquals(listOf(0, 0), foreground())
    // The first foreground leaves both counts at zero; only the second, different activity raises
    // each to one.
    assertEquals(listOf(1, 1), foreground())
  }

  @Test
  fun theSameActivityAgainOrTheForegroundRightAfterADestroyDoesNotReregister() {
    foreground()
    assertEquals("same activity again", listOf(0, 0), foreground(same = true))
    post("OnActivityDestroys")
    // After OnActivityDestroys, the next foreground counts as a first one, so nothing registers
    // until the foreground after it.
    assertEquals("first foreground after a destroy", listOf(0, 0), foreground())
    assertEquals("the one after that", listOf(1, 1), foreground())
  }
}
