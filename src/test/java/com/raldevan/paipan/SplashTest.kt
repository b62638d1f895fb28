/*
 * Robolectric tests run SplashActivity through its privacy dialog. Agreeing records consent and
 * starts MainActivity, refusing finishes with nothing started, the policy button opens a page and
 * leaves the dialog pending, and later runs skip the dialog. consent builds the activity, clicks
 * one dialog button and idles the main looper, and the agree test goes on into MainActivity to
 * check its almanac against SolarTermDatabase. Native graphics mode lets views draw real pixels,
 * which are saved as PNG files under target.
 */
package com.raldevan.paipan

import android.app.AlertDialog
import android.content.Context
import android.content.DialogInterface
import android.graphics.Bitmap
import android.graphics.Canvas
import android.os.Looper
import android.view.View
import androidx.compose.ui.semantics.SemanticsNode
import androidx.compose.ui.semantics.SemanticsProperties
import androidx.compose.ui.semantics.getOrNull
import androidx.compose.ui.test.ExperimentalTestApi
import androidx.compose.ui.test.junit4.createEmptyComposeRule
import androidx.compose.ui.test.onRoot
import androidx.test.core.app.ActivityScenario
import androidx.test.core.app.ApplicationProvider
import androidx.test.ext.junit.runners.AndroidJUnit4
import com.raldevan.paipan.ad.PrivacyAgreement
import com.raldevan.paipan.ad.SplashActivity
import java.io.File
import java.time.LocalDate
import kotlinx.coroutines.test.StandardTestDispatcher
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.Shadows.shadowOf
import org.robolectric.android.controller.ActivityController
import org.robolectric.annotation.GraphicsMode
import org.robolectric.shadows.ShadowDialog

/** The start: splash, consent, the ad stand-ins falling through, then the home almanac. */
@RunWith(AndroidJUnit4::class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
class SplashTest {
    // Effects resume on a test dispatcher run by the test clock, so work back from Dispatchers.IO continues on the main thread, as on a device.
    @OptIn(ExperimentalTestApi::class) @get:Rule val compose = createEmptyComposeRule(StandardTestDispatcher())
    private val context: Context get() = ApplicationProvider.getApplicationContext()

    // The region answer is cached as a probe would leave it, so no test reaches the network.
    @Before fun cacheRegion() {
        // commit writes synchronously, unlike apply, so the value is stored before any activity
        // starts.
        context.getSharedPreferences("ad_region", Context.MODE_PRIVATE).edit()
            .putString("country", "CN").putLong("time", System.currentTimeMillis()).commit()
    }

    private fun save(view: View, name: String) {
        // The view must already be laid out, since a zero width or height makes createBitmap
        // throw, and the target folder must exist for the file to open.
        val bitmap = Bitmap.createBitmap(view.width, view.height, Bitmap.Config.ARGB_8888)
        view.draw(Canvas(bitmap))
        File("target/$name.png").outputStream().use { bitmap.compress(Bitmap.CompressFormat.PNG, 100, it) }
    }

    private fun texts(node: SemanticsNode): List<String> =
        node.config.getOrNull(SemanticsProperties.Text).orEmpty().map { it.text } + node.children.flatMap { texts(it) }

    /**
     * Set by consent; the policy test drives this same controller through the lifecycle.
     */
    private lateinit var controller: ActivityController<SplashActivity>

    private fun consent(button: Int): SplashActivity {
        // setup takes the activity through create, start and resume, so the dialog is already
        // showing when it is fetched.
        controller = Robolectric.buildActivity(SplashActivity::class.java).setup()
        val splash = controller.get()
        val dialog = ShadowDialog.getLatestDialog() as AlertDialog
        if (button == DialogInterface.BUTTON_POSITIVE) {
            val bitmap = Bitmap.createBitmap(splash.window.decorView.width, splash.window.decorView.height, Bitmap.Config.ARGB_8888)
            val canvas = Canvas(bitmap)
            splash.window.decorView.draw(canvas)
            val dialogView = dialog.window!!.decorView
            // The dialog is drawn centred over the splash: a 400 px screen and a 300 px dialog
            // shift it by 50 px.
            canvas.translate((bitmap.width - dialogView.width) / 2f, (bitmap.height - dialogView.height) / 2f)
            dialogView.draw(canvas)
            File("target/start-consent.png").outputStream().use { bitmap.compress(Bitmap.CompressFormat.PNG, 100, it) }
        }
        dialog.getButton(button).performClick()
        // Idling runs the work the click posted, such as starting the next activity or finishing,
        // before anything is asserted.
        shadowOf(Looper.getMainLooper()).idle()
        return splash
    }

    @Test fun agreeOpensMainAndTheHomeAlmanac() {
        val splash = consent(DialogInterface.BUTTON_POSITIVE)
        assertTrue(PrivacyAgreement.isAccepted(context))
        val next = shadowOf(splash).nextStartedActivity
        assertEquals(MainActivity::class.java.name, next.component!!.className)
        assertTrue(splash.isFinishing)

        lateinit var main: MainActivity
        // MainActivity is launched with the same intent the splash started.
        ActivityScenario.launch<MainActivity>(next).onActivity { main = it }
        val today = LocalDate.now()
        val huangli = SolarTermDatabase(context).huangliDay(today)!!
        // The almanac arrives after the first frame, so the test waits up to 30 s for a 宜 line
        // that does not end in 暂无.
        compose.waitUntil(30_000) { texts(compose.onRoot().fetchSemanticsNode()).any { it.startsWith("宜：") && !it.endsWith("暂无") } }
        val shown = texts(compose.onRoot().fetchSemanticsNode())
        compose.runOnIdle { save(main.window.decorView, "start-home") }
        println(shown.joinToString("\n"))
        val day = SolarTermDatabase(context).calendarDay(today)!!
        // drop(5) turns the yyyy-MM-dd date into its MM-dd part, which is how the home screen
        // shows the day.
        assertTrue(today.toString().drop(5) in shown)
        assertTrue((if (day.isLeapMonth) "闰" else "") + lunarMonthName(day.lunarMonth) + lunarDayName(day.lunarDay) in shown)
        // Only the first five good and bad items are expected, joined by a middle dot.
        assertTrue("宜：" + huangli.yi.take(5).joinToString("·") in shown)
        assertTrue("忌：" + huangli.ji.take(5).joinToString("·") in shown)
    }

    @Test fun refuseFinishesTheSplash() {
        val splash = consent(DialogInterface.BUTTON_NEGATIVE)
        assertTrue(splash.isFinishing)
        assertFalse(PrivacyAgreement.isAccepted(context))
        assertNull(shadowOf(splash).nextStartedActivity)
    }

    @Test fun policyOpensAndTheDialogReturns() {
        val splash = consent(DialogInterface.BUTTON_NEUTRAL)
        // The neutral button opens the privacy policy page through an intent carrying that
        // address.
        assertEquals("https://app.example/privacy.html", shadowOf(splash).nextStartedActivity.dataString)
        // Back from the browser, consent is still pending.
        controller.pause().stop().restart().start().resume()
        shadowOf(Looper.getMainLooper()).idle()
        // After the activity comes back, the same dialog is still showing and nothing has been
        // started or finished.
        assertTrue((ShadowDialog.getLatestDialog() as AlertDialog).isShowing)
        assertFalse(splash.isFinishing)
        assertNull(shadowOf(splash).nextStartedActivity)
    }

    @Test fun laterRunsSkipTheDialog() {
        PrivacyAgreement.setAccepted(context)
        val splash = Robolectric.buildActivity(SplashActivity::class.java).setup().get()
        shadowOf(Looper.getMainLooper()).idle()
        // With consent already stored, no dialog is shown and MainActivity starts straight away.
        assertNull(ShadowDialog.getLatestDialog())
        assertEquals(MainActivity::class.java.name, shadowOf(splash).nextStartedActivity.component!!.className)
    }
}
