/*
 * Takes the order ids of purchases and subscriptions and asks StatsUtils which of them count as
 * cancelled. For each non-null cancelled id, it deletes that id's stored event and sends one
 * Firebase cancellation event.
 */
package app.stats.iap

import android.content.Context
import com.appvestor.android.stats.AppvestorStats
import com.appvestor.android.stats.StatsUtils
import com.appvestor.android.stats.firebase.FirebaseKey

class CanceledPurchaseCleanup(
    private val context: Context,
    private val purchaseOrderIds: List<String>,
    private val subscriptionOrderIds: List<String>
) {

    suspend fun run() {
        // The result is destructured into two sets, purchases first and subscriptions second, and
        // ids in either set may be null.
        val (iapSet, subSet) = StatsUtils.extractCanceledPurchasesOrderIdSets(
            context,
            purchaseOrderIds,
            subscriptionOrderIds
        )

        // Drop stored events of cancelled purchases and report each cancellation
        iapSet.forEach {
            if (it != null) {
                StatsUtils.deleteIapEvent(context, it)
                AppvestorStats.sendFirebaseEvent(FirebaseKey.IapCancelled.key)
            }
        }
        subSet.forEach {
            if (it != null) {
                StatsUtils.deleteSubEvent(context, it)
                AppvestorStats.sendFirebaseEvent(FirebaseKey.SubCancelled.key)
            }
        }
    }
}
