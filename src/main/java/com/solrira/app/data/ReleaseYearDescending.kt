/*
 * Orders releases by year, newest first.
 */
package com.solrira.app.data

private object ReleaseYearDescending : Comparator<Release> {
    /**
     * Swapping the arguments reverses the order: 2021 sorts before 2019, and null years go last
     * because compareValues treats null as smallest.
     */
    override fun compare(left: Release, right: Release): Int = compareValues(right.year, left.year)
}
