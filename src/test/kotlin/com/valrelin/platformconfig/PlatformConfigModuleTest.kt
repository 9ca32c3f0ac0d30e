/*
 * Loads PlatformConfigModule into ModuleHarness under Robolectric's application and checks that
 * PlatformConfig.read answers with exactly these nine platform_* strings.
 */
package com.valrelin.platformconfig

import org.junit.Assert.assertEquals
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import testing.ModuleHarness

@RunWith(RobolectricTestRunner::class)
class PlatformConfigModuleTest {
  @Test
  fun readReturnsThePlatformStringsFromTheAppResources() {
    val harness = ModuleHarness(RuntimeEnvironment.getApplication()).load(PlatformConfigModule())
    // assertEquals compares whole maps, so an extra or missing key fails just as a wrong value
    // does.
    assertEquals(
      mapOf(
        "platform_bootstrap_mode" to "static",
        "platform_base_url" to "http://127.0.0.1:8787",
        "platform_tenant_id" to "t-demo",
        "platform_tenant_slug" to "demo",
        "platform_theme_id" to "aurora",
        "platform_layout_id" to "home",
        "platform_forest_id" to "forest-demo",
        "platform_realm_id" to "realm-demo",
        "platform_app_scheme" to "shellmobile",
      ),
      harness.call("PlatformConfig.read"),
    )
  }
}
