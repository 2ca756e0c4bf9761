/*
 * Lists the flavor categories, each pairing a camel-case id string with title and subtitle string
 * resources.
 */
package com.quaririo.zhengdian.domain

import com.quaririo.zhengdian.R

/**
 * The id is a string separate from the enum constant name, so renaming a constant leaves it
 * unchanged; titleRes and subtitleRes must be valid string resource ids.
 */
enum class HarvestFlavorKind(
    val id: String,
    val titleRes: Int,
    val subtitleRes: Int,
) {
    LATE_NIGHT("lateNight", R.string.harvest_flavor_late_night, R.string.harvest_flavor_late_night_sub),
    EARLY_BIRD("earlyBird", R.string.harvest_flavor_early_bird, R.string.harvest_flavor_early_bird_sub),
    SWEET_TOOTH("sweetTooth", R.string.harvest_flavor_sweet_tooth, R.string.harvest_flavor_sweet_tooth_sub),
    DRINK_LOVER("drinkLover", R.string.harvest_flavor_drink_lover, R.string.harvest_flavor_drink_lover_sub),
    WEEKEND_FEAST("weekendFeast", R.string.harvest_flavor_weekend_feast, R.string.harvest_flavor_weekend_feast_sub),
}
