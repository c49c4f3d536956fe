/*
 * Declares one callback receiving four ints: start, end, newStart, newEnd.
 */
package profile.prefs

interface RangeListener {
    fun onRangeChanged(start: Int, end: Int, newStart: Int, newEnd: Int)
}
