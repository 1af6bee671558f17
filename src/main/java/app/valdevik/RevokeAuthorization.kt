/*
 * Revokes a stored authorization by handing its auth token to deauthorize.
 */
package app.valdevik

import com.talletec.seekerconnect.SeekerWallet
import com.talletec.seekerconnect.StoredAuthorization

internal suspend fun SeekerWallet.revokeAuthorization(stored: StoredAuthorization) {
    deauthorize(stored.authToken)
}
