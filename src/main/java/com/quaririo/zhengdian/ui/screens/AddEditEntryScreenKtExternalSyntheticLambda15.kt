/*
 * Bundles 39 values from the add/edit screen into one object that can be called with no arguments.
 * The constructor fixes each value in a public final field, and invoke reads all of them and runs
 * a static body method on AddEditEntryScreenKt. The state holders, snapshot lists, queue, scope,
 * context, session and view model are held by reference, so the body works on their contents as
 * they stand at call time. The Boolean and the String are copied in when the object is built and
 * stay the same on every call.
 */
package com.quaririo.zhengdian.ui.screens

import android.content.Context
import androidx.compose.runtime.MutableLongState
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.snapshots.SnapshotStateList
import com.quaririo.zhengdian.ui.AddEntrySession
import com.quaririo.zhengdian.ui.ZhengdianViewModel
import kotlinx.coroutines.CoroutineScope

// Holds the values captured by a lambda of the add/edit screen and forwards them to its body.
class `AddEditEntryScreenKt$$ExternalSyntheticLambda15`(
    @JvmField val `f$0`: Boolean,
    @JvmField val `f$1`: Function0<*>,
    @JvmField val `f$2`: SnapshotStateList<*>,
    @JvmField val `f$3`: CoroutineScope,
    @JvmField val `f$4`: MutableState<*>,
    @JvmField val `f$5`: Function1<*, *>,
    @JvmField val `f$6`: ArrayDeque<*>,
    @JvmField val `f$7`: MutableState<*>,
    @JvmField val `f$8`: MutableState<*>,
    @JvmField val `f$9`: MutableState<*>,
    @JvmField val `f$10`: MutableState<*>,
    @JvmField val `f$11`: MutableState<*>,
    @JvmField val `f$12`: Context,
    @JvmField val `f$13`: AddEntrySession,
    @JvmField val `f$14`: SnapshotStateList<*>,
    @JvmField val `f$15`: String,
    @JvmField val `f$16`: ZhengdianViewModel,
    @JvmField val `f$17`: MutableState<*>,
    @JvmField val `f$18`: MutableState<*>,
    @JvmField val `f$19`: MutableLongState,
    @JvmField val `f$20`: MutableState<*>,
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
    @JvmField val `f$32`: MutableLongState,
    @JvmField val `f$33`: MutableState<*>,
    @JvmField val `f$34`: MutableState<*>,
    @JvmField val `f$35`: MutableState<*>,
    @JvmField val `f$36`: MutableState<*>,
    @JvmField val `f$37`: MutableState<*>,
    @JvmField val `f$38`: Function0<*>
) : Function0<Any?> {

    // Takes no input because everything the body needs was captured up front. Each call repeats
    // the same forwarding, so two calls run the body twice on the same references.
    override fun invoke(): Any? {
        // Arguments go by position, from f$0 through f$38, so the field order must match the
        // body's parameter list. Many fields share the type MutableState<*>, so swapping two of
        // them would still compile but hand the body the wrong state. The body's result is
        // returned unchanged.
        return AddEditEntryScreenKt.`$r8$lambda$e0bG2h1VVbNsWMbMbEqtyp5nfJM`(`f$0`, `f$1`, `f$2`, `f$3`, `f$4`, `f$5`, `f$6`, `f$7`, `f$8`, `f$9`, `f$10`, `f$11`, `f$12`, `f$13`, `f$14`, `f$15`, `f$16`, `f$17`, `f$18`, `f$19`, `f$20`, `f$21`, `f$22`, `f$23`, `f$24`, `f$25`, `f$26`, `f$27`, `f$28`, `f$29`, `f$30`, `f$31`, `f$32`, `f$33`, `f$34`, `f$35`, `f$36`, `f$37`, `f$38`)
    }
}
