/*
 * Notified by a wizard page when the user completes it.
 */
package profile.prefs

interface OnCompleteListener {
    fun onComplete()
}
