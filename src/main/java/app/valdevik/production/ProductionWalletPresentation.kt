/*
 * Maps wallet failure codes to string resources and brings the host activity back to the front
 * after a wallet failure.
 */
package app.valdevik.production

import android.content.Intent
import androidx.activity.ComponentActivity
import app.valdevik.R
import com.talletec.seekerconnect.SeekerConnectException

/**
 * Declined, rejected and cancelled requests all share one message.
 */
internal fun walletFailureMessage(code: SeekerConnectException.Code) = when (code) {
    SeekerConnectException.Code.NO_WALLET_FOUND -> R.string.production_wallet_missing
    SeekerConnectException.Code.ASSOCIATION_FAILED, SeekerConnectException.Code.SESSION_CLOSED -> R.string.production_wallet_connection_failed
    SeekerConnectException.Code.AUTHORIZATION_DECLINED, SeekerConnectException.Code.REQUEST_DECLINED, SeekerConnectException.Code.CANCELLED -> R.string.production_wallet_confirmation_cancelled
    SeekerConnectException.Code.WALLET_ERROR -> R.string.production_wallet_reported_error
}

internal fun returnFromFailedWallet(host: ComponentActivity) {
    // Does not relaunch an activity that is finishing or destroyed.
    if (host.isFinishing || host.isDestroyed) return
    // CLEAR_TOP with SINGLE_TOP reuses the existing instance instead of stacking a new one.
    host.startActivity(Intent(host, host::class.java).addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP or Intent.FLAG_ACTIVITY_SINGLE_TOP))
}
