package com.quaririo.zhengdian.ui.components

import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.outlined.Check
import androidx.compose.material.icons.outlined.Close
import androidx.compose.ui.graphics.vector.ImageVector

/** The app's line icons that the components draw with Icon(imageVector = ...). */
object ShikeIcon {
    val Check: ImageVector get() = Icons.Outlined.Check
    val Close: ImageVector get() = Icons.Outlined.Close
}
