/*
 * Robolectric tests for the ZeroCrash handler. Each test configures it through its Builder, calls
 * start(), and raises an uncaught exception on a named thread. The tests then check the dialog
 * that is shown, the report logged under the FirebaseCrashlytics tag, and the hand-off to the
 * earlier handler. The process-wide default handler is captured when the test instance is created
 * and restored after each test, because the tests change it.
 */
package com.dradenor.zerocrash

import android.app.Activity
import android.app.AlertDialog
import android.content.DialogInterface
import android.os.Handler
import android.os.Looper
import org.junit.After
import org.junit.Assert.*
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowAlertDialog
import org.robolectric.shadows.ShadowLog

@RunWith(RobolectricTestRunner::class)
class ZeroCrashTest {
    private val previous = Thread.getDefaultUncaughtExceptionHandler()
    private val activity = Robolectric.buildActivity(Activity::class.java).setup().get()

    @After
    fun restoreHandler() = Thread.setDefaultUncaughtExceptionHandler(previous)

    /**
     * Runs body and then throws on a new thread, joining it so the handler has finished before any
     * assertion runs. Passing "main" as the name selects the main-thread path. The exception is
     * returned so tests can check it by identity.
     */
    private fun crash(name: String, body: () -> Unit = {}): RuntimeException {
        val e = RuntimeException("boom")
        Thread({ body(); throw e }, name).apply { start(); join() }
        return e
    }

    @Test
    fun crashOffMainThreadPostsBuilderDialogAndReports() {
        ZeroCrash.Builder(activity).setTitle("Oops").setMessage("Bye").start()
        val e = crash("worker")
        // The dialog is posted to the main looper from the worker thread, so it only exists after
        // idling.
        shadowOf(Looper.getMainLooper()).idle()
        val dialog = ShadowAlertDialog.getLatestAlertDialog()
        assertEquals("Oops", shadowOf(dialog).title)
        assertEquals("Bye", shadowOf(dialog).message)
        assertEquals("OK", dialog.getButton(DialogInterface.BUTTON_POSITIVE).text)
        assertTrue(ShadowLog.getLogsForTag("FirebaseCrashlytics").any { it.throwable === e })
    }

    @Test
    fun crashOnMainThreadShowsDefaultDialogAndKeepsLooperRunning() {
        ZeroCrash.Builder(activity).start()
        var dialog: AlertDialog? = null
        // The posted task can run only if the looper keeps looping after the crash, so a non-null
        // dialog proves that it does.
        val e = crash("main") {
            Looper.prepare()
            Handler(Looper.myLooper()!!).post {
                dialog = ShadowAlertDialog.getLatestAlertDialog()
                Looper.myLooper()!!.quit()
            }
        }
        assertTrue(dialog!!.isShowing)
        assertEquals("ZEROCRASH", shadowOf(dialog).title)
        assertEquals("System crashed due to an error. So the app will be closed. We have informed " +
            "the author of the app\nError:\n$e", shadowOf(dialog).message)
    }

    @Test
    fun failureWhileShowingIsLoggedAndHandedOn() {
        var handed: Throwable? = null
        Thread.setDefaultUncaughtExceptionHandler { _, e -> handed = e }
        ZeroCrash.Builder(activity).start()
        // The thread never calls Looper.prepare(), so showing the dialog fails: that failure must
        // be logged, and the crash must still reach the earlier handler.
        assertSame(crash("main"), handed)
        assertNull(ShadowAlertDialog.getLatestAlertDialog())
        assertTrue(ShadowLog.getLogsForTag(TAG).single().msg.contains("Looper.prepare()"))
    }
}
