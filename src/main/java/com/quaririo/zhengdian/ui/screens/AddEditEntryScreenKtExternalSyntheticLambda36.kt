/*
 * Packs 43 values from the add/edit screen into a callback that takes one Uri. Construction fixes
 * every capture in a public final field, and invoke reads them in order and calls a static body on
 * AddEditEntryScreenKt. Most captures are MutableState holders, alongside two snapshot lists, one
 * MutableLongState, one MutableIntState, a view model, a context, a coroutine scope and a String.
 * Apart from that String, each is shared by reference, so the body reads and writes the screen's
 * live state.
 */
package com.quaririo.zhengdian.ui.screens

import android.content.Context
import android.net.Uri
import androidx.compose.runtime.MutableIntState
import androidx.compose.runtime.MutableLongState
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.snapshots.SnapshotStateList
import com.quaririo.zhengdian.ui.ZhengdianViewModel
import kotlinx.coroutines.CoroutineScope

// Holds the values captured by a lambda of the add/edit screen and forwards them, with a Uri, to its body.
class `AddEditEntryScreenKt$$ExternalSyntheticLambda36`(
    @JvmField val `f$0`: SnapshotStateList<*>,
    @JvmField val `f$1`: String,
    @JvmField val `f$2`: ZhengdianViewModel,
    @JvmField val `f$3`: Context,
    @JvmField val `f$4`: MutableState<*>,
    @JvmField val `f$5`: MutableLongState,
    @JvmField val `f$6`: MutableState<*>,
    @JvmField val `f$7`: MutableState<*>,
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
    @JvmField val `f$20`: MutableIntState,
    @JvmField val `f$21`: MutableState<*>,
    @JvmField val `f$22`: MutableState<*>,
    @JvmField val `f$23`: MutableState<*>,
    @JvmField val `f$24`: MutableState<*>,
    @JvmField val `f$25`: MutableState<*>,
    @JvmField val `f$26`: MutableState<*>,
    @JvmField val `f$27`: MutableState<*>,
    @JvmField val `f$28`: MutableState<*>,
    @JvmField val `f$29`: MutableState<*>,
    @JvmField val `f$30`: MutableState<*>,
    @JvmField val `f$31`: MutableState<*>,
    @JvmField val `f$32`: MutableState<*>,
    @JvmField val `f$33`: MutableState<*>,
    @JvmField val `f$34`: MutableState<*>,
    @JvmField val `f$35`: MutableState<*>,
    @JvmField val `f$36`: MutableState<*>,
    @JvmField val `f$37`: MutableState<*>,
    @JvmField val `f$38`: MutableState<*>,
    @JvmField val `f$39`: MutableState<*>,
    @JvmField val `f$40`: MutableState<*>,
    @JvmField val `f$41`: SnapshotStateList<*>,
    @JvmField val `f$42`: CoroutineScope
) : Function1<Any?, Any?> {

    // The argument is cast to Uri?, so null reaches the body as null and any other non-Uri value
    // throws ClassCastException here.
    override fun invoke(p1: Any?): Any? {
        // Forwards f$0 through f$42 in declaration order, then the Uri, and returns the body's
        // result unchanged. The body's parameter order must match exactly, and the many same-typed
        // MutableState<*> fields make a silent swap possible.
        return AddEditEntryScreenKt.`$r8$lambda$kiM3IOYmSDmVNpNGnA1NAprQfYA`(`f$0`, `f$1`, `f$2`, `f$3`, `f$4`, `f$5`, `f$6`, `f$7`, `f$8`, `f$9`, `f$10`, `f$11`, `f$12`, `f$13`, `f$14`, `f$15`, `f$16`, `f$17`, `f$18`, `f$19`, `f$20`, `f$21`, `f$22`, `f$23`, `f$24`, `f$25`, `f$26`, `f$27`, `f$28`, `f$29`, `f$30`, `f$31`, `f$32`, `f$33`, `f$34`, `f$35`, `f$36`, `f$37`, `f$38`, `f$39`, `f$40`, `f$41`, `f$42`, p1 as Uri?)
    }
}
