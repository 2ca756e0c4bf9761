/*
 * Holds a single mutable pill-mode flag that is true, false or null.
 */
package com.quaririo.zhengdian.ui.screens

/** 记录上次应用的药丸模式；null 表示尚未应用。 */
internal class ZoomModeState {
  var lastAppliedPillMode: Boolean? = null
}
