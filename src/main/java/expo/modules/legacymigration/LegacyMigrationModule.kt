/*
 * Reads settings, an account list and stored passwords from shared preferences and returns them to
 * JavaScript, clears them on request, and copies cookies into per-account WebView profiles.
 * getLegacyData pulls values from the default and group preferences, finds account IDs in the
 * serialized account list, and decrypts each account's stored password with AES-GCM using a key
 * from SecureStorageKeyResolver. migrateAccountCookies splits a map of targets to cookie strings
 * into single writes. It then issues one setCookie per write on the main thread, each with a
 * CookieWriteCallback, and the last reply resolves the promise. Every preference accessor goes
 * through the context getter, which throws when no React context is available.
 */
package expo.modules.legacymigration

import android.content.Context
import android.content.SharedPreferences
import android.net.Uri
import android.os.Handler
import android.os.Looper
import android.preference.PreferenceManager
import android.util.Base64
import android.util.Log
import android.webkit.CookieManager
import androidx.webkit.ProfileStore
import androidx.webkit.WebViewFeature
import expo.modules.kotlin.Promise
import expo.modules.kotlin.modules.Module
import expo.modules.kotlin.modules.ModuleDefinition
import java.util.Locale
import java.util.concurrent.atomic.AtomicInteger
import javax.crypto.Cipher
import javax.crypto.spec.GCMParameterSpec

class LegacyMigrationModule : Module() {

    companion object {
        private const val TAG = "LegacyMigration"
        /**
         * Stored values are Base64 of a 12-byte IV followed by the ciphertext, with the 128-bit
         * GCM tag at its end, as JCE expects for decryption.
         */
        private const val GCM_TRANSFORMATION = "AES/GCM/NoPadding"
        private const val GCM_TAG_BITS = 128
        private const val IV_LENGTH = 12
    }

    private val groupPrefsName = "group.com.talronix.mobileaccess"
    /**
     * Built from the package name plus a fixed suffix; it names the secure-storage preference file
     * and is also passed to the key resolver.
     */
    private val secureStorageAlias: String
        get() = context.packageName + ".xamarinessentials"

    private val context: Context
        get() = requireNotNull(appContext.reactContext) { "No react context available" }

    private fun defaultPrefs(): SharedPreferences =
        PreferenceManager.getDefaultSharedPreferences(context)

    private fun groupPrefs(): SharedPreferences =
        context.getSharedPreferences(groupPrefsName, Context.MODE_PRIVATE)

    private fun secureStoragePrefs(): SharedPreferences =
        context.getSharedPreferences(secureStorageAlias, Context.MODE_PRIVATE)

    override fun definition() = ModuleDefinition {
        Name("LegacyMigration")

        // Keys that are absent are left out of preferences rather than filled with defaults, and
        // accountListJson may be null.
        AsyncFunction("getLegacyData") {
            val preferences = mutableMapOf<String, Any>()
            val defaults = defaultPrefs()
            defaults.putStringIfPresent("Pin", preferences, "pin")
            defaults.putBoolIfPresent("Biometrics_Enabled", preferences, "biometricsEnabled")
            defaults.putIntIfPresent("Auto_Lock", preferences, "autoLock")
            defaults.putBoolIfPresent("Lock_Immediately", preferences, "lockImmediately")
            defaults.putStringIfPresent("Device_Identifier", preferences, "deviceIdentifier")
            defaults.putStringIfPresent("Device_Type", preferences, "deviceType")
            defaults.putIntIfPresent("Legacy_Migration_Version", preferences, "legacyMigrationVersion")

            val group = groupPrefs()
            group.putStringIfPresent("FCM_Token", preferences, "fcmToken")

            val accountListJson = group.getString("SerializedAccountList", null)

            val passwords = mutableMapOf<String, String>()
            val accountIds = extractAccountIds(accountListJson)
            val secureStore = secureStoragePrefs()
            val keyResolver = SecureStorageKeyResolver(context, secureStorageAlias, secureStore)
            // An account is skipped when password_<id> is missing, undecodable, has no key, or
            // fails decryption; a thrown error is logged and the loop continues with the next
            // account.
            accountIds.forEach { accountId ->
                val storedValue = secureStore.getString("password_$accountId", null)
                if (storedValue != null) {
                    try {
                        val plainPassword = decryptSecureStorageValue(storedValue, keyResolver)
                        if (plainPassword != null) {
                            passwords[accountId] = plainPassword
                        }
                    } catch (error: Exception) {
                        Log.w(TAG, "Failed to decrypt password for account $accountId", error)
                    }
                }
            }

            mapOf(
                "accountListJson" to accountListJson,
                "passwords" to passwords,
                "preferences" to preferences
            )
        }

        // Only these four keys leave the default preferences; Device_Identifier, Device_Type and
        // Legacy_Migration_Version stay. The secure-storage file is emptied entirely, and both
        // apply() calls write asynchronously.
        AsyncFunction("clearLegacyData") {
            defaultPrefs().edit().apply {
                remove("Pin")
                remove("Biometrics_Enabled")
                remove("Auto_Lock")
                remove("Lock_Immediately")
            }.apply()

            secureStoragePrefs().edit().clear().apply()

            try {
                val cookieManager = CookieManager.getInstance()
                // This clears the default CookieManager, not the per-account profile stores; a
                // failure is only logged and the function still completes.
                cookieManager.removeAllCookies(null)
                cookieManager.flush()
            } catch (error: Exception) {
                Log.w(TAG, "Failed to clear legacy WebView cookies", error)
            }
        }

        // Writes legacy cookies into the per-profile CookieManager for the
        // account. Resolves with the number of cookies the platform accepted.
        AsyncFunction("migrateAccountCookies") { accountId: String, request: Map<String, Any>, promise: Promise ->
            val rawCookies = (request["androidCookies"] as? Map<String, Any>) ?: emptyMap()
            if (rawCookies.isEmpty()) {
                Log.i(TAG, "No Android cookies to migrate for profile $accountId")
                promise.resolve(0)
                return@AsyncFunction
            }

            // Parsing runs on the calling thread, so only the CookieManager calls are posted to
            // the main looper.
            val writes = parseCookieWrites(accountId, rawCookies)
            Log.i(TAG, "Cookie migration for profile $accountId: parsed=${writes.size} sourceTargets=${rawCookies.size}")

            // CookieManager must be used on the main thread.
            Handler(Looper.getMainLooper()).post {
                val cookieManager = resolveCookieManagerFor(accountId)
                // Resolves 0 when multi-profile is unsupported, the profile cannot be resolved, or
                // every entry was rejected during parsing.
                if (cookieManager == null || writes.isEmpty()) {
                    promise.resolve(0)
                    return@post
                }
                val accepted = AtomicInteger(0)
                // Each write gets its own callback, but all of them share these two counters,
                // which is how the last reply knows it is last.
                val outstanding = AtomicInteger(writes.size)
                writes.forEach { write ->
                    cookieManager.setCookie(
                        write.url,
                        write.token,
                        CookieWriteCallback(
                            accepted,
                            accountId,
                            write,
                            outstanding,
                            this@LegacyMigrationModule,
                            cookieManager,
                            writes,
                            promise
                        )
                    )
                }
            }
        }
    }

    @Suppress("UNCHECKED_CAST")
    private fun parseCookieWrites(accountId: String, androidCookies: Map<String, Any?>): List<CookieWrite> {
        val writes = mutableListOf<CookieWrite>()

        androidCookies.forEach { (rawUrl, rawValue) ->
            val cookieString = rawValue as? String
            if (cookieString == null) {
                Log.w(TAG, "Rejected cookie entry for profile $accountId: non-string value for key '$rawUrl'")
                return@forEach
            }

            if (rawUrl.isBlank() || cookieString.isBlank()) {
                Log.w(TAG, "Rejected cookie entry for profile $accountId: blank key/value")
                return@forEach
            }

            val normalizedUrl = normalizeCookieTarget(rawUrl)
            if (normalizedUrl == null) {
                Log.w(
                    TAG,
                    "Rejected cookie entry for profile $accountId: invalid target '$rawUrl'"
                )
                return@forEach
            }

            // Logs only when normalization changed more than letter case, such as adding a scheme
            // or a trailing "/".
            if (!rawUrl.equals(normalizedUrl, ignoreCase = true)) {
                Log.i(TAG, "Normalized cookie target for profile $accountId: '$rawUrl' -> '$normalizedUrl'")
            }

            cookieString.split(';').forEach { cookie ->
                val trimmedCookie = cookie.trim()
                if (trimmedCookie.isEmpty() || '=' !in trimmedCookie) {
                    Log.w(
                        TAG,
                        "Rejected cookie token for profile $accountId at '$normalizedUrl': '$trimmedCookie'"
                    )
                    return@forEach
                }
                writes.add(
                    CookieWrite(
                        url = normalizedUrl,
                        token = trimmedCookie,
                        name = trimmedCookie.substringBefore('=', "").trim()
                    )
                )
            }
        }

        return writes
    }

    /**
     * The contains check means absent keys add nothing, and a null string is skipped as well.
     */
    private fun SharedPreferences.putStringIfPresent(fromKey: String, into: MutableMap<String, Any>, toKey: String) {
        if (contains(fromKey)) {
            getString(fromKey, null)?.let { into[toKey] = it }
        }
    }

    private fun SharedPreferences.putBoolIfPresent(fromKey: String, into: MutableMap<String, Any>, toKey: String) {
        if (contains(fromKey)) into[toKey] = getBoolean(fromKey, false)
    }

    private fun SharedPreferences.putIntIfPresent(fromKey: String, into: MutableMap<String, Any>, toKey: String) {
        if (contains(fromKey)) into[toKey] = getInt(fromKey, 0)
    }

    // Normalize cookie targets to canonical absolute URIs for CookieManager APIs.
    // Accepts schemeless/host-only input and defaults to https://.
    private fun normalizeCookieTarget(rawTarget: String): String? {
        val trimmedTarget = rawTarget.trim()
        if (trimmedTarget.isEmpty()) return null

        val targetWithScheme = if (trimmedTarget.contains("://")) {
            trimmedTarget
        } else {
            "https://$trimmedTarget"
        }

        val parsed = try {
            Uri.parse(targetWithScheme)
        } catch (_: Exception) {
            return null
        }

        val scheme = parsed.scheme?.lowercase(Locale.US) ?: return null
        if (scheme != "http" && scheme != "https") return null

        val host = parsed.host ?: return null
        val path = parsed.encodedPath?.takeIf { it.isNotEmpty() } ?: "/"
        val authority = parsed.encodedAuthority ?: host

        return Uri.Builder()
            .scheme(scheme)
            .encodedAuthority(authority)
            .encodedPath(path)
            .build()
            .toString()
    }

    internal data class CookieWrite(val url: String, val token: String, val name: String)

    // Flushes and logs (rather than throws) on failure.
    internal fun flushQuietly(cookieManager: CookieManager, accountId: String) {
        try {
            cookieManager.flush()
        } catch (error: Exception) {
            Log.w(TAG, "Failed to flush cookies for profile $accountId", error)
        }
    }

    // Gated and null-safe: on devices without multi-profile support, or when
    // the profile cannot be resolved, returns null.
    private fun resolveCookieManagerFor(accountId: String): CookieManager? {
        if (!WebViewFeature.isFeatureSupported(WebViewFeature.MULTI_PROFILE)) {
            return null
        }
        return try {
            // Uses the account ID as the profile name and creates the profile if none exists yet.
            ProfileStore.getInstance().getOrCreateProfile(accountId)?.cookieManager
        } catch (error: Exception) {
            Log.w(TAG, "Failed to resolve profile for account $accountId", error)
            null
        }
    }

    /**
     * Matches with a regex rather than parsing the JSON, so every "ID":"<uuid>" pair counts at any
     * nesting depth. Hex of either case is accepted, IDs in any other format are ignored, and the
     * Set removes duplicates.
     */
    private fun extractAccountIds(json: String?): Set<String> {
        if (json.isNullOrEmpty()) return emptySet()
        val idRegex = Regex("""\"ID\"\s*:\s*\"([0-9a-fA-F]{8}-[0-9a-fA-F]{4}-[0-9a-fA-F]{4}-[0-9a-fA-F]{4}-[0-9a-fA-F]{12})\"""")
        return idRegex.findAll(json).map { it.groupValues[1] }.toSet()
    }

    /**
     * Returns null for invalid Base64, for input of 12 bytes or fewer, or when the resolver gives
     * no key. Failures inside Cipher, such as a tag mismatch, throw to the caller, which logs
     * them.
     */
    private fun decryptSecureStorageValue(
        encodedBase64: String,
        keyResolver: SecureStorageKeyResolver
    ): String? {
        val encrypted = try {
            Base64.decode(encodedBase64, Base64.DEFAULT)
        } catch (_: IllegalArgumentException) {
            return null
        }

        // The check needs at least one byte after the IV; data shorter than the IV plus the
        // 16-byte tag passes it but then fails in doFinal.
        if (encrypted.size <= IV_LENGTH) return null

        val secretKey = keyResolver.getKey() ?: return null
        val iv = encrypted.copyOfRange(0, IV_LENGTH)
        val cipherText = encrypted.copyOfRange(IV_LENGTH, encrypted.size)

        val cipher = Cipher.getInstance(GCM_TRANSFORMATION)
        val spec = GCMParameterSpec(GCM_TAG_BITS, iv)
        cipher.init(Cipher.DECRYPT_MODE, secretKey, spec)
        val plainText = cipher.doFinal(cipherText)
        return String(plainText, Charsets.UTF_8)
    }
}
