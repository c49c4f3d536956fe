package fi.jalriria.localdating

internal object ShouldRegister: (MainActivity) -> Boolean {

    // Register only when no access token is stored and no registration work is pending
    override fun invoke(activity: MainActivity): Boolean {
        // Both checks must hold: an existing token or pending "register" work each block
        // registration.
        val shouldRegister = !(activity.application as MainApplication)
            .userDetails
            .hasKey("access_token") && !activity.hasPendingWorkWithTag("register")

        // Logs the login state rather than the computed result.
        Logger.logDebug("LocalDating", "registering: ${activity.loginState}")

        return shouldRegister
    }
}
