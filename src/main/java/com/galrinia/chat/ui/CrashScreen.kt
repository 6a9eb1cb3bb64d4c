/*
 * Shows a full-screen crash page with a title, the stack trace in its own scrolling area, and two
 * buttons. One button copies the trace to the clipboard and shows a short toast. The other hands
 * control back to the caller through onContinue. The screen keeps no state of its own apart from
 * the scroll position.
 */
package com.galrinia.chat.ui

import android.widget.Toast
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.verticalScroll
import androidx.compose.material3.Button
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Surface
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.platform.LocalClipboardManager
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.text.AnnotatedString
import androidx.compose.ui.unit.dp
import com.galrinia.chat.R

@Composable
fun CrashScreen(stacktrace: String, onContinue: () -> Unit) {
    val clipboard = LocalClipboardManager.current
    val context = LocalContext.current
    // The toast text is resolved here, during composition, because stringResource is composable
    // and cannot be called inside the onClick lambda.
    val copiedToast = stringResource(R.string.crash_copied_toast)

    Surface(modifier = Modifier.fillMaxSize()) {
        Column(
            modifier = Modifier.padding(16.dp),
            verticalArrangement = Arrangement.Top,
            horizontalAlignment = Alignment.Start
        ) {
            Text(text = stringResource(R.string.crash_title), style = MaterialTheme.typography.headlineSmall)
            // weight(1f) gives the trace all the height left after the title and buttons, so a
            // long trace scrolls inside its own area while the buttons stay visible.
            Text(
                text = stacktrace,
                modifier = Modifier
                    .padding(top = 12.dp)
                    .weight(1f)
                    .verticalScroll(rememberScrollState()),
                style = MaterialTheme.typography.bodySmall
            )
            Column(
                modifier = Modifier
                    .fillMaxWidth()
                    .padding(top = 12.dp),
                verticalArrangement = Arrangement.spacedBy(8.dp)
            ) {
                // The whole trace is copied unchanged as plain text, and the toast only confirms
                // that the copy happened.
                Button(onClick = {
                    clipboard.setText(AnnotatedString(stacktrace))
                    Toast.makeText(context, copiedToast, Toast.LENGTH_SHORT).show()
                }) { Text(stringResource(R.string.crash_copy_button)) }
                Button(onClick = onContinue) { Text(stringResource(R.string.crash_continue_button)) }
            }
        }
    }
}
