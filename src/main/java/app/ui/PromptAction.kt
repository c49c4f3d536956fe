/*
 * Pairs a label resolved from a Context with an action run against MainActivity.
 */
package app.ui

import android.content.Context
import fi.jalriria.localdating.MainActivity

data class PromptAction(
    val actionLabel : (Context) -> String,
    val action: (MainActivity) -> Unit
)
