/*
 * Counts the outcome of each asynchronous WebView cookie write for one account and, once the last
 * pending write reports back, flushes that cookie store and resolves the shared promise with the
 * accepted count. Every callback of one migration shares the same accepted and outstanding
 * counters, so outstanding must start at the number of writes issued.
 */
package expo.modules.legacymigration

import android.util.Log
import android.webkit.CookieManager
import android.webkit.ValueCallback
import expo.modules.kotlin.Promise
import java.util.concurrent.atomic.AtomicInteger

private const val TAG = "LegacyMigration"

internal class CookieWriteCallback(
    private val accepted: AtomicInteger,
    private val accountId: String,
    private val write: LegacyMigrationModule.CookieWrite,
    private val outstanding: AtomicInteger,
    private val module: LegacyMigrationModule,
    private val cookieManager: CookieManager,
    private val writes: List<LegacyMigrationModule.CookieWrite>,
    private val promise: Promise
) : ValueCallback<Boolean> {
    override fun onReceiveValue(value: Boolean) {
        if (value) {
            accepted.incrementAndGet()
            Log.i(TAG, "Cookie write accepted for profile $accountId target '${write.url}' cookie '${write.name}'")
        } else {
            Log.w(TAG, "Cookie write rejected by WebView for profile $accountId target '${write.url}' cookie '${write.name}'")
        }

        // Only the reply that brings outstanding to zero completes the migration. For example,
        // with 3 writes the third reply flushes and resolves, even if earlier writes were
        // rejected.
        if (outstanding.decrementAndGet() == 0) {
            module.flushQuietly(cookieManager, accountId)
            val acceptedCount = accepted.get()
            Log.i(TAG, "Cookie migration complete for profile $accountId: accepted=$acceptedCount of ${writes.size}")
            promise.resolve(acceptedCount)
        }
    }
}
