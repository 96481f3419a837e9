/*
 * Recovers the AES key of an older secure-storage scheme so its stored ciphertexts can be
 * decrypted. getKey chooses a path from a preferences flag: either read a secret key straight from
 * the Android Keystore, or unwrap an RSA-wrapped, Base64 key from preferences with a keystore
 * private key. A found key is cached, and failures are logged and give null.
 */
package expo.modules.legacymigration

import android.content.Context
import android.content.SharedPreferences
import android.util.Base64
import android.util.Log
import java.security.KeyStore
import java.security.PrivateKey
import javax.crypto.Cipher
import javax.crypto.SecretKey

/**
 * Resolves the key used by the legacy SecureStorage so that
 * we can decrypt its ciphertexts from our migration module.
 */
internal class SecureStorageKeyResolver(
    private val context: Context,
    private val alias: String,
    private val securePrefs: SharedPreferences
) {
    /**
     * The keystore must be loaded before any getKey call. Lazy init defers that to first use.
     */
    private val keyStore: KeyStore by lazy {
        KeyStore.getInstance("AndroidKeyStore").also { it.load(null) }
    }

    /**
     * Null is stored after a failed lookup, so later calls retry rather than reuse it.
     */
    private var cachedKey: SecretKey? = null

    fun getKey(): SecretKey? {
        cachedKey?.let { return it }
        // When the flag is absent, the symmetric path is taken.
        val key = if (securePrefs.getBoolean("essentials_use_symmetric", true)) {
            loadSymmetricKey()
        } else {
            loadAsymmetricFallbackKey()
        }
        cachedKey = key
        return key
    }

    private fun loadSymmetricKey(): SecretKey? {
        return try {
            keyStore.getKey(alias, null) as? SecretKey
        } catch (e: Exception) {
            Log.w("LegacyMigration", "Failed to load symmetric SecureStorage key", e)
            null
        }
    }

    private fun loadAsymmetricFallbackKey(): SecretKey? {
        try {
            val privateKey = keyStore.getKey("$alias.asymmetric", null) as? PrivateKey
                ?: return null
            // The AES key is stored RSA-wrapped and Base64-encoded in the preferences
            val encryptedKeyBase64 = securePrefs.getString("SecureStorageKey", null) ?: return null
            // Malformed Base64 throws here and is caught below, giving null.
            val encryptedKeyBytes = Base64.decode(encryptedKeyBase64, Base64.DEFAULT)

            val cipher = Cipher.getInstance("RSA/ECB/PKCS1Padding")
            cipher.init(Cipher.UNWRAP_MODE, privateKey)
            return cipher.unwrap(encryptedKeyBytes, "AES", Cipher.SECRET_KEY) as? SecretKey
        } catch (e: Exception) {
            Log.w("LegacyMigration", "Failed to unwrap asymmetric SecureStorage key", e)
            return null
        }
    }
}
