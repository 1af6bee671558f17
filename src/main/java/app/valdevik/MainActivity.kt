/*
 * Shows the app's Compose UI in one activity, drawn edge to edge, with ProductionShell bound to
 * ProductionViewModel. The sign-in and account-deletion callbacks launch suspend calls in
 * lifecycleScope and pass the activity itself, so this work is cancelled when the activity is
 * destroyed.
 */
package app.valdevik

import android.os.Bundle
import androidx.activity.ComponentActivity
import androidx.activity.compose.setContent
import androidx.activity.enableEdgeToEdge
import androidx.activity.viewModels
import androidx.compose.runtime.Composable
import androidx.lifecycle.lifecycleScope
import app.valdevik.production.ProductionShell
import app.valdevik.production.ProductionViewModel
import app.valdevik.ui.AppShell
import kotlinx.coroutines.launch

class MainActivity : ComponentActivity() {
    private val viewModel: AppViewModel by viewModels()
    /**
     * Scoped to this activity by viewModels(), so the same instance survives configuration changes
     * while setContent runs again.
     */
    private val productionViewModel: ProductionViewModel by viewModels()

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        enableEdgeToEdge()

        setContent {
            ProductionShell(
                vm = productionViewModel,
                onSignIn = { lifecycleScope.launch { productionViewModel.signIn(this@MainActivity) } },
                onDeleteAccount = { lifecycleScope.launch { productionViewModel.deleteAccount(this@MainActivity) } },
            )
        }
    }

    // Alternative content bound to AppViewModel; not set as the activity's content.
    @Composable
    private fun appContent() {
        AppShell(
            model = viewModel,
            onConnect = { lifecycleScope.launch { viewModel.connect(this@MainActivity) } },
            onRevoke = { lifecycleScope.launch { viewModel.revoke(this@MainActivity) } },
        )
    }
}
