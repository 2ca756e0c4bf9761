/*
 * Exposes four Material outlined vectors as composables with the same parameters, each passing
 * straight to the private ShikeIconImage. Sun draws LightMode. The tint defaults to the
 * LocalContentColor at the call site, so an icon follows the color of the content around it unless
 * a tint is given.
 */
package com.quaririo.zhengdian.ui.screens

import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.outlined.Devices
import androidx.compose.material.icons.outlined.Download
import androidx.compose.material.icons.outlined.LightMode
import androidx.compose.material.icons.outlined.Upload
import androidx.compose.material3.Icon
import androidx.compose.material3.LocalContentColor
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.vector.ImageVector

/** The settings rows' line icons, each drawn as an Icon with the given tint. */
object ShikeIcons {
    @Composable
    fun Devices(modifier: Modifier = Modifier, tint: Color = LocalContentColor.current) =
        ShikeIconImage(Icons.Outlined.Devices, modifier, tint)

    @Composable
    fun Download(modifier: Modifier = Modifier, tint: Color = LocalContentColor.current) =
        ShikeIconImage(Icons.Outlined.Download, modifier, tint)

    @Composable
    fun Upload(modifier: Modifier = Modifier, tint: Color = LocalContentColor.current) =
        ShikeIconImage(Icons.Outlined.Upload, modifier, tint)

    @Composable
    fun Sun(modifier: Modifier = Modifier, tint: Color = LocalContentColor.current) =
        ShikeIconImage(Icons.Outlined.LightMode, modifier, tint)

    /**
     * A null contentDescription leaves the icon out of accessibility output, so any meaning must
     * come from the text next to it.
     */
    @Composable
    private fun ShikeIconImage(image: ImageVector, modifier: Modifier, tint: Color) =
        Icon(imageVector = image, contentDescription = null, modifier = modifier, tint = tint)
}
