/*
 * Draws a small circular close badge in the top-end corner of the parent Box and passes the given
 * index to onRemove when tapped. The outer 24 dp box receives both touch taps and accessibility
 * clicks. The inner 18 dp dark circle with a white icon only draws the badge.
 */
package com.quaririo.zhengdian.ui.screens

import androidx.compose.foundation.background
import androidx.compose.foundation.gestures.detectTapGestures
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.BoxScope
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.shape.CircleShape
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.outlined.Close
import androidx.compose.material3.Icon
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.input.pointer.pointerInput
import androidx.compose.ui.semantics.Role
import androidx.compose.ui.semantics.contentDescription
import androidx.compose.ui.semantics.onClick
import androidx.compose.ui.semantics.role
import androidx.compose.ui.semantics.semantics
import androidx.compose.ui.unit.dp

@Composable
internal fun BoxScope.RemovePhotoButton(
    removePhotoDesc: String,
    onRemove: (Int) -> Unit,
    idx: Int,
) {
    Box(
        modifier = Modifier
            .align(Alignment.TopEnd)
            .size(24.dp)
            .semantics(mergeDescendants = true) {
                contentDescription = removePhotoDesc
                role = Role.Button
                onClick {
                    onRemove(idx)
                    true
                }
            }
            .pointerInput(idx) {
                detectTapGestures(onTap = { onRemove(idx) })
            }
            .padding(top = 3.dp, end = 3.dp),
        contentAlignment = Alignment.TopEnd,
    ) {
        Box(
            modifier = Modifier
                .size(18.dp)
                .clip(CircleShape)
                .background(Color.Black.copy(alpha = 0.58f)),
            contentAlignment = Alignment.Center,
        ) {
            Icon(
                imageVector = Icons.Outlined.Close,
                contentDescription = null,
                modifier = Modifier.size(12.dp),
                tint = Color.White,
            )
        }
    }
}
