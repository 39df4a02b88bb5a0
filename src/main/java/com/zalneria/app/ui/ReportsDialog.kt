/*
 * A Compose dialog reads the saved crash and error counts from Diagnostics, shows them with a
 * privacy note, and offers to share, save or delete the reports. Sharing writes a report file and
 * hands its FileProvider URI to the system chooser. Saving asks the document picker for a location
 * and writes a freshly built report there. Dismissing, sharing and saving mark the crash as seen.
 * Deleting instead bumps a counter so the counts are read again.
 */
package com.zalneria.app.ui

import android.content.Context
import android.content.Intent
import android.widget.Toast
import androidx.activity.compose.rememberLauncherForActivityResult
import androidx.activity.result.contract.ActivityResultContracts
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.Warning
import androidx.compose.material3.AlertDialog
import androidx.compose.material3.Icon
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableIntStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.unit.dp
import androidx.core.content.FileProvider
import com.zalneria.app.diagnostics.Diagnostics
import java.text.SimpleDateFormat
import java.util.Date
import java.util.Locale
import kotlin.text.Charsets

/**
 * Shows saved crash/error reports and lets the user share them, save them
 * as a file or delete them.
 *
 * The report is an ordinary .txt file: it goes out through the system share
 * sheet or the document picker and never leaves the phone on its own.
 */
@Composable
fun ReportsDialog(
    afterCrash: Boolean,
    onDismiss: () -> Unit,
) {
    val context = LocalContext.current
    // Only a recomposition key: raising it invalidates the two remember blocks below, so the
    // counts are re-read after deletion.
    var refresh by remember { mutableIntStateOf(0) }
    // Counts are cached per refresh value, so they stay fixed while the dialog is open until
    // refresh changes.
    val crashCount = remember(refresh) { Diagnostics.crashFiles().size }
    val errorCount = remember(refresh) { Diagnostics.errorCount() }
    // The picker's callback gets a null URI when the user cancels, and then nothing is written and
    // no toast appears.
    val saveLauncher = rememberLauncherForActivityResult(
        ActivityResultContracts.CreateDocument("text/plain")
    ) { uri ->
        uri ?: return@rememberLauncherForActivityResult
        // The report is built only when a location has been picked, so it holds the data current
        // at that moment. Any exception while opening or writing the stream shows the failure
        // toast.
        val saved = runCatching {
            context.contentResolver.openOutputStream(uri)?.use { stream ->
                stream.write(Diagnostics.buildReport().toByteArray(Charsets.UTF_8))
            }
        }.isSuccess
        Toast.makeText(
            context,
            if (saved) "Report saved" else "Couldn't save the report",
            Toast.LENGTH_SHORT,
        ).show()
    }

    AlertDialog(
        onDismissRequest = {
            Diagnostics.markCrashSeen()
            onDismiss()
        },
        icon = { Icon(Icons.Default.Warning, contentDescription = null) },
        title = {
            Text(
                if (afterCrash) "Outdoor Planner closed unexpectedly"
                else "Crash & error reports"
            )
        },
        text = {
            Column(verticalArrangement = Arrangement.spacedBy(8.dp)) {
                if (afterCrash) {
                    Text(
                        "A crash report was saved on your phone. Sharing it helps fix the problem."
                    )
                }
                // Plural suffix: a count of 1 gives "1 crash" and "1 error", while 0 or 2 give "0
                // crashes" and "2 errors".
                Text(
                    "Saved: $crashCount crash${if (crashCount == 1) "" else "es"}, " +
                        "$errorCount error${if (errorCount == 1) "" else "s"}.",
                    style = MaterialTheme.typography.bodyMedium,
                )
                Text(
                    "The report contains the app and Android version, phone model, memory " +
                        "use and technical error details. It stays on your phone unless you " +
                        "share or save it.",
                    style = MaterialTheme.typography.bodySmall,
                )
            }
        },
        confirmButton = {
            TextButton(onClick = {
                share(context)
                Diagnostics.markCrashSeen()
            }) { Text("Share…") }
        },
        dismissButton = {
            Column {
                // The name uses the current local time with a fixed US locale, so it gets eight
                // date digits, a dash and four 24-hour time digits; at 15:07 it ends in
                // "-1507.txt". The crash is marked seen as soon as the picker opens, even if the
                // user then cancels.
                TextButton(onClick = {
                    saveLauncher.launch(
                        "outdoor-planner-report-" +
                            SimpleDateFormat("yyyyMMdd-HHmm", Locale.US).format(Date()) + ".txt"
                    )
                    Diagnostics.markCrashSeen()
                }) { Text("Save to files…") }
                // The crash is not marked seen and the dialog stays open, now showing counts
                // re-read after clearing.
                TextButton(onClick = {
                    Diagnostics.clear()
                    refresh++
                }) { Text("Delete reports") }
            }
        },
    )
}

private fun share(context: Context) {
    val file = Diagnostics.writeReportFile(context)
    // The authority must match a FileProvider declared as the package name plus ".files", and the
    // file must lie in a path it exposes; otherwise getUriForFile throws.
    val uri = FileProvider.getUriForFile(
        context, "${context.packageName}.files", file
    )
    val intent = Intent(Intent.ACTION_SEND).apply {
        type = "text/plain"
        putExtra(Intent.EXTRA_STREAM, uri)
        putExtra(Intent.EXTRA_SUBJECT, "Outdoor Planner crash & error report")
        // This lets the receiving app read the content URI for this send.
        addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION)
    }
    // The chooser shows the app picker every time instead of using a default app.
    context.startActivity(Intent.createChooser(intent, "Share report"))
}
