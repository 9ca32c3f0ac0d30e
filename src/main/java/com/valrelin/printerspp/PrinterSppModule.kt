/*
 * An Expo native module that sends raw bytes to Bluetooth printers over RFCOMM and can hold a
 * persistent connection for each address. Every JS call resolves its promise with a map holding
 * "ok" and either data or a code and message, so failures never reject. printRfcomm first tries
 * the keep-alive socket of the KeepAliveManager stored for the address in the shared managers map,
 * and if that fails it opens, writes and closes its own socket. keepAlive starts a manager whose
 * thread connects, sends heartbeats and reconnects with backoff. stopKeepAlive removes and stops
 * that manager, and keepAliveState reads its state.
 */
package com.valrelin.printerspp

import android.Manifest
import android.bluetooth.BluetoothAdapter
import android.bluetooth.BluetoothDevice
import android.bluetooth.BluetoothManager
import android.bluetooth.BluetoothSocket
import android.content.Context
import android.content.pm.PackageManager
import android.os.Build
import android.util.Base64
import expo.modules.kotlin.Promise
import expo.modules.kotlin.modules.Module
import expo.modules.kotlin.modules.ModuleDefinition
import java.io.IOException
import java.util.UUID
import java.util.concurrent.ConcurrentHashMap

class PrinterSppModule : Module() {
  override fun definition() = ModuleDefinition {
    Name("PrinterSpp")

    // -------------------------------------------------------------------------
    // listBonded: devices pareados
    // -------------------------------------------------------------------------
    AsyncFunction("listBonded") { promise: Promise ->
      Thread {
        // The work runs on a fresh thread so blocking Bluetooth calls stay off the calling thread,
        // and each catch branch below resolves the promise through err instead of rejecting it.
        try {
          val adapter = requireAdapter()
          // A device without a name is listed under its address, so "name" is never null.
          val devices = adapter.bondedDevices.map { d ->
            mapOf(
              "address" to d.address,
              "name" to (d.name ?: d.address)
            )
          }
          promise.resolve(mapOf("ok" to true, "devices" to devices))
        } catch (e: SecurityException) {
          // SecurityException is caught first so a permission refused by the platform call reports
          // permission-denied rather than the generic io-error.
          promise.resolve(err("permission-denied", "Permissão Bluetooth negada: ${e.message ?: ""}"))
        } catch (e: PrinterError) {
          promise.resolve(err(e.code, e.msg))
        } catch (e: Exception) {
          promise.resolve(err("io-error", "Falha ao listar pareados: ${e.message ?: e.javaClass.simpleName}"))
        }
      }.start()
    }

    // -------------------------------------------------------------------------
    // printRfcomm: modo one-shot
    // -------------------------------------------------------------------------
    AsyncFunction("printRfcomm") { address: String, channel: Int, bytesB64: String, promise: Promise ->
      Thread {
        try {
          // Malformed base64 is turned into a PrinterError, so the JS side sees io-error with a
          // fixed message.
          val bytes = try {
            Base64.decode(bytesB64, Base64.DEFAULT)
          } catch (e: IllegalArgumentException) {
            throw PrinterError("io-error", "bytesB64 não é base64 válido")
          }

          // 1. Tentar reutilizar keep-alive socket existente
          val existingMgr = managers[address]
          // tryWrite returns false while the manager is still connecting or when the write fails,
          // and execution then falls through to the one-shot path below.
          if (existingMgr != null) {
            val wrote = existingMgr.tryWrite(bytes)
            if (wrote) {
              promise.resolve(mapOf(
                "ok" to true,
                "bytes" to bytes.size,
                "via" to "keep-alive"
              ))
              // This ends the runnable so the one-shot path never runs and the promise is not
              // resolved twice.
              return@Thread
            }
            // Write falhou → segue para one-shot
          }

          // 2. One-shot: fecha o socket ao final
          val adapter = requireAdapter()

          // The address is only checked on this path; for the keep-alive lookup above an invalid
          // address is simply a missing map key.
          if (!BluetoothAdapter.checkBluetoothAddress(address)) {
            throw PrinterError("not-found", "Endereço Bluetooth inválido: $address")
          }

          val device = adapter.getRemoteDevice(address)

          // Cancela descoberta antes de conectar
          try { adapter.cancelDiscovery() } catch (_: SecurityException) {}

          val socket = openSocket(device, channel)
          try {
            socket.outputStream.write(bytes)
            socket.outputStream.flush()
            // Aguarda DRAIN_MS antes do `finally` fechar o socket.
            Thread.sleep(DRAIN_MS)
          } finally {
            // Errors from close are swallowed so that a write that already went through still
            // resolves ok.
            try { socket.close() } catch (_: IOException) {}
          }

          promise.resolve(mapOf(
            "ok" to true,
            "bytes" to bytes.size,
            "via" to "one-shot"
          ))
        } catch (e: SecurityException) {
          promise.resolve(err("permission-denied", "Permissão Bluetooth negada: ${e.message ?: ""}"))
        } catch (e: PrinterError) {
          promise.resolve(err(e.code, e.msg))
        } catch (e: IOException) {
          promise.resolve(err("io-error", "Falha RFCOMM com $address: ${e.message ?: e.javaClass.simpleName}"))
        } catch (e: Exception) {
          promise.resolve(err("io-error", "Erro inesperado: ${e.message ?: e.javaClass.simpleName}"))
        }
      }.start()
    }

    // -------------------------------------------------------------------------
    // keepAlive: gerenciado por manager com backoff + escrita de heartbeat
    // -------------------------------------------------------------------------
    AsyncFunction("keepAlive") { address: String, channel: Int, heartbeatMs: Int, promise: Promise ->
      try {
        // Pré-valida permissão
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.S) {
          // The permission is checked here because the manager thread gets its adapter from
          // adapterOrNull, which never throws, so a missing permission would otherwise only show
          // up as endless reconnect attempts.
          val ctx = appContext.reactContext
          if (ctx == null || ctx.checkSelfPermission(Manifest.permission.BLUETOOTH_CONNECT) != PackageManager.PERMISSION_GRANTED) {
            throw PrinterError("permission-denied", "BLUETOOTH_CONNECT não concedida")
          }
        }

        // compute is atomic per key, so concurrent calls for one address start at most one
        // manager. An active manager is kept as it is, even when channel or heartbeatMs differ
        // from the new call.
        managers.compute(address) { _, existing ->
          if (existing != null && existing.active) return@compute existing
          // KeepAliveManager is a nested class, not an inner one, so it reaches the module's
          // adapter through this lambda. heartbeatMs has a floor of 3000, so for example 1000
          // becomes 3000.
          val mgr = KeepAliveManager(
            adapterProvider = { adapterOrNull() },
            address = address,
            channel = channel,
            heartbeatMs = heartbeatMs.toLong().coerceAtLeast(3000)
          )
          mgr.start()
          mgr
        }

        val mgr = managers[address]
        // Right after start the connect is still running on the manager thread, so the reported
        // state is normally "connecting".
        promise.resolve(mapOf("ok" to true, "state" to (mgr?.state ?: "connecting")))
      } catch (e: PrinterError) {
        promise.resolve(err(e.code, e.msg))
      } catch (e: Exception) {
        promise.resolve(err("io-error", "keepAlive: ${e.message ?: e.javaClass.simpleName}"))
      }
    }

    // -------------------------------------------------------------------------
    // stopKeepAlive
    // -------------------------------------------------------------------------
    AsyncFunction("stopKeepAlive") { address: String, promise: Promise ->
      val mgr = managers.remove(address)
      // stop only signals the thread, which closes the socket later. Because the manager is
      // already out of the map, keepAliveState reports "off" at once.
      mgr?.stop()
      promise.resolve(mapOf("ok" to true))
    }

    // -------------------------------------------------------------------------
    // keepAliveState
    // -------------------------------------------------------------------------
    AsyncFunction("keepAliveState") { address: String, promise: Promise ->
      val mgr = managers[address]
      // An address without a manager reports "off".
      val state = mgr?.state ?: "off"
      promise.resolve(mapOf("ok" to true, "state" to state))
    }
  }

  // ---------------------------------------------------------------------------
  // KeepAliveManager: socket persistente com escrita periódica de heartbeat,
  // backoff exponencial em reabertura, e force-close de socket antigo.
  // ---------------------------------------------------------------------------
  private class KeepAliveManager(
    private val adapterProvider: () -> BluetoothAdapter?,
    private val address: String,
    private val channel: Int,
    private val heartbeatMs: Long
  ) {
    /**
     * The lock guards socket between the heartbeat thread and tryWrite, so print bytes and
     * heartbeat bytes never interleave and closing and clearing the socket happen as one step.
     */
    private val lock = Object()

    /**
     * Only stop clears this flag, and both loops check it before each round.
     */
    @Volatile var active = true
    @Volatile var state = "connecting"  // connecting | connected | off
    @Volatile var socket: BluetoothSocket? = null

    private val thread = Thread(Runnable {
      // After successive failures the wait runs 500, 1000, 2000, 4000, then stays at 5000 ms.
      val BACKOFF_INIT = 500L
      val BACKOFF_MAX = 5000L
      var backoff = BACKOFF_INIT

      while (active) {
        try {
          val adapter = adapterProvider() ?: throw IOException("bluetooth indisponivel")
          val device = adapter.getRemoteDevice(address)
          // openSocket blocks until the connect succeeds or throws, and a throw goes to the retry
          // branch below.
          val s = openSocket(device, channel)
          synchronized(lock) { socket = s }
          state = "connected"
          // A successful connect resets the backoff, so the next outage starts again at 500 ms.
          backoff = BACKOFF_INIT

          while (active) {
            // stop interrupts this sleep, and the InterruptedException branch then leads back to
            // the active check, which ends the loop.
            Thread.sleep(heartbeatMs)
            if (!active) break
            synchronized(lock) {
              // If tryWrite has cleared the socket after a failed write, this throws and sends the
              // worker into the reconnect branch.
              val sock = socket ?: throw IOException("socket fechado")
              // The heartbeat is a single zero byte written to the printer stream.
              sock.outputStream.write(0)
              sock.outputStream.flush()
            }
          }
        } catch (e: InterruptedException) {
          // interrompido por stop() — volta a checar `active`
        } catch (e: Exception) {
          // conexão ou heartbeat falhou → socket morto. Volta pra fase de connect com backoff.
          state = "connecting"
          synchronized(lock) {
            try { socket?.close() } catch (_: IOException) {}
            socket = null
          }
          // An interrupt during the backoff wait is swallowed, and the outer loop's active check
          // then stops the thread.
          try { Thread.sleep(backoff) } catch (_: InterruptedException) {}
          backoff = (backoff * 2).coerceAtMost(BACKOFF_MAX)
        }
      }
      // This final cleanup also closes a socket left open on the interrupt path, which skips the
      // error branch's close.
      synchronized(lock) {
        try { socket?.close() } catch (_: IOException) {}
        socket = null
      }
      state = "off"
    })

    /**
     * A Java Thread can only be started once, so a manager cannot be restarted after stop;
     * keepAlive builds a new one instead.
     */
    fun start() { thread.start() }

    fun stop() {
      active = false
      thread.interrupt()
    }

    /**
     * Tenta escrever bytes no socket. Retorna true se bem-sucedido, false se
     * não houve socket ativo ou o write falhou (socket fica marcado morto).
     */
    fun tryWrite(bytes: ByteArray): Boolean {
      // Holding the lock makes a print wait for any heartbeat write in progress and keeps the two
      // from interleaving.
      synchronized(lock) {
        val sock = socket ?: return false
        return try {
          sock.outputStream.write(bytes)
          sock.outputStream.flush()
          true
        } catch (e: IOException) {
          // Marca socket como morto pra heartbeat reconectar
          try { sock.close() } catch (_: IOException) {}
          socket = null
          // The state changes to "connecting" here so that keepAliveState shows the dead link
          // before the worker notices.
          state = "connecting"
          false
        }
      }
    }
  }

  // ---------------------------------------------------------------------------
  // Helpers
  // ---------------------------------------------------------------------------

  private fun err(code: String, message: String): Map<String, Any?> =
    mapOf("ok" to false, "code" to code, "message" to message)

  /**
   * Instead of throwing, this returns null when there is no context, no Bluetooth service or the
   * adapter is off. The manager turns that null into an IOException and retries with backoff.
   */
  private fun adapterOrNull(): BluetoothAdapter? {
    val ctx = appContext.reactContext ?: return null
    val mgr = ctx.getSystemService(Context.BLUETOOTH_SERVICE) as? BluetoothManager
    val adapter = mgr?.adapter ?: return null
    return if (adapter.isEnabled) adapter else null
  }

  /**
   * The checks run in this order: context, then BLUETOOTH_CONNECT on Android 12 and later, then
   * whether an adapter exists, then whether it is on. Each failure throws a PrinterError with its
   * own code.
   */
  private fun requireAdapter(): BluetoothAdapter {
    val ctx = appContext.reactContext
      ?: throw PrinterError("io-error", "Contexto Android indisponível")

    if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.S) {
      val granted = ctx.checkSelfPermission(Manifest.permission.BLUETOOTH_CONNECT)
      if (granted != PackageManager.PERMISSION_GRANTED) {
        throw PrinterError("permission-denied", "BLUETOOTH_CONNECT não concedida")
      }
    }

    val mgr = ctx.getSystemService(Context.BLUETOOTH_SERVICE) as? BluetoothManager
    val adapter = mgr?.adapter ?: throw PrinterError("not-found", "Bluetooth indisponível neste aparelho")
    if (!adapter.isEnabled) throw PrinterError("io-error", "Bluetooth desligado")
    return adapter
  }

  /**
   * The code travels to the catch blocks, which pass it unchanged into the err map.
   */
  private class PrinterError(val code: String, val msg: String) : Exception(msg)

  /**
   * The managers map lives in the companion, so every instance of the module in the process shares
   * it, and openSocket is reachable from the nested KeepAliveManager.
   */
  companion object {
    // SPP/RFCOMM padrão.
    private val SPP_UUID: UUID = UUID.fromString("00001101-0000-1000-8000-00805F9B34FB")

    // Delay após write antes do socket fechar.
    private const val DRAIN_MS = 2000L

    // address -> manager
    private val managers = ConcurrentHashMap<String, KeepAliveManager>()

    /**
     * Opens a connected RFCOMM socket to [device]: on [channel] when one is given (above 0),
     * otherwise on the SPP UUID. A failed connect closes the socket and throws IOException.
     */
    private fun openSocket(device: BluetoothDevice, channel: Int): BluetoothSocket {
      // The int-channel constructor is called by reflection. A reflection failure throws a non-IO
      // exception, which printRfcomm maps through its generic Exception branch and the manager
      // treats as a retryable failure.
      val socket = if (channel > 0) {
        device.javaClass.getMethod("createRfcommSocket", Int::class.javaPrimitiveType)
          .invoke(device, channel) as BluetoothSocket
      } else {
        device.createRfcommSocketToServiceRecord(SPP_UUID)
      }
      try {
        socket.connect()
      } catch (e: IOException) {
        try { socket.close() } catch (_: IOException) {}
        throw e
      }
      return socket
    }
  }
}
