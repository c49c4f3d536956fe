/*
 * Shows a leave-or-stay screen where each reason checkbox reveals a paired extra view and buttons
 * route elsewhere, offer a purchase or submit a deletion report. The reason map built in
 * onCreateView is shared by the toggle listeners and the delete handler, which turns the checked
 * reasons plus free text into one report string. Store checks and the report request run inside
 * dispatch blocks, and any UI change afterwards is posted with dispatchUi. Every button handler
 * pops this fragment off the back stack, though the delete handler does so in only one branch.
 */
package app.ui

import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.Button
import android.widget.CheckBox
import android.widget.CompoundButton
import android.widget.EditText
import android.widget.Toast
import androidx.fragment.app.Fragment
import fi.jalriria.localdating.R
import com.google.firebase.auth.FirebaseAuth
import fi.jalriria.localdating.MainActivity
import fi.jalriria.localdating.MainApplication
import fi.jalriria.localdating.StartBoostWorker
import purchase.SubscribeDialog
import unnamed.dispatch
import unnamed.dispatchUi

class DeleteProfileFragment : Fragment(), ToolbarHost {
    /**
     * Toolbar host callback that leaves this screen by popping the back stack.
     */
    override fun onReady() {
        (activity as MainActivity?)?.supportFragmentManager?.popBackStack()
    }

    override val toolbarDetails: ToolbarHost.ToolbarDetails
        get() {
            return ToolbarHost.ToolbarDetails(
                    "Delete profile",
                    null,
                    true,
                    false,
                    true,
            )
        }

    /**
     * Inflates through an inflater built from requireContext rather than the one passed in, and
     * requireContext throws if the fragment is not attached.
     */
    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?): View {
        val context = requireContext()
        val layoutInflater = LayoutInflater.from(context)

        val view = layoutInflater.inflate(R.layout.fragment_delete_profile, container, false)

        // Each reason checkbox shows or hides its own extra view
        val map = mapOf(
                R.id.reason_1 to R.id.reason_1_other,
                R.id.reason_2 to R.id.reason_2_other,
                R.id.reason_3 to R.id.reason_3_other,
                R.id.reason_4 to R.id.reason_4_other,
                R.id.reason_5 to R.id.reason_5_other,
                R.id.reason_6 to R.id.reason_6_other,
                R.id.reason_7 to R.id.reason_7_other,
                R.id.reason_8 to R.id.reason_8_other,
                R.id.reason_9 to R.id.edt_other,
        )
        // Each listener captures its own map entry, so a toggle changes only its paired view. No
        // visibility is set up front, so the extra views keep their layout visibility until the
        // first toggle.
        map.entries.forEach {
            val checkbox = view.findViewById<CheckBox>(it.key)
            checkbox.setOnCheckedChangeListener { buttonView, isChecked ->
                onOptionToggled(view, it, buttonView, isChecked)
            }
        }


        val btnReport = view.findViewById<Button>(R.id.btn_report)

        btnReport.setOnClickListener {
            onReportClicked(this, it)
        }

        val btnUpdateDetails = view.findViewById<Button>(R.id.btn_update_details)
        btnUpdateDetails.setOnClickListener {
            onUpdateDetailsClicked(this, it)
        }

        val btnHideProfile = view.findViewById<Button>(R.id.btn_hide_profile)
        btnHideProfile.setOnClickListener {
            onHideProfileClicked(this, it)
        }

        val btnBoost = view.findViewById<Button>(R.id.btn_boost)
        btnBoost.setOnClickListener {
            onBoostClicked(this, it)
        }

        val btnDeleteProfile = view.findViewById<Button>(R.id.btn_delete_profile)
        btnDeleteProfile.setOnClickListener {
            // The same map and root view are passed on so the delete handler can read which
            // reasons are checked.
            onDeleteProfileClicked(map, view, this, it)
        }
        return view
    }

    /**
     * buttonView is unused. GONE is used rather than INVISIBLE, so a hidden extra view takes no
     * layout space.
     */
    private fun onOptionToggled(view: View, entry: Map.Entry<Int, Int>, buttonView: CompoundButton, isChecked: Boolean) {
        view.findViewById<View>(entry.value).visibility = if (isChecked) View.VISIBLE else View.GONE
    }

    private fun onDeleteProfileClicked(map: Map<Int, Int>, view: View, fragment: DeleteProfileFragment, button: View?) {
        button?.context?.logEvent("proceed_delete_profile")
        // Resource names of the checked reasons joined by "|", then "@" and the free text
        val report = map.keys.filter {
            view.findViewById<CheckBox>(it).isChecked
        }.map {
            // getResourceEntryName gives the bare id name, and mapOf keeps insertion order. For
            // example, reason_2 and reason_5 checked with text moved give
            // "reason_2|reason_5@moved", and nothing checked gives "@moved".
            resources.getResourceEntryName(it)
        }.joinToString("|") + "@" + view.findViewById<EditText>(R.id.edt_other).text


        // context and activity are read when the blocks run, not when the button is clicked. If
        // the fragment has been detached by then they are null and those calls are skipped.
        dispatch {
            val application = context?.applicationContext as MainApplication?
            try {
                // Success here means only that nothing was thrown, because the call's result is
                // not read. A profile_id missing from userDetails is sent as an empty string, and
                // a null application skips the request but still reaches the branch below.
                application?.datingService?.reportProfile(application.userDetails.getString("profile_id") ?: "", report)?.execute()
                dispatchUi {

                    // With the gift flag set, the user is signed out of Firebase and shown a
                    // farewell toast; otherwise this screen is popped and the another-chance
                    // screen opens.
                    if (application?.hasReceivedGift() == true) {
                        FirebaseAuth.getInstance().signOut()
                        Toast.makeText(context, "Hope to see you back soon!", Toast.LENGTH_LONG).show()
                    } else {
                        (activity as MainActivity?)?.supportFragmentManager?.popBackStack()
                        (activity as MainActivity?)?.showAnotherChanceScreen()
                    }
                }
            } catch (t: Throwable) {
                // A toast needs the main thread's looper, so it is posted through dispatchUi.
                dispatchUi { Toast.makeText(context, "Are you connected to internet?", Toast.LENGTH_LONG).show() }
                t.printStackTrace()
            }
        }
    }

    /**
     * Pops this screen and opens update details with 9, while onUpdateDetailsClicked does the same
     * with 7.
     */
    private fun onReportClicked(fragment: DeleteProfileFragment, view: View) {
        (fragment.activity as MainActivity?)?.supportFragmentManager?.popBackStack()
        (fragment.activity as MainActivity?)?.showUpdateDetails(9)
    }

    private fun onUpdateDetailsClicked(fragment: DeleteProfileFragment, view: View) {
        (fragment.activity as MainActivity?)?.supportFragmentManager?.popBackStack()
        (fragment.activity as MainActivity?)?.showUpdateDetails(7)
    }


    /**
     * Opens the subscription dialog for the premium SKU, then pops. The cast to MainApplication
     * throws if the application is of another class.
     */
    private fun onHideProfileClicked(fragment: DeleteProfileFragment, view: View) {
        val application = view.context.applicationContext as MainApplication
        SubscribeDialog.subscribeDialog(application, application.premiumSku)
        (fragment.activity as MainActivity?)?.supportFragmentManager?.popBackStack()
    }

    /**
     * Pops first, then checks inside dispatch whether item 2 is owned. If it is, the handler logs
     * and enqueues the boost worker; otherwise it logs the offer and starts a boost SKU purchase
     * with code 17391 through dispatchUi.
     */
    private fun onBoostClicked(fragment: DeleteProfileFragment, view: View) {
        (fragment.activity as MainActivity?)?.supportFragmentManager?.popBackStack()
        val application = view.context.applicationContext as MainApplication
        dispatch {
            if (application.hasItem(2)) {
                application.logEvent("boost_action")
                StartBoostWorker.enqueue()
            } else {
                application.logEvent("boost_action_offer_subscription")
                dispatchUi {
                    application.purchase(application.boostSku, 17391)
                }
            }
        }
    }

}
