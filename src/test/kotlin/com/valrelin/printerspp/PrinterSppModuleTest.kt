/*
 * Runs PrinterSppModule under Robolectric with a shadow adapter that has one bonded printer,
 * calling the module through ModuleHarness. The shadow device keeps its socket in a static field,
 * which received() reads and clearSocket() resets after each test so that written bytes do not
 * carry over. Printing is checked both one-shot and through the keep-alive connection, whose state
 * is polled until it is connected before printing and until it is off after stopKeepAlive.
 */
package com.valrelin.printerspp

import android.Manifest.permission.BLUETOOTH_CONNECT
import android.bluetooth.BluetoothAdapter
import android.bluetooth.BluetoothManager
import android.bluetooth.BluetoothSocket
import android.content.Context
import android.util.Base64
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowBluetoothDevice
import org.robolectric.util.ReflectionHelpers
import testing.ModuleHarness
import testing.ModuleHarness.Companion.awaitTrue

@RunWith(RobolectricTestRunner::class)
class PrinterSppModuleTest {
  private val app = RuntimeEnvironment.getApplication()
  private val adapter: BluetoothAdapter = (app.getSystemService(Context.BLUETOOTH_SERVICE) as BluetoothManager).adapter
  private val harness = ModuleHarness(app).load(PrinterSppModule())
  private val printer = "00:11:22:33:44:55"
  private val ticket = "TICKET 42\n"
  private val ticketB64 = Base64.encodeToString(ticket.toByteArray(), Base64.NO_WRAP)

  /**
   * The permission, an enabled adapter and the bond are what the success paths need;
   * printRfcommErrorAnswers later disables the adapter and then denies the permission.
   */
  init {
    shadowOf(app).grantPermissions(BLUETOOTH_CONNECT)
    shadowOf(adapter).setEnabled(true)
    shadowOf(adapter).setBondedDevices(setOf(
      ShadowBluetoothDevice.newInstance(printer).also { shadowOf(it).setName("Balcão") },
    ))
  }

  @After
  fun clearSocket() = ReflectionHelpers.setStaticField(ShadowBluetoothDevice::class.java, "bluetoothSocket", null)

  private fun socket() = ReflectionHelpers.getStaticField<BluetoothSocket>(ShadowBluetoothDevice::class.java, "bluetoothSocket")

  /** The bytes that reached the printer's socket, heartbeat zero bytes left out. */
  private fun received(): String {
    val sink = shadowOf(socket()).outputStreamSink
    return String(ByteArray(sink.available()).also { sink.read(it) }).replace("\u0000", "")
  }

  private fun code(vararg args: Any?) = harness.call("PrinterSpp.printRfcomm", *args)["code"]

  @Test
  fun listBondedGivesNamesAndAddresses() {
    assertEquals(
      mapOf("ok" to true, "devices" to listOf(mapOf("address" to printer, "name" to "Balcão"))),
      harness.call("PrinterSpp.listBonded"),
    )
  }

  @Test
  fun printRfcommOneShotSendsTheBytesOverTheSppSocket() {
    assertEquals(
      mapOf("ok" to true, "bytes" to ticket.length, "via" to "one-shot"),
      harness.call("PrinterSpp.printRfcomm", printer, 0, ticketB64),
    )
    assertEquals(ticket, received())
  }

  @Test
  fun printRfcommErrorAnswers() {
    assertEquals("not-found", code("not-an-address", 0, ticketB64))
    // A lone "A" is not a whole base64 group, and the module is expected to answer it with
    // io-error.
    assertEquals("io-error", code(printer, 0, "A"))
    shadowOf(adapter).setEnabled(false)
    assertEquals("io-error", code(printer, 0, ticketB64))
    shadowOf(app).denyPermissions(BLUETOOTH_CONNECT)
    // The adapter is still disabled here, so permission-denied is expected to take precedence over
    // the adapter state.
    assertEquals("permission-denied", code(printer, 0, ticketB64))
  }

  @Test
  fun printRfcommGoesThroughTheKeepAliveSocketUntilStopped() {
    fun state() = harness.call("PrinterSpp.keepAliveState", printer)["state"]
    var socket: BluetoothSocket? = null
    try {
      assertEquals(true, harness.call("PrinterSpp.keepAlive", printer, 0, 3000)["ok"])
      awaitTrue { state() == "connected" }
      assertEquals(
        mapOf("ok" to true, "bytes" to ticket.length, "via" to "keep-alive"),
        harness.call("PrinterSpp.printRfcomm", printer, 0, ticketB64),
      )
      assertEquals(ticket, received())
      // Taken before stopping, so the last wait can check that this same socket is closed.
      socket = socket()
    } finally {
      // In finally, so a failed assertion still stops the keep-alive connection.
      harness.call("PrinterSpp.stopKeepAlive", printer)
    }
    awaitTrue { state() == "off" && !socket!!.isConnected }
  }
}
