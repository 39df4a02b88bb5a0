/*
 * Records crashes and handled errors to files under the app's internal "logs" directory and
 * assembles them into a plain-text report. init must run first: it sets the directory and context
 * and chains a default uncaught-exception handler that writes a timestamped crash file and an
 * unseen-crash marker. error and info append stamped lines to one log file, which errorCount scans
 * and buildReport reads along with crash files, device info and a logcat dump for this process.
 * Most members check that the directory is initialized and otherwise do nothing or return empty,
 * but deviceInfo, and therefore buildReport, reads the context directly.
 */
package com.zalneria.app.diagnostics

import android.app.ActivityManager
import android.content.Context
import android.os.Build
import android.util.Log
import java.io.File
import java.io.PrintWriter
import java.io.StringWriter
import java.text.SimpleDateFormat
import java.util.Date
import java.util.Locale

/**
 * Lightweight on-device crash / error reporting.
 *
 * • Uncaught exceptions are written to crash files in the app's internal storage together with
 *   device info and the stack trace.
 * • Handled errors can be reported explicitly via [error] from try/catch sites.
 * • A plain-text report (including a logcat excerpt) can be built and written to a cache file.
 */
object Diagnostics {

    private const val TAG = "ZalneRia"
    /**
     * Limit checked by error before each append: a file over 524,288 bytes is cut to its newer
     * half.
     */
    private const val MAX_LOG_BYTES = 512 * 1024
    // A new formatter on each use: SimpleDateFormat is not safe to share between threads.
    private val stamp get() = SimpleDateFormat("yyyy-MM-dd HH:mm:ss", Locale.US)

    private lateinit var dir: File
    private lateinit var appContext: Context

    /** Sets up the log directory and installs the uncaught-exception handler. */
    fun init(context: Context) {
        appContext = context.applicationContext
        dir = File(context.filesDir, "logs").apply { mkdirs() }
        // The earlier handler is kept so the crash is still passed on after the file is written,
        // and runCatching stops a write failure from blocking that hand-off.
        val prev = Thread.getDefaultUncaughtExceptionHandler()
        Thread.setDefaultUncaughtExceptionHandler { t, e ->
            runCatching { writeCrash(t, e) }
            prev?.uncaughtException(t, e)
        }
    }

    private val logFile get() = File(dir, "app.log")
    private val unseenMarker get() = File(dir, "unseen-crash")

    /** Crash report files, newest first. */
    fun crashFiles(): List<File> {
        if (!::dir.isInitialized) return emptyList()
        // Names carry a fixed-width yyyyMMdd-HHmmss stamp, so a descending name sort is newest
        // first; a null listing gives an empty list.
        return dir.listFiles { f -> f.name.startsWith("crash-") }?.sortedByDescending { it.name } ?: emptyList()
    }

    /**
     * The marker is created by writeCrash and removed by markCrashSeen or clear.
     */
    fun hasUnseenCrash(): Boolean = ::dir.isInitialized && unseenMarker.exists()

    fun markCrashSeen() {
        if (::dir.isInitialized) unseenMarker.delete()
    }

    /** Number of recorded handled errors (roughly: error lines in the log file). */
    fun errorCount(): Int {
        if (!::dir.isInitialized || !logFile.exists()) return 0
        var n = 0
        // Counts lines containing " E/", the tag error writes after the stamp; info lines use "
        // I/" and indented stack-trace lines normally lack it.
        logFile.useLines { lines -> lines.forEach { if (it.contains(" E/")) n++ } }
        return n
    }

    /** Record a handled error (does not crash the app). */
    fun error(where: String, message: String?, t: Throwable? = null) {
        Log.e(TAG, "$where: $message", t)
        if (!::dir.isInitialized) return
        runCatching {
            // The check runs before appending, so the file can exceed the limit by one entry until
            // the next error call.
            if (logFile.length() > MAX_LOG_BYTES) {
                // keep the newest half
                val text = logFile.readText()
                // Halving is by characters: 600,000 characters keeps the last 300,000, possibly
                // starting mid-line.
                logFile.writeText(text.substring(text.length / 2))
            }
            buildString {
                append(stamp.format(Date())).append(" E/").append(where).append(": ")
                    .append(message ?: t?.toString() ?: "").append('\n')
                if (t != null) {
                    // Only the first 25 stack-trace lines are kept, each indented four spaces.
                    append(stackTrace(t).lineSequence().take(25).joinToString("\n") { "    $it" }).append('\n')
                }
            }.let { logFile.appendText(it) }
        }
    }

    /** Record an informational event (no crash). */
    fun info(where: String, message: String) {
        Log.i(TAG, "$where: $message")
        if (!::dir.isInitialized) return
        runCatching {
            logFile.appendText("${stamp.format(Date())} I/$where: $message\n")
        }
    }

    /** Delete all stored logs and crash files. */
    fun clear() {
        // Removes every file in the directory, including app.log and the unseen-crash marker.
        if (::dir.isInitialized) dir.listFiles()?.forEach { it.delete() }
    }

    // ---- internals ----

    private fun writeCrash(thread: Thread, e: Throwable) {
        // Seconds resolution, so two crashes within the same second map to one file name and the
        // later write replaces the earlier.
        val ts = SimpleDateFormat("yyyyMMdd-HHmmss", Locale.US).format(Date())
        val file = File(dir, "crash-$ts.txt")
        file.writeText(buildString {
            appendLine("CRASH ${stamp.format(Date())} on thread '${thread.name}'")
            appendLine(deviceInfo())
            append(stackTrace(e))
        })
        // The marker's content is the latest crash's stamp; only its existence is checked.
        unseenMarker.writeText(ts)
    }

    private fun stackTrace(t: Throwable): String {
        val sw = StringWriter()
        t.printStackTrace(PrintWriter(sw))
        return sw.toString()
    }

    fun deviceInfo(): String {
        // Reading the lateinit context throws if init has not run.
        val ctx = appContext
        val rt = Runtime.getRuntime()
        val am = ctx.getSystemService(Context.ACTIVITY_SERVICE) as ActivityManager
        val mi = ActivityManager.MemoryInfo().also { am.getMemoryInfo(it) }
        return buildString {
            appendLine("App: Outdoor Planner 1.4.12 (19)")
            appendLine("Device: ${Build.MANUFACTURER} ${Build.MODEL} (${Build.DEVICE})")
            appendLine("Android: ${Build.VERSION.RELEASE} (API ${Build.VERSION.SDK_INT})")
            // 1048576 bytes per MB with integer division, so 1,500,000 bytes shows as 1 MB.
            appendLine("Java heap: used ${(rt.totalMemory() - rt.freeMemory()) / 1048576} MB of max ${rt.maxMemory() / 1048576} MB")
            appendLine("Device memory: ${mi.availMem / 1048576} MB free of ${mi.totalMem / 1048576} MB, low=${mi.lowMemory}")
        }
    }

    // ---- report ----

    /** Build a plain-text report: device info + up to five crash files + recent log lines + logcat excerpt. */
    fun buildReport(): String = buildString {
        appendLine("Outdoor Planner – crash & error report")
        appendLine("Created ${stamp.format(Date())}")
        appendLine()
        appendLine(deviceInfo())
        val crashes = crashFiles()
        appendLine("=== Crashes (${crashes.size}) ===")
        // The heading counts all crash files, but only the newest five are included.
        crashes.take(5).forEach { appendLine(it.readText()); appendLine("-----") }
        appendLine()
        appendLine("=== Error log ===")
        // Keeps the last 200,000 characters of the log.
        append(if (::dir.isInitialized && logFile.exists()) logFile.readText().takeLast(200_000) else "(empty)\n")
        appendLine()
        appendLine("=== Recent app log (logcat) ===")
        append(
            runCatching {
                // -d dumps and exits, -t 600 limits output to the last 600 lines, --pid keeps only
                // this process; stderr is merged, and any failure becomes a "not available" line.
                val p = ProcessBuilder("logcat", "-d", "-t", "600", "--pid", android.os.Process.myPid().toString())
                    .redirectErrorStream(true).start()
                try {
                    val out = p.inputStream.bufferedReader().use { it.readText() }
                    p.waitFor()
                    out
                } finally {
                    p.destroy()
                }
            }.getOrElse { "(not available: ${it.message})" }
        )
    }

    /** Write the report to a cache file and return it. */
    fun writeReportFile(context: Context): File {
        val d = File(context.cacheDir, "reports").apply { mkdirs() }
        // Earlier reports are deleted, so the directory holds only the newest one.
        d.listFiles()?.forEach { it.delete() }
        val ts = SimpleDateFormat("yyyyMMdd-HHmm", Locale.US).format(Date())
        val file = File(d, "outdoor-planner-report-$ts.txt")
        file.writeText(buildReport())
        return file
    }
}
