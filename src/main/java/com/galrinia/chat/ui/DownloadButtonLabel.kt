/*
 * Declared on RowScope, so it can only be called inside a Row-based content lambda such as a
 * button's, where the icon, gap and text are laid out horizontally in that order.
 */
package com.galrinia.chat.ui

import androidx.compose.foundation.layout.RowScope
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.automirrored.filled.OpenInNew
import androidx.compose.material3.Icon
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp

import com.galrinia.chat.R

/**
 * Contenido del botón de descarga: icono de abrir (18dp), separador de 4dp
 * y el texto `file_open` (13sp, negrita), todo con el mismo color.
 */
@Composable
fun RowScope.DownloadButtonLabel(tint: Color) {
    // The icon has no content description because the text beside it already names the action, so
    // accessibility services read only the label.
    Icon(
        Icons.AutoMirrored.Filled.OpenInNew,
        contentDescription = null,
        modifier = Modifier.size(18.dp),
        tint = tint,
    )
    Spacer(Modifier.width(4.dp))
    Text(
        stringResource(R.string.file_open),
        color = tint,
        fontSize = 13.sp,
        fontWeight = FontWeight.Bold,
    )
}
