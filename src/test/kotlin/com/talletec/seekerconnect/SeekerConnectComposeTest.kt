/*
 * Renders SeekerConnectButton and SeekerConnectDialogs with a Compose test rule under Robolectric
 * and finds nodes by their visible text. The dialog test drives SeekerConnectDialogState directly:
 * interactionStarted shows progress and returns a closer, and interactionFailed replaces the
 * progress with error copy. A counter records when the cancel callback runs.
 */
package com.talletec.seekerconnect

import androidx.compose.ui.test.assertIsNotEnabled
import androidx.compose.ui.test.junit4.createComposeRule
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.setValue
import com.talletec.seekerconnect.compose.SeekerConnectButton
import com.talletec.seekerconnect.compose.SeekerConnectButtonVariant
import com.talletec.seekerconnect.compose.SeekerConnectDialogState
import com.talletec.seekerconnect.compose.SeekerConnectDialogs
import org.junit.Assert.assertEquals
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

/** The Compose button and the wallet dialogs. */
@RunWith(RobolectricTestRunner::class)
class SeekerConnectComposeTest {
    @get:Rule
    val rule = createComposeRule()

    @Test
    fun buttonClicksOnlyWhenEnabled() {
        var clicks = 0
        // This is Compose state, so setting it recomposes the button as disabled.
        var enabled by mutableStateOf(true)
        rule.setContent { SeekerConnectButton({ clicks++ }, variant = SeekerConnectButtonVariant.SIGN_IN, enabled = enabled) }
        rule.onNodeWithText("Sign in with Seeker").performClick()
        enabled = false
        // Clicking the disabled button adds no click, so the count stays 1.
        rule.onNodeWithText("Sign in with Seeker").assertIsNotEnabled().performClick()
        assertEquals(1, clicks)
    }

    @Test
    fun dialogsShowProgressThenErrorCopy() {
        val state = SeekerConnectDialogState()
        var cancelled = 0
        rule.setContent { SeekerConnectDialogs(state) }
        val close = state.interactionStarted { cancelled++ }
        rule.onNodeWithText("Continue in your Seeker Wallet").assertExists()

        state.interactionFailed(SeekerConnectException(SeekerConnectException.Code.REQUEST_DECLINED, "declined"))
        // Calling the closer after a failure neither hides the error nor runs the cancel callback.
        close()
        rule.onNodeWithText("Request declined").assertExists()
        rule.onNodeWithText("You declined the request in your Seeker Wallet.").assertExists()
        // Closing the error dialog does not count as a cancel.
        rule.onNodeWithText("Close").performClick()
        rule.onNodeWithText("Request declined").assertDoesNotExist()
        assertEquals(0, cancelled)

        state.interactionStarted { cancelled++ }
        // Closing while progress is shown runs the cancel callback once.
        rule.onNodeWithText("Close").performClick()
        rule.onNodeWithText("Continue in your Seeker Wallet").assertDoesNotExist()
        assertEquals(1, cancelled)
    }
}
