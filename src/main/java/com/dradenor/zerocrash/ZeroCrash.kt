/*
 * Installs a process-wide uncaught exception handler that reports each crash to Firebase
 * Crashlytics and then shows an alert dialog whose OK button ends the process. The Builder
 * collects a context and an optional title and message, and start() builds the handler and
 * installs it. The handler keeps whatever default handler was installed before it. On a background
 * thread the dialog is posted to the main looper; on the main thread it is shown directly.
 */
package com.dradenor.zerocrash

import android.app.AlertDialog
import android.content.Context
import android.os.Handler
import android.os.Looper
import android.util.Log
import com.google.firebase.crashlytics.FirebaseCrashlytics
import kotlin.system.exitProcess

const val TAG = "ZEROCRASH"
class ZeroCrash private constructor(builder : Builder) : Thread.UncaughtExceptionHandler{
    private var mContext = builder.context
    private var mTitle = builder.title
    private var mMsg = builder.message
    /**
     * Read in the constructor, before start() installs this instance, so it holds the earlier
     * default handler, or null if there was none.
     */
    private val mPrevious = Thread.getDefaultUncaughtExceptionHandler()
    override fun uncaughtException(t: Thread, e: Throwable) {
        try {
            val handler = Handler(Looper.getMainLooper())
            val threadName = Thread.currentThread().name
            //Report
            FirebaseCrashlytics.getInstance().recordException(e)
            // The handler runs on the crashing thread, so a worker thread cannot build UI itself
            // and queues the dialog on the main looper instead.
            if(threadName != "main"){
                handler.post{
                    val title = mTitle ?: "ZEROCRASH"
                    var msg = "System crashed due to an error. "
                    msg+= "We have informed the author of the app"
                    msg+="\nError:\n$e"
                    // A message set through the Builder replaces the whole default text, including
                    // the error description.
                    msg = mMsg ?: msg
                    showDialog(mContext,title,msg)
                }

            }else{
                val title = mTitle ?: "ZEROCRASH"
                var msg = "System crashed due to an error. So the app will be closed. "
                msg+= "We have informed the author of the app"
                msg+="\nError:\n$e"
                msg = mMsg ?: msg
                showDialog(mContext,title,msg)
                // Keep the main thread processing messages so the dialog stays usable
                Looper.loop()
            }

        }catch (ex : Exception){
            // A failure while reporting or showing the dialog is logged and the crash handed to the
            // previous handler, which ends the process.
            Log.e(TAG,ex.toString())
            mPrevious?.uncaughtException(t, e)
        }
    }
    class Builder(val context : Context){
        private var mTitle : String ?= null
        private var mMsg : String ?= null
        val title : String?
            get() {
                return mTitle
            }
        val message: String?
            get() {
                return mMsg
            }
        fun setTitle(title: String): Builder {
            mTitle = title
            return this
        }
        fun setMessage(msg: String): Builder {
            mMsg = msg
            return this
        }
        fun start() {
            // Calling start() again installs a new instance, which keeps this one as its previous
            // handler.
            Thread.setDefaultUncaughtExceptionHandler(ZeroCrash(this))
        }
    }

    private fun showDialog(context: Context, title: String, msg: String) {
        AlertDialog.Builder(context)
            .setTitle(title)
            .setMessage(msg)
            .setPositiveButton("OK"){
                    _, _ ->
                exitProcess(0)
            }
            .show()
    }

}
