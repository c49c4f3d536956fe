/*
 * Hosts OnboardingFragment, configured from the extras that createIntent writes, and lets the
 * application handle activity results first. The Facebook SDK is initialized before the layout is
 * set.
 */
package fi.jalriria.localdating

import android.content.Context
import android.content.Intent
import android.os.Bundle
import androidx.appcompat.app.AppCompatActivity
import com.facebook.FacebookSdk

class DatingOnboardingActivity : AppCompatActivity() {
    companion object {
        /**
         * The default pageFlags, 1 or 2, equals 3, the same value onCreate falls back to. The
         * flags argument replaces any intent flags rather than adding to them.
         */
        fun createIntent(context: Context,
                         pageFlags: Int = 1 or 2,
                         startPage: Int = 0,
                         paginate: Boolean = true,
                         flags: Int = Intent.FLAG_ACTIVITY_CLEAR_TOP): Intent {
            val intent = Intent(context, DatingOnboardingActivity::class.java)
            val bundle = Bundle()
            bundle.putInt("pages_flags", pageFlags)
            bundle.putInt("start_page", startPage)
            bundle.putBoolean("paginate", paginate)
            intent.putExtras(bundle)
            intent.flags = flags
            return intent
        }
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)

        AppLog.logDebug("LocalDating", "DatingOnboardingActivity - create")

        FacebookSdk.setAutoInitEnabled(true)
        FacebookSdk.fullyInitialize()

        setContentView(R.layout.activity_solnezo)
        // The fragment is replaced on every create, even after recreation, so the container always
        // gets a fresh fragment built from the extras.
        supportFragmentManager.beginTransaction()
            .replace(
                R.id.fragment_container,
                OnboardingFragment.newInstance(
                    intent.getIntExtra("pages_flags", 3),
                    intent.getIntExtra("start_page", 0),
                    intent.getBooleanExtra("paginate", true)
                )
            )
            .commit()
    }

    override fun onActivityResult(requestCode: Int, resultCode: Int, data: Intent?) {
        val application = application as MainApplication

        // The application gets the first chance at the result; when it reports the result as
        // handled, the superclass, and through it the fragments, never sees it.
        if (application.onActivityResult(requestCode, resultCode, data)) {
            return
        }

        super.onActivityResult(requestCode, resultCode, data)
    }
}
