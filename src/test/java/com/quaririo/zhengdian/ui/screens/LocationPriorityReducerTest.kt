/*
 * Chains LocationPriorityReducer's results, feeding each next state into the following call, to
 * check how manual, store and automatic locations rank.
 */
package com.quaririo.zhengdian.ui.screens

import android.app.Application
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.annotation.Config

/** The rules that place a picked store's, a manual and an automatic location in the add form. */
@RunWith(RobolectricTestRunner::class)
@Config(application = Application::class)
class LocationPriorityReducerTest {
    @Test
    fun aManualPlaceOutranksTheStoreAndTheAutoFix() {
        val manual = LocationPriorityReducer.applyManualLocationL3(FormStoreLocationState(), 31.2, 121.4, "上海").next
        assertEquals(LocationSourcePriority.L3_MANUAL, manual.priority)

        // A store picked after a manual place takes its name but keeps the manual location, and
        // reports nothing applied.
        val store = LocationPriorityReducer.applyStoreSelectionL2(manual, StorePickResult("咖啡馆", "北京", 39.9, 116.4))
        assertEquals("咖啡馆", store.next.name)
        assertEquals(manual.location, store.next.location)
        assertFalse(store.locationApplied)

        // A fresh state with only a name accepts the automatic fix and asks for reverse geocoding.
        val auto = LocationPriorityReducer.applyAutoLocationL1(FormStoreLocationState(name = "面馆"), 30.0, 120.0)
        assertTrue(auto.shouldReverseGeocode)
        assertEquals(LocationSourcePriority.L1_AUTO, auto.next.priority)
        // A second automatic fix leaves the L1 state unchanged instead of replacing the
        // coordinates.
        val again = LocationPriorityReducer.applyAutoLocationL1(auto.next, 22.5, 114.0)
        assertEquals(auto.next, again.next)

        // Clearing resets to NONE even from a manual place, dropping the location while the
        // reducer keeps the rest of the state.
        val cleared = LocationPriorityReducer.clearLocationOnly(store.next)
        assertEquals(LocationSourcePriority.NONE, cleared.next.priority)
        assertFalse(cleared.next.location.hasValidLocation)
    }
}
