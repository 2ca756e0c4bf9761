/*
 * Wraps 28 captured values into a callback that takes two arguments. The fields are set once at
 * construction and read on every call. Invoke puts the two call arguments after the fields and
 * runs the screen's static body, returning whatever that body returns. The scope, view model,
 * context and state holders are shared by reference, so any writes the body makes to them are seen
 * by the screen that owns them.
 */
package com.quaririo.zhengdian.ui.screens

import android.content.Context
import androidx.compose.runtime.MutableIntState
import androidx.compose.runtime.MutableState
import com.quaririo.zhengdian.ui.ZhengdianViewModel
import kotlinx.coroutines.CoroutineScope

// Holds the values captured by a lambda of the add/edit screen and forwards them, with a name and bytes, to its body.
class `AddEditEntryScreenKt$$ExternalSyntheticLambda27`(
    @JvmField val `f$0`: CoroutineScope,
    @JvmField val `f$1`: MutableState<*>,
    @JvmField val `f$2`: MutableState<*>,
    @JvmField val `f$3`: ZhengdianViewModel,
    @JvmField val `f$4`: Context,
    @JvmField val `f$5`: MutableState<*>,
    @JvmField val `f$6`: MutableState<*>,
    @JvmField val `f$7`: MutableIntState,
    @JvmField val `f$8`: MutableState<*>,
    @JvmField val `f$9`: MutableState<*>,
    @JvmField val `f$10`: MutableState<*>,
    @JvmField val `f$11`: MutableState<*>,
    @JvmField val `f$12`: MutableState<*>,
    @JvmField val `f$13`: MutableState<*>,
    @JvmField val `f$14`: MutableState<*>,
    @JvmField val `f$15`: MutableState<*>,
    @JvmField val `f$16`: MutableState<*>,
    @JvmField val `f$17`: MutableState<*>,
    @JvmField val `f$18`: MutableState<*>,
    @JvmField val `f$19`: MutableState<*>,
    @JvmField val `f$20`: MutableState<*>,
    @JvmField val `f$21`: MutableState<*>,
    @JvmField val `f$22`: MutableState<*>,
    @JvmField val `f$23`: MutableState<*>,
    @JvmField val `f$24`: MutableState<*>,
    @JvmField val `f$25`: MutableState<*>,
    @JvmField val `f$26`: MutableState<*>,
    @JvmField val `f$27`: MutableState<*>
) : Function2<Any?, Any?, Any?> {

    /**
     * The first argument must be a String or null, and the second a ByteArray or null. Any other
     * type fails with ClassCastException before the body runs, because both casts are made while
     * the argument list is built.
     */
    override fun invoke(p1: Any?, p2: Any?): Any? {
        // All 28 fields go first, in field order, then the String, then the ByteArray. Reordering
        // either side breaks the match with the body's parameters.
        return AddEditEntryScreenKt.`$r8$lambda$z3apHcWwU0imEuc3wVHZ1_Jb_dE`(`f$0`, `f$1`, `f$2`, `f$3`, `f$4`, `f$5`, `f$6`, `f$7`, `f$8`, `f$9`, `f$10`, `f$11`, `f$12`, `f$13`, `f$14`, `f$15`, `f$16`, `f$17`, `f$18`, `f$19`, `f$20`, `f$21`, `f$22`, `f$23`, `f$24`, `f$25`, `f$26`, `f$27`, p1 as String?, p2 as ByteArray?)
    }
}
