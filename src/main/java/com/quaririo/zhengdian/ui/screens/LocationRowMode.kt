/*
 * Three display states for a location row: coordinates, city only, or nothing.
 */
package com.quaririo.zhengdian.ui.screens

enum class LocationRowMode { LOCATED, CITY_ONLY, EMPTY }
