/*
 * True when the activity's login state matches LOGGING_IN.
 */
package fi.jalriria.localdating

internal object IsLoggingIn: (MainActivity) -> Boolean {

    override fun invoke(activity: MainActivity): Boolean = activity
        .loginState.matches(MainActivity.LoginState.LOGGING_IN)
}
