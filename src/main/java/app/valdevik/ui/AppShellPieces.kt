/*
 * Holds the app shell's fixed pieces of Compose UI as composable lambdas in fields of one object,
 * so each lambda is created once and shared by every screen that passes it as slot content. Most
 * pieces read string resources through text(...) and arrange them with Label, Note, DataRow and
 * Action. ColumnScope pieces go inside a Column, and RowScope pieces go inside a Row such as a
 * button's content. topBar places testBanner inside a tinted Surface, so the banner appears under
 * every top bar.
 */
package app.valdevik.ui

import android.os.Build
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.ColumnScope
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.RowScope
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.statusBarsPadding
import androidx.compose.foundation.layout.width
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.automirrored.rounded.ArrowBack
import androidx.compose.material.icons.rounded.VerifiedUser
import androidx.compose.material3.Icon
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Surface
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.platform.testTag
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import app.valdevik.BuildConfig
import app.valdevik.R
import app.valdevik.core.Amounts
import app.valdevik.core.DemoBilling

internal object AppShellPieces {
    @JvmField
    val testBanner: @Composable () -> Unit = @Composable {
        // fillMaxWidth makes the text span the whole Surface that topBar wraps it in.
        Text(
            text(R.string.test_banner),
            modifier = Modifier.fillMaxWidth().padding(horizontal = 20.dp, vertical = 8.dp).testTag("test-banner"),
            fontSize = 11.sp, lineHeight = 16.sp, color = MaterialTheme.colorScheme.onSurface,
        )
    }

    @JvmField
    val topBar: @Composable () -> Unit = @Composable {
        // statusBarsPadding offsets the column by the status bar inset, so the brand row and
        // banner start below the system bar.
        Column(Modifier.statusBarsPadding()) {
            Row(Modifier.fillMaxWidth().padding(horizontal = 20.dp, vertical = 8.dp), verticalAlignment = Alignment.CenterVertically) {
                Icon(Icons.Rounded.VerifiedUser, null, Modifier.size(17.dp), tint = MaterialTheme.colorScheme.primary)
                Spacer(Modifier.width(7.dp))
                Text(text(R.string.brand), color = MaterialTheme.colorScheme.primary, fontSize = 13.sp, fontWeight = FontWeight.Medium)
                // The weighted spacer takes all leftover width in the row, pushing the version
                // text to the trailing edge.
                Spacer(Modifier.weight(1f))
                // This is fixed text, while aboutInfo reads the build's version from BuildConfig.
                Text("0.1 · ALPHA", color = MaterialTheme.colorScheme.onSurfaceVariant, fontSize = 11.sp)
            }
            // Passing testBanner as content reuses the same lambda, and the 0.45 alpha lets the
            // background show through the container colour.
            Surface(color = MaterialTheme.colorScheme.tertiaryContainer.copy(alpha = 0.45f), content = testBanner)
        }
    }

    @JvmField
    val backButton: @Composable RowScope.() -> Unit = @Composable {
        // The content description is null because the Text that follows already names the action.
        Icon(Icons.AutoMirrored.Rounded.ArrowBack, null, Modifier.size(17.dp))
        Spacer(Modifier.width(5.dp))
        Text(text(R.string.back))
    }

    @JvmField
    val fastFrequency: @Composable () -> Unit = @Composable {
        Text(text(R.string.fast_frequency))
    }

    @JvmField
    val dailyFrequency: @Composable () -> Unit = @Composable {
        Text(text(R.string.daily_frequency))
    }

    @JvmField
    val noPlans: @Composable ColumnScope.() -> Unit = @Composable {
        Note(text(R.string.no_plans))
    }

    @JvmField
    val noRecords: @Composable ColumnScope.() -> Unit = @Composable {
        Label(R.string.no_records)
        Note(text(R.string.records_body))
    }

    @JvmField
    val deviceInfo: @Composable ColumnScope.() -> Unit = @Composable {
        // Build.MODEL is read at composition time from the device the app runs on.
        DataRow(R.string.device, Build.MODEL)
        Note(text(R.string.device_note))
        DataRow(R.string.reward_status, text(R.string.unverified))
    }

    @JvmField
    val noActivity: @Composable ColumnScope.() -> Unit = @Composable {
        Label(R.string.no_activity)
        Note(text(R.string.activity_body))
    }

    @JvmField
    val noRewards: @Composable ColumnScope.() -> Unit = @Composable {
        Label(R.string.no_rewards)
        Note(text(R.string.reward_body))
        // This reuses the same activity_body text that noActivity shows.
        Note(text(R.string.activity_body))
    }

    @JvmField
    val demoRewardInfo: @Composable ColumnScope.() -> Unit = @Composable {
        Label(R.string.demo_reward_title)
        Note(text(R.string.demo_reward_note))
        // Split of 1,000 SKR expressed in base units
        val sample = DemoBilling.rewardExample(1_000_000_000L)
        // The total is literal text, so it must be changed together with the argument above or the
        // rows will disagree.
        DataRow(R.string.demo_reward_total, "1,000 SKR")
        // sample.user and sample.platform are base-unit amounts, and Amounts.format turns them
        // into the text shown before the SKR suffix.
        DataRow(R.string.demo_reward_user, "${Amounts.format(sample.user)} SKR")
        DataRow(R.string.demo_reward_platform, "${Amounts.format(sample.platform)} SKR")
    }

    @JvmField
    val planA: @Composable ColumnScope.() -> Unit = @Composable {
        Label(R.string.plan_a)
        Text(text(R.string.plan_a_price), fontSize = 25.sp, fontWeight = FontWeight.SemiBold)
        Note(text(R.string.plan_a_body))
        // The button is shown but disabled with an empty click handler, and its test tag lets UI
        // tests find it.
        Action(text(R.string.not_open), testTag = "pay-disabled", enabled = false) {}
    }

    @JvmField
    val planB: @Composable ColumnScope.() -> Unit = @Composable {
        Label(R.string.plan_b)
        Text(text(R.string.plan_b_price), fontSize = 20.sp, fontWeight = FontWeight.SemiBold)
        Note(text(R.string.plan_b_body))
        Action(text(R.string.not_open), testTag = "share-disabled", enabled = false) {}
    }

    @JvmField
    val demoBilling: @Composable ColumnScope.() -> Unit = @Composable {
        Label(R.string.demo_billing_title)
        Note(text(R.string.demo_billing_note))
    }

    @JvmField
    val noThirdParty: @Composable ColumnScope.() -> Unit = @Composable {
        Label(R.string.no_third_party)
        Note(text(R.string.safety_body))
    }

    @JvmField
    val privacyLabel: @Composable ColumnScope.() -> Unit = @Composable {
        Label(R.string.privacy)
        Note(text(R.string.privacy_body))
    }

    @JvmField
    val remoteDemo: @Composable ColumnScope.() -> Unit = @Composable {
        Label(R.string.remote_demo_title)
        Note(text(R.string.remote_demo_boundary))
    }

    @JvmField
    val aboutInfo: @Composable ColumnScope.() -> Unit = @Composable {
        Note(text(R.string.about_body))
        DataRow(R.string.version, BuildConfig.VERSION_NAME)
    }

    @JvmField
    val helpInfo: @Composable ColumnScope.() -> Unit = @Composable {
        Note(text(R.string.help_steps))
        Note(text(R.string.scheduling_note))
    }

    /**
     * This renders the same label and note as privacyLabel.
     */
    @JvmField
    val privacyAboutLabel: @Composable ColumnScope.() -> Unit = @Composable {
        Label(R.string.privacy)
        Note(text(R.string.privacy_body))
    }

    @JvmField
    val cancelButton: @Composable RowScope.() -> Unit = @Composable {
        Text(text(R.string.cancel))
    }

    @JvmField
    val okButton: @Composable RowScope.() -> Unit = @Composable {
        // "OK" is a literal, while cancelButton uses a string resource.
        Text("OK")
    }
}
