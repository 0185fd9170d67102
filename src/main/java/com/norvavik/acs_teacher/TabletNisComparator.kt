package com.norvavik.acs_teacher

// Orders by the given comparator first and falls back to the NIS on ties.
class TabletNisComparator(private val comparator: Comparator<in MainActivity.Tablet>) : Comparator<MainActivity.Tablet> {
    /**
     * Only a 0 falls through to nis; any nonzero result passes unchanged.
     */
    override fun compare(o1: MainActivity.Tablet, o2: MainActivity.Tablet): Int = comparator.compare(o1, o2).let { if (it == 0) compareValues(o1.nis, o2.nis) else it }
}
