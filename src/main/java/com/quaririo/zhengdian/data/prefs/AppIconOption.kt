/*
 * Lists the eight icon choices, each pairing a stored id, an alias name, a label string and a
 * preview drawable. fromId turns a persisted id back into an entry, and fullAliasName gives the
 * class name AppIconManager hands to PackageManager.
 */
package com.quaririo.zhengdian.data.prefs

import androidx.annotation.DrawableRes
import androidx.annotation.StringRes
import com.quaririo.zhengdian.R

/**
 * App 图标选项。每个选项对应一个 activity-alias。
 *
 * 用户切换时，[AppIconManager.applyIcon] 会通过 componentEnabledSetting 启用对应 alias、
 * 禁用其它。通过 [fullAliasName] 把 `.LauncherXxx` 相对路径拼成完整类名。
 */
enum class AppIconOption(
    val id: String,
    val aliasSimpleName: String,
    @StringRes val labelRes: Int,
    @DrawableRes val previewRes: Int,
) {
    /**
     * For package name p, EGG resolves to p + ".LauncherEgg". EGG is the fallback in both fromId
     * and AppIconManager.currentIcon, so a changed id silently reads back as EGG.
     */
    EGG("egg", ".LauncherEgg", R.string.icon_fried_egg, R.drawable.icon_preview_egg),
    MILK_TEA("milktea", ".LauncherMilkTea", R.string.icon_milk_tea, R.drawable.icon_preview_milktea),
    DRUMSTICK("drumstick", ".LauncherDrumstick", R.string.icon_drumstick, R.drawable.icon_preview_drumstick),
    CUPCAKE("cupcake", ".LauncherCupcake", R.string.icon_cupcake, R.drawable.icon_preview_cupcake),
    SKEWER("skewer", ".LauncherSkewer", R.string.icon_skewer, R.drawable.icon_preview_skewer),
    POPCORN("popcorn", ".LauncherPopcorn", R.string.icon_popcorn, R.drawable.icon_preview_popcorn),
    BOWL("bowl", ".LauncherBowl", R.string.icon_rice_bowl, R.drawable.icon_preview_bowl),
    JOURNAL("journal", ".LauncherJournal", R.string.icon_journal, R.drawable.icon_preview_journal);

    /**
     * 解析出完整类名（含包名），用于 PackageManager。
     * aliasSimpleName 以 "." 开头时代表相对类名，需拼上 packageName；否则视为完整类名。
     */
    fun fullAliasName(packageName: String): String =
        if (aliasSimpleName.startsWith(".")) packageName + aliasSimpleName else aliasSimpleName

    companion object {
        /**
         * Exact, case-sensitive match on id; null or unknown ids give EGG.
         */
        fun fromId(raw: String?): AppIconOption = entries.firstOrNull { it.id == raw } ?: EGG
    }
}
