/*
 * Packages the entry detail list content as a function object. The constructor captures every
 * value the list needs, and invoking it with a LazyListScope forwards all of them, plus that
 * scope, to entryDetailLazyItems.
 */
package com.quaririo.zhengdian.ui.screens

import androidx.compose.foundation.lazy.LazyListScope
import androidx.compose.foundation.pager.PagerState

import com.quaririo.zhengdian.data.db.EntryWithPhotos
import com.quaririo.zhengdian.data.db.PhotoEntity
import com.quaririo.zhengdian.ui.ZhengdianViewModel
import com.quaririo.zhengdian.ui.theme.ShikeTypography
import com.quaririo.zhengdian.ui.theme.ZhengdianColors

import java.io.File

/**
 * Because it implements Function1<LazyListScope, Unit>, an instance fits wherever a
 * LazyListScope.() -> Unit content lambda is expected.
 */
private class EntryDetailLazyListLambda(
    private val item: EntryWithPhotos,
    private val photos: List<PhotoEntity>,
    private val viewModel: ZhengdianViewModel,
    private val fallbackTitle: String,
    private val onClick: () -> Unit,
    private val fullscreenViewer: FullscreenViewerController,
    private val typography: ShikeTypography,
    private val colors: ZhengdianColors,
    private val pagerState: PagerState,
    private val expanded: Boolean,
    private val titleText: String,
    private val subtitleText: String,
    private val footerText: String,
    private val file: File,
) : Function1<LazyListScope, Unit> {
    /**
     * Arguments go in constructor order with the scope last. Nothing is built until the lazy list
     * calls this, and it uses the values fixed at construction.
     */
    override fun invoke(lazyListScope: LazyListScope) = entryDetailLazyItems(item, photos, viewModel, fallbackTitle, onClick, fullscreenViewer, typography, colors, pagerState, expanded, titleText, subtitleText, footerText, file, lazyListScope)
}
