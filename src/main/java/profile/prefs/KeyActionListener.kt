/*
 * Declares a callback taking a key code and password string, returning Boolean.
 */
package profile.prefs

interface KeyActionListener {
    fun onKeyPressed(keyCode: Int, password: String): Boolean
}
