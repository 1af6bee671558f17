// Stand-in for the Mobile Wallet Adapter client library (not served by the registry).
package com.solana.mobilewalletadapter.clientlib.scenario

import android.content.Intent
import android.net.Uri
import com.solana.mobilewalletadapter.common.protocol.MobileWalletAdapterSession

/**
 * Stand-in for the Mobile Wallet Adapter client library (not served by the registry): the VIEW
 * intent that tells a wallet where to connect, `<prefix or solana-wallet:>/v1/associate/local`
 * with the port and the session's association token as query parameters.
 */
object LocalAssociationIntentCreator {
    fun createAssociationIntent(endpointPrefix: Uri?, port: Int, session: MobileWalletAdapterSession): Intent {
        val uri = (endpointPrefix?.buildUpon() ?: Uri.Builder().scheme("solana-wallet"))
            .appendEncodedPath("v1/associate/local")
            .appendQueryParameter("association", session.associationToken)
            .appendQueryParameter("port", port.toString())
            .build()
        return Intent(Intent.ACTION_VIEW, uri).addCategory(Intent.CATEGORY_BROWSABLE)
    }
}
