/*
 * Carries the same 59 captured values as Lambda34, with the same types in the same order, but
 * forwards them to a different static body on AddEditEntryScreenKt. The fields are written once
 * when the object is created and then only read. The Int, Boolean, Boolean? and String captures
 * keep their construction-time values. The state holders, snapshot lists, sets, queue, scope,
 * context and view model are shared references, so the body sees whatever the screen has stored in
 * them by the time of the call. Each call takes one list argument and returns the body's result
 * directly.
 */
package com.quaririo.zhengdian.ui.screens

import android.content.Context
import androidx.compose.runtime.MutableIntState
import androidx.compose.runtime.MutableLongState
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.snapshots.SnapshotStateList
import androidx.compose.ui.unit.Density
import com.quaririo.zhengdian.ui.ZhengdianViewModel
import kotlinx.coroutines.CoroutineScope

// Holds the values captured by a lambda of the add/edit screen and forwards them, with a list, to its body.
class `AddEditEntryScreenKt$$ExternalSyntheticLambda35`(
    @JvmField val `f$0`: SnapshotStateList<*>,
    @JvmField val `f$1`: ZhengdianViewModel,
    @JvmField val `f$2`: MutableState<*>,
    @JvmField val `f$3`: String,
    @JvmField val `f$4`: Context,
    @JvmField val `f$5`: MutableState<*>,
    @JvmField val `f$6`: MutableLongState,
    @JvmField val `f$7`: MutableState<*>,
    @JvmField val `f$8`: MutableState<*>,
    @JvmField val `f$9`: MutableState<*>,
    @JvmField val `f$10`: MutableState<*>,
    @JvmField val `f$11`: MutableState<*>,
    @JvmField val `f$12`: MutableState<*>,
    @JvmField val `f$13`: MutableState<*>,
    @JvmField val `f$14`: MutableState<*>,
    @JvmField val `f$15`: MutableState<*>,
    @JvmField val `f$16`: MutableIntState,
    @JvmField val `f$17`: MutableState<*>,
    @JvmField val `f$18`: String,
    @JvmField val `f$19`: Set<*>,
    @JvmField val `f$20`: Set<*>,
    @JvmField val `f$21`: ArrayDeque<*>,
    @JvmField val `f$22`: CoroutineScope,
    @JvmField val `f$23`: MutableState<*>,
    @JvmField val `f$24`: MutableState<*>,
    @JvmField val `f$25`: Boolean,
    @JvmField val `f$26`: Boolean?,
    @JvmField val `f$27`: Int,
    @JvmField val `f$28`: MutableState<*>,
    @JvmField val `f$29`: MutableState<*>,
    @JvmField val `f$30`: Density,
    @JvmField val `f$31`: MutableState<*>,
    @JvmField val `f$32`: Int,
    @JvmField val `f$33`: Int,
    @JvmField val `f$34`: Int,
    @JvmField val `f$35`: Boolean,
    @JvmField val `f$36`: MutableState<*>,
    @JvmField val `f$37`: Boolean,
    @JvmField val `f$38`: SnapshotStateList<*>,
    @JvmField val `f$39`: MutableState<*>,
    @JvmField val `f$40`: MutableState<*>,
    @JvmField val `f$41`: MutableState<*>,
    @JvmField val `f$42`: MutableState<*>,
    @JvmField val `f$43`: Set<*>,
    @JvmField val `f$44`: MutableState<*>,
    @JvmField val `f$45`: MutableState<*>,
    @JvmField val `f$46`: MutableState<*>,
    @JvmField val `f$47`: MutableState<*>,
    @JvmField val `f$48`: MutableState<*>,
    @JvmField val `f$49`: MutableState<*>,
    @JvmField val `f$50`: MutableState<*>,
    @JvmField val `f$51`: MutableState<*>,
    @JvmField val `f$52`: MutableState<*>,
    @JvmField val `f$53`: MutableState<*>,
    @JvmField val `f$54`: MutableState<*>,
    @JvmField val `f$55`: MutableState<*>,
    @JvmField val `f$56`: MutableState<*>,
    @JvmField val `f$57`: MutableState<*>,
    @JvmField val `f$58`: SnapshotStateList<*>
) : Function1<Any?, Any?> {

    // A null argument is passed on as null, and a value that is not a List fails the cast before
    // the body starts. Only the list type is checked, not what it contains.
    override fun invoke(p1: Any?): Any? {
        // Because Lambda34 and this class share a field layout, a change to the capture list
        // usually has to be mirrored in both. Position is the only link between fields and
        // parameters, so f$0 must stay first and the list argument last.
        return AddEditEntryScreenKt.`$r8$lambda$u8G7i_vQQ_HU1pTTbUrKlkwGAA4`(`f$0`, `f$1`, `f$2`, `f$3`, `f$4`, `f$5`, `f$6`, `f$7`, `f$8`, `f$9`, `f$10`, `f$11`, `f$12`, `f$13`, `f$14`, `f$15`, `f$16`, `f$17`, `f$18`, `f$19`, `f$20`, `f$21`, `f$22`, `f$23`, `f$24`, `f$25`, `f$26`, `f$27`, `f$28`, `f$29`, `f$30`, `f$31`, `f$32`, `f$33`, `f$34`, `f$35`, `f$36`, `f$37`, `f$38`, `f$39`, `f$40`, `f$41`, `f$42`, `f$43`, `f$44`, `f$45`, `f$46`, `f$47`, `f$48`, `f$49`, `f$50`, `f$51`, `f$52`, `f$53`, `f$54`, `f$55`, `f$56`, `f$57`, `f$58`, p1 as List<*>?)
    }
}
