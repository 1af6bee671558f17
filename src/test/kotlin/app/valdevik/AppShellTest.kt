/*
 * Robolectric UI tests drive AppShell and the language setting through the DemoTestBase helpers,
 * polling with until wherever a change lands asynchronously.
 */
package app.valdevik

import androidx.compose.ui.test.assertIsNotEnabled
import androidx.compose.ui.test.assertTextEquals
import androidx.compose.ui.test.junit4.createComposeRule
import androidx.compose.ui.test.onNodeWithTag
import androidx.compose.ui.test.performClick
import androidx.compose.ui.test.performScrollTo
import app.valdevik.storage.Draft
import app.valdevik.ui.AppShell
import org.junit.Assert.assertEquals
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

@RunWith(RobolectricTestRunner::class)
class AppShellTest : DemoTestBase() {
    @get:Rule
    val compose = createComposeRule()


    @Test
    fun languageIsSavedAndChecked() {
        act { setLanguage("zh-Hant") }
        until { vm.language.value == "zh-Hant" }
        // No until follows this call, so the check reads message and language as soon as act
        // returns: the refused tag must leave zh-Hant in place and set operation_failed.
        act { setLanguage("fr") }
        assertEquals(R.string.operation_failed to "zh-Hant", vm.message.value to vm.language.value)
    }

    @Test
    fun shellFollowsLanguageAndCreatesPlan() {
        // Amount 0.5 over 2 rounds with a budget of 1, so the rounds use the budget exactly.
        vm.updateDraft(Draft("0.5", "2", "1"))
        compose.setContent { AppShell(vm, {}, {}) }
        compose.onNodeWithTag("language-en").performScrollTo().performClick()
        until { vm.language.value == "en" }
        // "test-banner" is the tag AppShellPieces.testBanner puts on its text, so this checks the
        // banner switched to the English string.
        compose.onNodeWithTag("test-banner").assertTextEquals(localized("en", R.string.test_banner))
        // "pay-disabled" is the tag AppShellPieces.planA gives its disabled button.
        compose.onNodeWithTag("pay-disabled").performScrollTo().assertIsNotEnabled()
        compose.onNodeWithTag("preview").performScrollTo().performClick()
        compose.onNodeWithTag("create").performScrollTo().performClick()
        until { plans().isNotEmpty() }
        compose.onNodeWithTag("pause-${plans().single().id}").performScrollTo().performClick()
        until { plans().single().status == "PAUSED" }
    }
}
