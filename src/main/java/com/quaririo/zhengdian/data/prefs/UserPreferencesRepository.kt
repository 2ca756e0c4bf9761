package com.quaririo.zhengdian.data.prefs

import android.content.Context
import androidx.datastore.core.DataStore
import androidx.datastore.preferences.core.Preferences
import androidx.datastore.preferences.preferencesDataStore

/**
 * A single delegate per file name; a second active DataStore on "zhengdian_prefs" in the same
 * process fails at runtime.
 */
private val Context.userPreferencesDataStore: DataStore<Preferences> by preferencesDataStore(
    name = "zhengdian_prefs"
)
