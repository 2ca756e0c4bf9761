/*
 * Returns the controller's dismiss method as a callback bound to that controller.
 */
package com.quaririo.zhengdian.ui.screens

fun dismissControllerReference(controller: FullscreenViewerController): () -> Unit =
    controller::dismiss
