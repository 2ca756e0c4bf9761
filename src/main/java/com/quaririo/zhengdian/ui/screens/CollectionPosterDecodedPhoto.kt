/*
 * Pairs a poster image with a flag marking it as a cutout.
 */
package com.quaririo.zhengdian.ui.screens

data class CollectionPosterDecodedPhoto(val image: PosterImage, val isCutout: Boolean)
