/*
 * Treats the user as not logged in whenever the application has no server location.
 */
package fi.jalriria.localdating

internal object IsNotLoggedIn : (MainActivity) -> Boolean {

    override fun invoke(activity: MainActivity): Boolean  {
        return !(activity.application as MainApplication)
            .hasServerLocation()
    }
}
