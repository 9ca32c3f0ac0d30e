// Stands in for the device's Android Keystore: an in-memory JCA provider named "AndroidKeyStore",
// used only on the Robolectric host (app start and tests), where no Android Keystore exists.
// It offers just what androidx.security MasterKey and Tink's AndroidKeystoreKmsClient/AesGcm call:
//  - KeyStore "AndroidKeyStore": load(null), containsAlias, getKey, deleteEntry, aliases, size;
//  - KeyGenerator "AES": init(KeyGenParameterSpec) reads alias + key size, stores the new key.
// Keys are plain SecretKeySpec("AES"), so the ordinary Cipher "AES/GCM/NoPadding" (Conscrypt under
// Robolectric) runs Tink's master-key AEAD; EncryptedSharedPreferences is unchanged and really encrypts.
// Nothing is persisted: keys live as long as the JVM (like a keystore that outlives app data).
// Robolectric loads this class once per sandbox classloader while the provider is JVM-global, so
// install() is idempotent and KeyGenParameterSpec is read by reflection (its Class may belong to
// another sandbox than the one that installed the provider).
package stubs.keystore

import java.io.InputStream
import java.io.OutputStream
import java.security.Key
import java.security.KeyStoreException
import java.security.KeyStoreSpi
import java.security.Provider
import java.security.SecureRandom
import java.security.Security
import java.security.cert.Certificate
import java.security.spec.AlgorithmParameterSpec
import java.util.Collections
import java.util.Date
import java.util.Enumeration
import java.util.concurrent.ConcurrentHashMap
import javax.crypto.KeyGeneratorSpi
import javax.crypto.SecretKey
import javax.crypto.spec.SecretKeySpec

object AndroidKeyStoreProvider {
    private const val NAME = "AndroidKeyStore"

    /** Adds the provider once per JVM; a no-op if any "AndroidKeyStore" provider is already present. */
    @JvmStatic
    @Synchronized
    fun install() {
        if (Security.getProvider(NAME) == null) Security.addProvider(InMemoryKeystore())
    }

    private class Entry(val key: SecretKey, val created: Date = Date())

    private class InMemoryKeystore : Provider(NAME, "1.0", "In-memory Android Keystore stand-in (Robolectric)") {
        val store = ConcurrentHashMap<String, Entry>()

        init {
            putService(Svc(this, "KeyStore", NAME) { Spi(store) })
            putService(Svc(this, "KeyGenerator", "AES") { AesGen(store) })
        }
    }

    private class Svc(p: Provider, type: String, alg: String, val make: () -> Any) :
        Provider.Service(p, type, alg, "stubs.keystore.AndroidKeyStoreProvider\$$type$alg", null, null) {
        override fun newInstance(constructorParameter: Any?): Any = make()
    }

    private class Spi(val entries: MutableMap<String, Entry>) : KeyStoreSpi() {
        override fun engineLoad(stream: InputStream?, password: CharArray?) {
            if (stream != null) throw UnsupportedOperationException("AndroidKeyStore loads with load(null) only")
        }
        override fun engineStore(stream: OutputStream?, password: CharArray?) =
            throw UnsupportedOperationException("AndroidKeyStore cannot be stored")
        override fun engineGetKey(alias: String, password: CharArray?): Key? = entries[alias]?.key
        override fun engineContainsAlias(alias: String) = entries.containsKey(alias)
        override fun engineIsKeyEntry(alias: String) = entries.containsKey(alias)
        override fun engineIsCertificateEntry(alias: String) = false
        override fun engineDeleteEntry(alias: String) { entries.remove(alias) }
        override fun engineAliases(): Enumeration<String> = Collections.enumeration(entries.keys.toList())
        override fun engineSize() = entries.size
        override fun engineGetCreationDate(alias: String): Date? = entries[alias]?.created
        override fun engineGetCertificate(alias: String): Certificate? = null
        override fun engineGetCertificateChain(alias: String): Array<Certificate>? = null
        override fun engineGetCertificateAlias(cert: Certificate?): String? = null
        override fun engineSetKeyEntry(alias: String, key: Key, password: CharArray?, chain: Array<out Certificate>?) {
            if (key !is SecretKey) throw KeyStoreException("only secret keys are supported")
            entries[alias] = Entry(key)
        }
        override fun engineSetKeyEntry(alias: String, key: ByteArray?, chain: Array<out Certificate>?) =
            throw KeyStoreException("not supported")
        override fun engineSetCertificateEntry(alias: String, cert: Certificate?) =
            throw KeyStoreException("not supported")
    }

    private class AesGen(val entries: MutableMap<String, Entry>) : KeyGeneratorSpi() {
        private var alias: String? = null
        private var bits = 128
        private var random = SecureRandom()

        override fun engineInit(random: SecureRandom?) =
            throw UnsupportedOperationException("AndroidKeyStore AES needs a KeyGenParameterSpec")
        override fun engineInit(keysize: Int, random: SecureRandom?) = engineInit(random)
        override fun engineInit(params: AlgorithmParameterSpec?, random: SecureRandom?) {
            // android.security.keystore.KeyGenParameterSpec, read reflectively (see file header).
            val spec = params?.takeIf { it.javaClass.name == "android.security.keystore.KeyGenParameterSpec" }
                ?: throw java.security.InvalidAlgorithmParameterException("KeyGenParameterSpec required, got $params")
            // Only the alias and key size are read; purposes, block modes, padding and
            // user-authentication settings in the spec are ignored here, unlike the real Android
            // Keystore, which enforces them when the key is used.
            alias = spec.javaClass.getMethod("getKeystoreAlias").invoke(spec) as String
            val size = spec.javaClass.getMethod("getKeySize").invoke(spec) as Int
            bits = if (size == -1) 128 else size
            if (bits !in setOf(128, 192, 256)) throw java.security.InvalidAlgorithmParameterException("AES key size $bits")
            if (random != null) this.random = random
        }
        override fun engineGenerateKey(): SecretKey {
            val a = alias ?: throw IllegalStateException("KeyGenerator not initialized")
            // The key bytes come from this process, so getEncoded returns them, whereas real
            // Android Keystore secret keys return null.
            val key = SecretKeySpec(ByteArray(bits / 8).also(random::nextBytes), "AES")
            entries[a] = Entry(key)
            return key
        }
    }
}
