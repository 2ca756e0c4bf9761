/*
 * Holds the localized text for the collection poster, read once from Android resources so drawing
 * code can use plain strings without touching a Context. The companion factory fills each text
 * field with a single getString call and returns the raw text, so any placeholders in the format
 * fields stay unfilled for the caller to substitute. The two function fields instead keep the
 * Context and resolve their text each time they are called.
 */
package com.quaririo.zhengdian.ui.screens

import android.content.Context
import com.quaririo.zhengdian.R
import com.quaririo.zhengdian.domain.PickupBrand

/**
 * Because this is a data class, equals also compares the two function fields by reference, so two
 * instances built by separate fromContext calls are not equal even when every string matches.
 */
data class CollectionPosterStrings(
    val appName: String,
    val personalFoodJournal: String,
    val foodSpecimensTitle: String,
    val storesShortFmt: String,
    val cupsShortFmt: String,
    val daysShortFmt: String,
    val placesCountFmt: String,
    val monthlyMealsThisMonthFmt: String,
    val daysEatingWellFmt: String,
    val totalMealsFmt: String,
    val dinerTitle: String,
    val oneMealShort: String,
    val oneCupShort: String,
    val receiptActiveDaysLabel: String,
    val receiptTotalMealsLabel: String,
    val receiptVisitedPlacesLabel: String,
    val receiptTeaCoffeeLabel: String,
    val receiptTopRegularLabel: String,
    val receiptSavoredStamp: String,
    val visitedPlacesSentenceFmt: String,
    val regularAtStoreFmt: String,
    val brandCollectionFmt: String,
    val cupCollectionTitle: String,
    val cupTotalCollectedFmt: String,
    val totalCupsFmt: String,
    val unitCup: String,
    val brandRecordFmt: String,
    val cupWallRecordTitle: String,
    val ateMealsHereFmt: String,
    val timesCompactFmt: String,
    val fallbackMealTitle: String,
    val formatMealsCount: (Int) -> String,
    val formatBrandName: (PickupBrand) -> String
) {
    /**
     * Text fields are resolved against the Context's configuration at creation time, so a locale
     * change needs a fresh fromContext call; the lambdas capture the Context and keep it reachable
     * for as long as the instance lives.
     */
    companion object {
        /**
         * In formatMealsCount, count is passed twice: first to pick the plural form, then as the
         * format argument. For count = 3 in English that selects the "other" form and inserts 3.
         * formatBrandName reads the brand's labelRes only when it is called.
         */
        fun fromContext(context: Context) = CollectionPosterStrings(
            appName = context.getString(R.string.app_name),
            personalFoodJournal = context.getString(R.string.share_personal_food_journal),
            foodSpecimensTitle = context.getString(R.string.zd_43fbbb3502),
            storesShortFmt = context.getString(R.string.zd_dd2cecf9fd),
            cupsShortFmt = context.getString(R.string.cups_count_fmt),
            daysShortFmt = context.getString(R.string.zd_934e1eddf7),
            placesCountFmt = context.getString(R.string.zd_d99adf4250),
            monthlyMealsThisMonthFmt = context.getString(R.string.zd_646ac9f642),
            daysEatingWellFmt = context.getString(R.string.zd_3ae23f7b92),
            totalMealsFmt = context.getString(R.string.zd_e4035675a0),
            dinerTitle = context.getString(R.string.zd_72b2e726da),
            oneMealShort = context.getString(R.string.zd_b32204cf81),
            oneCupShort = context.getString(R.string.zd_56900b2640),
            receiptActiveDaysLabel = context.getString(R.string.zd_a667ed4155),
            receiptTotalMealsLabel = context.getString(R.string.zd_466366ce6c),
            receiptVisitedPlacesLabel = context.getString(R.string.zd_5a89807d13),
            receiptTeaCoffeeLabel = context.getString(R.string.zd_6c3f5c89e4),
            receiptTopRegularLabel = context.getString(R.string.zd_449061ed19),
            receiptSavoredStamp = context.getString(R.string.zd_381a361a14),
            visitedPlacesSentenceFmt = context.getString(R.string.zd_be5b56e931),
            regularAtStoreFmt = context.getString(R.string.zd_47ebc3a2ee),
            brandCollectionFmt = context.getString(R.string.zd_06b87baf5b),
            cupCollectionTitle = context.getString(R.string.zd_b58fd2da85),
            cupTotalCollectedFmt = context.getString(R.string.zd_7713b2de97),
            totalCupsFmt = context.getString(R.string.zd_9521c7231c),
            unitCup = context.getString(R.string.zd_2535fb0654),
            brandRecordFmt = context.getString(R.string.zd_2295b785a4),
            cupWallRecordTitle = context.getString(R.string.zd_887de32ecd),
            ateMealsHereFmt = context.getString(R.string.zd_ad490f76aa),
            timesCompactFmt = context.getString(R.string.zd_99596ae7da),
            fallbackMealTitle = context.getString(R.string.default_meal_title),
            formatMealsCount = { count ->
                context.resources.getQuantityString(R.plurals.meals_count, count, count)
            },
            formatBrandName = { brand -> context.getString(brand.labelRes) }
        )
    }
}
