/*
 * Hosts the fragment the application creates, lets the application handle activity results first,
 * and lets a selected Selectable fragment absorb back presses. It reads no extras.
 */
package fi.jalriria.localdating

import android.content.Context
import android.content.Intent
import android.os.Bundle
import androidx.appcompat.app.AppCompatActivity
import solnezo.Selectable

class SolneZoActivity : AppCompatActivity() {
    companion object {
        fun createIntent(context: Context): Intent {
            val intent = Intent(context, SolneZoActivity::class.java)
            return intent
        }
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_solnezo)

        val mainApplication = application as MainApplication

        // MainApplication decides which fragment is shown; the fragment is replaced on every
        // create, even after recreation.
        supportFragmentManager.beginTransaction()
            .replace(R.id.fragment_container, mainApplication.createSolneZoFragment())
            .commit()
    }

    override fun onActivityResult(requestCode: Int, resultCode: Int, data: Intent?) {
        val application = application as MainApplication
        val handled = application.onActivityResult(requestCode, resultCode, data)

        if (handled) {
            return
        }

        super.onActivityResult(requestCode, resultCode, data)
    }

    override fun onBackPressed() {
        AppLog.logDebug("LocalDating", "backPressed")

        val fragments = supportFragmentManager.fragments
        // Walks fragments from the end of the list; the first Selectable whose isSelected is true
        // stops the back press, and super runs only when none is selected. Example: with [A, B]
        // where only A is selected, B is checked first, then A ends the press.
        for (i in fragments.size - 1 downTo 0) {
            val fragment = fragments[i]
            AppLog.logDebug(
                "LocalDating", "handling " + i + " th fragment "
                        + fragment.tag + " " + fragment.javaClass
            )
            if (fragment is Selectable) {
                if (fragment.isSelected) {
                    AppLog.logDebug("LocalDating", "is backPressListener and handled back press")
                    return
                }
            }
        }

        AppLog.logDebug("LocalDating", "default handling of back press")
        super.onBackPressed()
    }
}
