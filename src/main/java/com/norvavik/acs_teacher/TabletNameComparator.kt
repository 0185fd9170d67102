/*
 * Orders tablets alphabetically by name, ignoring letter case.
 */
package com.norvavik.acs_teacher

class TabletNameComparator : Comparator<MainActivity.Tablet> {
    /**
     * Names differing only in case, like "A1" and "a1", tie at 0.
     */
    override fun compare(o1: MainActivity.Tablet, o2: MainActivity.Tablet): Int =
        compareValues(o1.name.lowercase(), o2.name.lowercase())
}
