/*
 * Adapts pickupContent to a (Composer, Int) content lambda holding 27 values: five texts, five
 * Int? change callbacks, a PickupBrand, a PickupMode, a File, five Booleans, six click callbacks
 * and three indexes.
 */
package com.quaririo.zhengdian.ui.screens

import androidx.compose.runtime.Composer
import com.quaririo.zhengdian.domain.PickupBrand
import com.quaririo.zhengdian.domain.PickupMode
import java.io.File

/**
 * The Int? change callbacks all share one type, as do the click callbacks, so swapping two of them
 * still compiles. Their order must match pickupContent's parameters.
 */
private class AddEditEntryPickupLambda(
    private val text0: String,
    private val onChange1: (Int?) -> Unit,
    private val brand: PickupBrand,
    private val onChange3: (Int?) -> Unit,
    private val enabled4: Boolean,
    private val text5: String,
    private val onChange6: (Int?) -> Unit,
    private val mode: PickupMode,
    private val onChange8: (Int?) -> Unit,
    private val text9: String,
    private val onChange10: (Int?) -> Unit,
    private val file: File,
    private val flag12: Boolean,
    private val flag13: Boolean,
    private val flag14: Boolean,
    private val text15: String,
    private val flag16: Boolean,
    private val text17: String,
    private val onClick18: () -> Unit,
    private val onClick19: () -> Unit,
    private val onClick20: () -> Unit,
    private val onClick21: () -> Unit,
    private val onClick22: () -> Unit,
    private val onClick23: () -> Unit,
    private val index24: Int,
    private val index25: Int,
    private val index26: Int,
) : (Composer, Int) -> Unit {
    override fun invoke(composer: Composer, changed: Int) {
        // Forwards 29 arguments: the 27 fields, then composer and changed. file is non-null, so
        // this wrapper can only be built once a File is at hand.
        pickupContent(text0, onChange1, brand, onChange3, enabled4, text5, onChange6, mode, onChange8, text9, onChange10, file, flag12, flag13, flag14, text15, flag16, text17, onClick18, onClick19, onClick20, onClick21, onClick22, onClick23, index24, index25, index26, composer, changed)
    }
}
