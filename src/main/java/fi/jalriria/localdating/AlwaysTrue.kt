/*
 * Predicate on the main activity that accepts every activity, whatever its state.
 */
package fi.jalriria.localdating

internal object AlwaysTrue : (MainActivity) -> Boolean {

    override fun invoke(activity: MainActivity): Boolean = true
}
