/*
 * Runs AppViewModel's wallet flows against StandInWallet and the HTTPS stubs. The flows are
 * connect, an SGT check for the connected address, revoke, reconnect, forget, and a connect the
 * wallet declines. Wallet calls need a live activity, so withWallet builds one and keeps pumping
 * the wallet's answers until the call's coroutine completes.
 */
package app.valdevik

import androidx.activity.ComponentActivity
import kotlinx.coroutines.MainScope
import kotlinx.coroutines.launch
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNotNull
import org.junit.Assert.assertNull
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import stubs.servers.HttpsStubs
import stubs.wallet.StandInWallet

@RunWith(RobolectricTestRunner::class)
class DemoWalletTest : DemoTestBase() {
    /** Runs a wallet call of the model while the stand-in wallet answers the activity's requests. */
    private fun withWallet(call: suspend AppViewModel.(ComponentActivity) -> Unit) {
        val activity = Robolectric.buildActivity(ComponentActivity::class.java).setup().get()
        // MainScope runs the call on the main looper, which until() idles between checks.
        val job = MainScope().launch { vm.call(activity) }
        until { StandInWallet.pump(activity); job.isCompleted }
    }

    @Test
    fun connectCheckSgtRevokeForgetAndDecline() {
        StandInWallet.register(app)
        HttpsStubs.start()
        withWallet { connect(it) }
        val address = vm.authorization.value!!.accounts.single().address
        // The stand-in RPC holds one verified SGT mint for the wallet's address (stubs/data).
        vm.checkSgt()
        until { !vm.checkingSgt.value }
        assertEquals(address to 1, vm.sgt.value!!.let { it.address to it.count })
        withWallet { revoke(it) }
        assertNull(vm.authorization.value)
        withWallet { connect(it) }
        assertNotNull(vm.authorization.value)
        act { forget() }
        assertNull(vm.authorization.value)
        // decline is global on StandInWallet. The finally block sets it back even if the call
        // throws, so later tests get a wallet that accepts.
        StandInWallet.decline = true
        try {
            withWallet { connect(it) }
        } finally {
            StandInWallet.decline = false
        }
        // A declined connect leaves wallet_failed as the message and no authorization.
        assertEquals(R.string.wallet_failed to null, vm.message.value to vm.authorization.value)
    }
}
