/*
 * True when the activity reports pending work tagged register.
 */
package fi.jalriria.localdating

internal object IsRegisterPending: (MainActivity) -> Boolean {

    override fun invoke(activity: MainActivity): Boolean = activity
        .hasPendingWorkWithTag("register")
}
