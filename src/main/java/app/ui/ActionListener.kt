/*
 * Declares a single-method callback interface for triggering an action.
 */
package app.ui

interface ActionListener {
    fun onAction()
}
