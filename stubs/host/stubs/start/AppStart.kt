// The start (a stand-in for the phone and the user, not a test): launches MainActivity under
// Robolectric, the app's host here, with the stand-in keystore, wallet and servers in this process,
// prints the screen as text and then takes commands from standard input, one a line:
//   tap <text or tag> | type <tag> <text> | wait [seconds] | pick <file> | allow | deny | screen
// allow and deny answer a pending permission request as the system dialog would; screen also lists
// the notices that the app has posted.
// With -Dstart.mode=demo it composes AppShell with AppViewModel instead, as MainActivity's
// appContent() does. Run it through tools/start.sh.
package stubs.start

import android.app.Activity
import android.app.Notification
import android.app.NotificationManager
import android.content.Intent
import android.content.pm.PackageManager
import android.net.Uri
import androidx.activity.ComponentActivity
import androidx.activity.compose.setContent
import androidx.compose.ui.semantics.SemanticsNode
import androidx.compose.ui.semantics.SemanticsProperties
import androidx.compose.ui.semantics.getOrNull
import androidx.compose.ui.test.hasContentDescription
import androidx.compose.ui.test.hasTestTag
import androidx.compose.ui.test.hasText
import androidx.compose.ui.test.isRoot
import androidx.compose.ui.test.junit4.createEmptyComposeRule
import androidx.compose.ui.test.performClick
import androidx.compose.ui.test.performScrollTo
import androidx.compose.ui.test.performTextReplacement
import androidx.lifecycle.ViewModelProvider
import androidx.lifecycle.lifecycleScope
import androidx.test.core.app.ActivityScenario
import androidx.test.core.app.ApplicationProvider
import androidx.work.WorkInfo
import androidx.work.WorkManager
import androidx.work.WorkQuery
import androidx.work.testing.WorkManagerTestInitHelper
import app.valdevik.AppViewModel
import app.valdevik.MainActivity
import app.valdevik.ui.AppShell
import java.io.File
import kotlinx.coroutines.launch
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import stubs.keystore.AndroidKeyStoreStandIn
import stubs.servers.HttpsStubs
import stubs.servers.LocalDemoServer
import stubs.wallet.StandInWallet

@RunWith(RobolectricTestRunner::class)
class AppStart {
    @get:Rule val rule = createEmptyComposeRule()
    private lateinit var activity: ComponentActivity

    @Test
    fun run() {
        val app = ApplicationProvider.getApplicationContext<android.app.Application>()
        AndroidKeyStoreStandIn.install()
        HttpsStubs.start()
        LocalDemoServer.start()
        StandInWallet.register(app)
        WorkManagerTestInitHelper.initializeTestWorkManager(app)
        if (System.getProperty("start.mode") == "demo") {
            ActivityScenario.launch(ComponentActivity::class.java).onActivity { host ->
                activity = host
                val model = ViewModelProvider(host)[AppViewModel::class.java]
                host.setContent {
                    AppShell(
                        model = model,
                        onConnect = { host.lifecycleScope.launch { model.connect(host) } },
                        onRevoke = { host.lifecycleScope.launch { model.revoke(host) } },
                    )
                }
            }
        } else {
            ActivityScenario.launch(MainActivity::class.java).onActivity { activity = it }
        }
        settle(3000)
        screen()
        val input = System.`in`.bufferedReader()
        while (true) {
            val line = input.readLine()?.trim() ?: break
            val (command, rest) = line.split(' ', limit = 2).let { it[0] to it.getOrElse(1) { "" } }
            try {
                when (command) {
                    "tap" -> node(rest).apply { runCatching { performScrollTo() } }.performClick()
                    "type" -> rest.split(' ', limit = 2).let { rule.onNode(hasTestTag(it[0])).performTextReplacement(it.getOrElse(1) { "" }) }
                    "wait" -> settle(((rest.toDoubleOrNull() ?: 1.0) * 1000).toLong())
                    "pick" -> pick(File(rest).absoluteFile)
                    "allow", "deny" -> answerPermission(command == "allow")
                    "screen" -> screen()
                    "" -> Unit
                    else -> println("? $line")
                }
                settle(1500)
            } catch (error: Throwable) {
                println("! $line: ${error.message?.lineSequence()?.first()}")
            }
        }
    }

    private fun node(label: String) =
        rule.onAllNodes(hasTestTag(label) or hasText(label) or hasContentDescription(label))[0]

    // Runs the main looper, the stand-in wallet and WorkManager's due work for the given time.
    private fun settle(ms: Long) {
        val end = System.currentTimeMillis() + ms
        val work = WorkManager.getInstance(activity)
        val driver = WorkManagerTestInitHelper.getTestDriver(activity)!!
        do {
            StandInWallet.pump(activity)
            shadowOf(android.os.Looper.getMainLooper()).idle()
            val now = System.currentTimeMillis()
            work.getWorkInfos(WorkQuery.fromStates(WorkInfo.State.ENQUEUED)).get()
                .filter { it.nextScheduleTimeMillis <= now }
                .forEach { if (it.periodicityInfo != null) driver.setPeriodDelayMet(it.id) else driver.setInitialDelayMet(it.id) }
            rule.waitForIdle()
            Thread.sleep(50)
        } while (System.currentTimeMillis() < end)
    }

    // Answers the document picker with the given file.
    private fun pick(file: File) {
        val shadow = shadowOf(activity)
        val started = generateSequence { shadow.nextStartedActivityForResult }
            .firstOrNull { it.intent.action == Intent.ACTION_CREATE_DOCUMENT } ?: error("no document picker open")
        file.parentFile?.mkdirs()
        file.createNewFile()
        // The result carries a file: URI for the file just created. A real document picker answers
        // ACTION_CREATE_DOCUMENT with a content: URI from a documents provider, so code that reads
        // the URI's scheme or authority sees something different here.
        shadow.receiveResult(started.intent, Activity.RESULT_OK, Intent().setData(Uri.fromFile(file)))
    }

    // Answers the activity's pending permission request the way the system dialog would.
    private var answered: Any? = null
    private fun answerPermission(allow: Boolean) {
        val request = shadowOf(activity).lastRequestedPermission?.takeIf { it !== answered }
            ?: return println("no permission request pending")
        answered = request
        val permissions = request.requestedPermissions
        if (allow) shadowOf(activity.application).grantPermissions(*permissions)
        val result = if (allow) PackageManager.PERMISSION_GRANTED else PackageManager.PERMISSION_DENIED
        activity.onRequestPermissionsResult(request.requestCode, permissions, IntArray(permissions.size) { result })
    }

    private fun screen() {
        println("----")
        rule.onAllNodes(isRoot(), useUnmergedTree = true).fetchSemanticsNodes(atLeastOneRootRequired = false).forEach { print(it, 0) }
        shadowOf(activity.getSystemService(NotificationManager::class.java)).allNotifications.forEach {
            println("notice: ${it.extras.getCharSequence(Notification.EXTRA_TITLE)} · ${it.extras.getCharSequence(Notification.EXTRA_TEXT)}")
        }
        println("----")
        System.out.flush()
    }

    private fun print(node: SemanticsNode, depth: Int) {
        val c = node.config
        val parts = listOfNotNull(
            c.getOrNull(SemanticsProperties.TestTag)?.let { "[$it]" },
            c.getOrNull(SemanticsProperties.EditableText)?.let { "<$it>" },
            c.getOrNull(SemanticsProperties.Text)?.joinToString(" "),
            c.getOrNull(SemanticsProperties.ContentDescription)?.joinToString(" ")?.let { "($it)" },
        )
        if (parts.isNotEmpty()) println("  ".repeat(depth) + parts.joinToString(" "))
        node.children.forEach { print(it, depth + if (parts.isEmpty()) 0 else 1) }
    }
}
