/*
 * Shows a match screen for the match id held in its arguments, observing that match in the item
 * store and rebinding the view on each emission. Binding sets the button handlers, picks a
 * highlight image and label from the match's offer cause, and loads both users' photos with Glide.
 * A match whose status is opened pops the screen, and both buttons also leave by popping the back
 * stack.
 */
package app.ui

import com.bumptech.glide.Glide
import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.Button
import android.widget.ImageView
import android.widget.TextView
import androidx.fragment.app.Fragment
import androidx.lifecycle.Observer
import fi.jalriria.localdating.R
import fi.jalriria.localdating.MainActivity
import fi.jalriria.localdating.MainApplication
import fi.jalriria.localdating.OfferCause
import fi.jalriria.localdating.ReadStatus

class MatchDetailFragment : Fragment() {

    /**
     * A null emission is ignored and the previous binding stays. Click listeners are set again on
     * each call, each replacing the one before.
     */
    private fun bindMatch(fragment: MatchDetailFragment, view: View, app: MainApplication, match: Match?) {
        match ?: return
        // The screen is popped when the status equals the OPENED ordinal, yet the rest of the
        // binding still runs.
        if (match.status == ReadStatus.OPENED.ordinal) {
            (fragment.activity as MainActivity?)?.supportFragmentManager?.popBackStack()
        }

        view.findViewById<Button>(R.id.btn_keep_swiping).setOnClickListener {
            onKeepSwipingClicked(app, fragment, it)
        }


        view.findViewById<Button>(R.id.btn_unmatch).setOnClickListener {
            onUnmatchClicked(fragment, match, it)
        }

        // offerCauseIndex is used as an ordinal into OfferCause.values(), so an index outside that
        // range throws.
        val offerCause = OfferCause.values()[match.offerCauseIndex]

        view.findViewById<ImageView>(R.id.iv_type_highlight).let {
            // A colorRes of 0 means no highlight, so the image is hidden.
            it.visibility = if (offerCause.colorRes == 0) View.GONE else View.VISIBLE
            it.setImageResource(offerCause.colorRes)
        }

        view.findViewById<TextView>(R.id.tv_accepted_highlight).apply {
            // labelRes is a format string that takes the match's name as its argument.
            this.text = fragment.getString(offerCause.labelRes, match.name)
        }


        // The user's own first valid image is loaded on one side and the match's photo on the
        // other.
        Glide.with(fragment)
                .loadImage(app.firstValidProfileImage)
                .placeholder(R.drawable.loading_spinner)
                .circleCrop()
                .into(view.findViewById<ImageView>(R.id.matchers_image))


        // The match's stored photoUri is turned into a loadable URL by the application before
        // Glide fetches it.
        Glide.with(fragment)
                .load((view.context.applicationContext as MainApplication).buildPhotoUrl(match.photoUri))
                .placeholder(R.drawable.loading_spinner)
                .circleCrop()
                .into(view.findViewById<ImageView>(R.id.matchees_image))


    }

    /**
     * The keep-swiping guide is marked seen and updateGuide runs only the first time. On later
     * clicks the screen is just popped.
     */
    private fun onKeepSwipingClicked(app: MainApplication, fragment: MatchDetailFragment, view: View) {
        if (!app.hasSeenGuide(MainActivity.GuideStep.KEEP_SWIPING_GUIDE)) {
            app.markGuideSeen(MainActivity.GuideStep.KEEP_SWIPING_GUIDE)
            (fragment.activity as MainActivity).updateGuide()
        }
        (fragment.activity as MainActivity?)?.supportFragmentManager?.popBackStack()
    }

    /**
     * Pops this screen and then opens the conversation for this match's id.
     */
    private fun onUnmatchClicked(fragment: MatchDetailFragment, match: Match, view: View) {
        (fragment.activity as MainActivity?)?.supportFragmentManager?.popBackStack()
        (fragment.activity as MainActivity?)?.openConversation(match.id)
    }

    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?): View {
        val context = requireContext()
        val layoutInflater = LayoutInflater.from(context)

        val view = layoutInflater.inflate(R.layout.fragment_match, container, false)

        // If the application or its itemStore is null, nothing is observed and the view stays
        // unbound. Missing arguments or a missing match_id throw at the !! checks.
        val application = getContext()?.applicationContext as MainApplication?
        application?.itemStore?.also { dao ->
            val matchId = arguments!!.getString("match_id")
            val matchLiveData = dao.observeMatch(matchId!!)
            // Uses the view's lifecycle, so the observer ends with the view that bindMatch
            // updates, and bindMatch re-runs on every change.
            matchLiveData?.observe(viewLifecycleOwner, Observer { match ->
                bindMatch(this, view, application, match)
            })
        }
        return view
    }

    override fun onResume() {
        super.onResume()

    }


    companion object {
        /**
         * Stores the id under match_id, the key that onCreateView reads back.
         */
        fun newInstance(matchId: String): MatchDetailFragment {
            return MatchDetailFragment().apply {
                arguments = Bundle().apply {
                    putString("match_id", matchId)
                }
            }
        }
    }
}
