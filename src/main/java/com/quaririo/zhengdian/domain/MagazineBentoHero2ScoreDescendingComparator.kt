/*
 * Ranks bento candidates by CollectionPosterLogic.hero2Score, highest first. Both candidates are
 * scored on every comparison, with the arguments swapped.
 */
package com.quaririo.zhengdian.domain

import java.util.Comparator

class MagazineBentoHero2ScoreDescendingComparator<T> : Comparator<T> {
    override fun compare(o1: T, o2: T): Int = compareValues(
        CollectionPosterLogic.hero2Score(o2 as CollectionPosterLogic.BentoCandidate),
        CollectionPosterLogic.hero2Score(o1 as CollectionPosterLogic.BentoCandidate),
    )
}
