package fi.jalriria.localdating

import android.content.Context
import android.os.Bundle
import android.util.Log
import android.view.LayoutInflater
import android.view.Menu
import android.view.MenuInflater
import android.view.MenuItem
import android.view.View
import android.view.ViewGroup
import android.widget.ImageView
import android.widget.TextView
import android.widget.Toast
import androidx.fragment.app.Fragment
import androidx.lifecycle.LiveData
import androidx.lifecycle.Lifecycle
import androidx.lifecycle.Transformations
import androidx.recyclerview.widget.LinearLayoutManager
import androidx.recyclerview.widget.RecyclerView
import com.bumptech.glide.Glide
import app.ui.Liker
import app.ui.Offer
import app.ui.Profile
import app.ui.ToolbarHost
import app.ui.DialogHelper.formatDistance
import app.ui.loadImage
import app.ui.logEvent
import app.ui.DialogHelper.showConfirmDialog
import app.ui.updateActionBadges
import fi.jalriria.localdating.R.string as AppStrings
import fi.jalriria.localdating.R.drawable as Drawables
import fi.jalriria.localdating.R.id as Id
import fi.jalriria.localdating.R.layout as Layout
import java.util.Locale
import unnamed.runInBackground
import unnamed.runOnMainThread

class ProfileFragment : Fragment(), ToolbarHost {

    var profile: Profile? = null

    override fun onCreate(state: Bundle?) {
        super.onCreate(state)
        setHasOptionsMenu(true)
    }

    override fun onCreateOptionsMenu(menu: Menu, inflater: MenuInflater) {
        super.onCreateOptionsMenu(menu, inflater)
        menu.clear()
    }

    override fun onCreateView(
        inflater: LayoutInflater,
        container: ViewGroup?,
        state: Bundle?
    ): View? {
        val layoutInflater = LayoutInflater.from(requireContext())
        val root = layoutInflater.inflate(
            Layout.fragment_profile,
            container,
            false
        ) as ViewGroup
        val application = context?.applicationContext as MainApplication
        application.markGuideSeen(MainActivity.GuideStep.OPEN_PROFILE_GUIDE)
        val store = application.itemStore
        arguments?.let {
            val id = it.getString("id")!!
            val typeValue = it.getInt("type")
            val type = ProfileType.values()[typeValue]
            store.observeItems().observe(viewLifecycleOwner) { items ->
                showListOnRoot(this, items)
            }
            type.liveDataLookup(store, id).observe(viewLifecycleOwner) { profile ->
                bindProfile(this, root, type, application, profile)
            }
        }
        return root
    }

    override fun onOptionsItemSelected(item: MenuItem): Boolean {
        if(item.itemId == Id.menu_report) {
            report()
            return true
        }
        return super.onOptionsItemSelected(item)
    }

    fun report() {
        val application = context?.applicationContext as MainApplication
        context?.logEvent("report")
        Logger.logDebug("LocalDating", "onOptionsItemSelected report")
        val context = context
        // Reporting needs a loaded profile
        if (context != null && profile != null) {
            showConfirmDialog(
                context,
                true,
                true,
                AppStrings.report_title,
                AppStrings.report_hint
            ) { report ->
                arguments?.let {
                    val id = it.getString("id")!!
                    val typeValue = it.getInt("type")
                    val type = ProfileType.values()[typeValue]
                    when (type) {
                        ProfileType.MATCH -> runInBackground(
                            ReportMatchTask(
                                application,
                                id,
                                report,
                                context,
                                this
                            )
                        )
                        ProfileType.OFFER -> runInBackground(
                            ReportOfferRequest(
                                context,
                                id,
                                report,
                                application,
                                this
                            )
                        )
                        ProfileType.LIKER -> runInBackground(
                            ReportProfileRequest(
                                context,
                                id,
                                report,
                                application,
                                this
                            )
                        )
                    }
                }
            }
        }
    }

    private class ReportMatchTask(
        private val application: MainApplication,
        private val profileId: String,
        private val report: String,
        private val context: Context,
        private val fragment: ProfileFragment
    ) : () -> Unit {
        override fun invoke() {
            val response = application.datingService.reportMatch(profileId, report).execute()
            val match = application.itemStore.getMatchById(profileId) ?: return
            if(response.isSuccessful) {
                application.itemStore.deleteMatch(match)
                runOnMainThread(ReportMatchDoneTask(context, fragment));
            }
        }

        private class ReportMatchDoneTask(
            private val context: Context,
            private val fragment: ProfileFragment
        ) : () -> Unit {
            override fun invoke() {
                Toast.makeText(context, AppStrings.report_sent, Toast.LENGTH_LONG).show()
                if (fragment.lifecycle.currentState.isAtLeast(Lifecycle.State.RESUMED)) {
                    (fragment.activity as MainActivity?)?.supportFragmentManager?.popBackStack()
                }
            }

        }
    }

    private class ReportOfferRequest(
        private val context: Context,
        private val offerId: String,
        private val report: String,
        private val application: MainApplication,
        private val fragment: ProfileFragment
    ) : () -> Unit {
        override fun invoke() {
            val response = (context.applicationContext as MainApplication).datingService.reportOffer(offerId, report).execute()
            if(response.isSuccessful) {
                runInBackground(ReportOfferTask(application, offerId, context, fragment))
            }
        }

        private class ReportOfferTask(
            private val application: MainApplication,
            private val offerId: String,
            private val context: Context,
            private val fragment: ProfileFragment
        ) : () -> Unit {
            override fun invoke() {
                val offer = application.itemStore.getOfferById(offerId) ?: return
                offer.response = SwipeAction.NOPE.ordinal
                application.itemStore.updateOffer(offer)
                RespondToOfferWorker.enqueue(offer.offerId)

                runOnMainThread(ReportOfferDoneTask(context, fragment))
            }

            private class ReportOfferDoneTask(
                private val context: Context,
                private val fragment: ProfileFragment
            ) : () -> Unit {
                override fun invoke() {
                    Toast.makeText(context, AppStrings.report_sent, Toast.LENGTH_LONG).show()
                    if (fragment.lifecycle.currentState.isAtLeast(Lifecycle.State.RESUMED)) {
                        (fragment.activity as MainActivity?)?.supportFragmentManager?.popBackStack()
                    }
                }
            }
        }
    }

    private class ReportProfileRequest(
        private val context: Context,
        private val profileId: String,
        private val report: String,
        private val application: MainApplication,
        private val fragment: ProfileFragment
    ) : () -> Unit {
        override fun invoke() {

            val response = (context.applicationContext as MainApplication).datingService.reportProfile(profileId, report).execute()
            if(response.isSuccessful) {
                runInBackground(ReportProfileTask(application, profileId, context, fragment))
            }
        }
        private class ReportProfileTask(
            private val application: MainApplication,
            private val profileId: String,
            private val context: Context,
            private val fragment: ProfileFragment
        ) : () -> Unit {
            override fun invoke() {
                val liker = application.itemStore.getLikerById(profileId) ?: return
                liker.response = SwipeAction.NOPE.ordinal
                application.itemStore.updateLiker(liker)
                RespondToLikerWorker.enqueue(liker.id)
                runOnMainThread(ReportProfileDoneTask(context, fragment))
            }

            private class ReportProfileDoneTask(
                private val context: Context,
                private val fragment: ProfileFragment
            ) : () -> Unit {
                override fun invoke() {
                    Toast.makeText(context, AppStrings.report_sent, Toast.LENGTH_LONG).show()
                    if (fragment.lifecycle.currentState.isAtLeast(Lifecycle.State.RESUMED)) {
                        (fragment.activity as MainActivity?)?.supportFragmentManager?.popBackStack()
                    }
                }
            }
        }
    }

    private fun handlePrimaryClick(type: ProfileType,
                                   application: MainApplication,
                                   profile: Profile,
                                   v: View?
    ) {
        type.primaryAction?.perform(application, profile)
    }

    private fun handleSecondaryClick(type: ProfileType,
                                     application: MainApplication,
                                     profile: Profile,
                                     v: View?
    ) {
        type.secondaryAction?.perform(application, profile)
    }

    private fun handleTertiaryClick(type: ProfileType,
                                    application: MainApplication,
                                    profile: Profile,
                                    v: View?
    ) {
        type.tertiaryAction?.perform(application, profile)
    }

    private fun handleReportClick(fragment: ProfileFragment, v: View?) {
        report()
    }


    interface ProfileAction {
        fun canPerform(application: MainApplication,
                       profile: Profile): Boolean
        fun perform(application: MainApplication,
                    profile: Profile)
    }

    private fun showListOnRoot(fragment: ProfileFragment, items: List<app.ui.Item>) {
        val root =
            fragment.activity?.window?.decorView?.rootView as ViewGroup?
        updateActionBadges(root, items)
    }

    private fun bindProfile(
        fragment: ProfileFragment,
        root: ViewGroup,
        type : ProfileType,
        application: MainApplication,
        p: Profile?
    ) {
        fragment.profile = p
        (fragment.activity as MainActivity?)?.updateToolbarForFragment(fragment)
        if(p == null) {
            return
        }
        val bio = root.findViewById<TextView>(Id.bio)
        bio.text = p.description
        val locale = Locale.getDefault()
        val distance = formatDistance(
            locale,
            root.context,
            p.distance
        )
        val recyclerView = root.findViewById<RecyclerView>(Id.photos)
        recyclerView.layoutManager = LinearLayoutManager(root.context, LinearLayoutManager.HORIZONTAL, false)
        recyclerView.adapter = object : RecyclerView.Adapter<ProfileViewHolder>() {
            override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): ProfileViewHolder {
                return ProfileViewHolder(parent)
            }

            // The main photo comes first, followed by the extra photos
            override fun getItemCount(): Int {
                return (p.photoUris?.size ?: 0) + 1
            }

            override fun onBindViewHolder(holder: ProfileViewHolder, position: Int) {
                val uri = if(position == 0) p.photoUri else p.photoUris?.getOrNull(position - 1)
                if(uri != null) {
                    Glide.with(root.context)
                        .loadImage((root.context.applicationContext as MainApplication).buildPhotoUrl(uri))
                        .placeholder(Drawables.photo_placeholder)
                        .into(holder.itemView as ImageView)
                }
            }
        }
        val name = root.findViewById<TextView>(Id.name)
        name.text = p.name
        val distanceView = root.findViewById<TextView>(Id.distance)
        distanceView.text = distance
        val age = root.findViewById<TextView>(Id.age)
        age.text = p.age.toString()
        val primary = root.findViewById<View>(Id.primary_button)
        primary.visibility =
            if(type.primaryAction == null || !type.primaryAction.canPerform(application, p)) View.GONE else View.VISIBLE
        primary.setOnClickListener {
            handlePrimaryClick(
                type,
                application,
                p,
                it
            )
        }
        val report = root.findViewById<View>(Id.report_button)
        report.setOnClickListener { handleReportClick(fragment, it) }
        val secondary = root.findViewById<View>(Id.secondary_button)
        secondary.visibility =
            if(type.secondaryAction == null || !type.secondaryAction.canPerform(application, p)) View.GONE else View.VISIBLE
        secondary.setOnClickListener {
            handleSecondaryClick(
                type,
                application,
                p,
                it
            )
        }
        val tertiary = root.findViewById<View>(Id.tertiary_button)
        tertiary.visibility =
            if(type.tertiaryAction == null || !type.tertiaryAction.canPerform(application, p)) View.GONE else View.VISIBLE
        tertiary.setOnClickListener {
            handleTertiaryClick(
                type,
                application,
                p,
                it
            )
        }
    }

    class ProfileViewHolder(root: ViewGroup) :
        RecyclerView.ViewHolder(LayoutInflater.from(root.context).inflate(Layout.item_profile_photo, root, false))

    override fun onReady() {
        Log.d("LocalDating", "handleNavigationClick")
    }

    override val toolbarDetails: ToolbarHost.ToolbarDetails get() {
        return ToolbarHost.ToolbarDetails(
            profile?.name ?: "",
            profile?.photoUri?.let { (context?.applicationContext as MainApplication).buildPhotoUrl(it) },
            true,
            false,
            true
        )
    }

    private class DeclineOfferTask(private val offer: Offer,
                                   private val application: MainApplication
    ) : () -> Unit {
        override fun invoke() {
            offer.response = SwipeAction.NOPE.ordinal
            application.itemStore.updateOffer(offer)
            RespondToOfferWorker.enqueue(offer.offerId)
        }
    }

    private class LikeOfferTask(private val offer: Offer,
                                private val application: MainApplication
    ) : () -> Unit {
        override fun invoke() {
            offer.response = SwipeAction.LIKE.ordinal
            application.itemStore.updateOffer(offer)
            RespondToOfferWorker.enqueue(offer.offerId)
        }
    }

    private class SuperLikeOfferTask(
        private val application: MainApplication,
        private val offer: Offer) : () -> Unit {
        override fun invoke() {
            if (application.hasItem(1)) {
                offer.response = SwipeAction.SUPER_LIKE.ordinal
                application.itemStore.updateOffer(offer)

                val uuid = SuperLikeOfferWorker.enqueue(offer.offerId)
                Logger.logDebug("LocalDating", "has super like, enqueing $uuid")
            } else {
                Logger.logDebug("LocalDating", "no super like, rewinding")
                runOnMainThread(RewindSuperLikeTask(application))
            }
        }

        private class RewindSuperLikeTask(
            private val application: MainApplication
        ) : () -> Unit {
            override fun invoke() {
                application.purchase(application.superLikesSku, 17390)
            }
        }
    }

    private class DeclineLikerTask(private val liker: Liker,
                                   private val application: MainApplication
    ) : () -> Unit {
        override fun invoke() {
            liker.response = SwipeAction.NOPE.ordinal
            application.itemStore.updateLiker(liker);
            RespondToLikerWorker.enqueue(liker.id)
        }
    }

    private class LikeLikerTask(private val liker: Liker,
                                private val application: MainApplication
    ) : () -> Unit {
        override fun invoke() {
            liker.response = SwipeAction.LIKE.ordinal
            application.itemStore.updateLiker(liker);
            RespondToLikerWorker.enqueue(liker.id)
        }
    }

    companion object ProfileFactory {

        fun newInstance(profileId : String, profileType: ProfileType) =
            ProfileFragment().apply {
                arguments = Bundle().apply {
                    putString("id", profileId)
                    putInt("type", profileType.ordinal)
                }
            }

        // The ordinal is stored in the fragment arguments
        enum class ProfileType(val liveDataLookup : (LocalDatingDao, String) -> LiveData<Profile>,
                               val primaryAction: ProfileAction? = null,
                               val secondaryAction: ProfileAction? = null,
                               val tertiaryAction: ProfileAction? = null) {
            OFFER({ dao, id ->
                Transformations.map(dao.observeOffer(id)) {
                    it
                }
            }, object : ProfileAction {
                override fun canPerform(application: MainApplication,
                                        profile: Profile): Boolean {
                    return (profile as Offer).response == SwipeAction.NONE.ordinal
                }

                override fun perform(application: MainApplication,
                                     profile: Profile) {
                    runInBackground(DeclineOfferTask(profile as Offer, application))
                }
            }, object : ProfileAction {
                override fun canPerform(application: MainApplication,
                                        profile: Profile): Boolean {
                    return (profile as Offer).response == SwipeAction.NONE.ordinal
                }

                override fun perform(application: MainApplication,
                                     profile: Profile) {
                    runInBackground(LikeOfferTask(profile as Offer, application))
                }
            }, object : ProfileAction {
                override fun canPerform(application: MainApplication,
                                        profile: Profile): Boolean {
                    return (profile as Offer).response == SwipeAction.NONE.ordinal
                }

                override fun perform(application: MainApplication,
                                     profile: Profile) {
                    runInBackground(SuperLikeOfferTask(application, profile as Offer))
                }
            }),
            LIKER({ dao, id ->
                Transformations.map(dao.observeLiker(id)) {
                    it
                }
            }, object : ProfileAction {
                override fun canPerform(application: MainApplication,
                                        profile: Profile): Boolean {
                    return (profile as Liker).response == SwipeAction.NONE.ordinal
                }

                override fun perform(application: MainApplication,
                                     profile: Profile) {
                    runInBackground(DeclineLikerTask(profile as Liker, application))
                }
            }, object : ProfileAction {
                override fun canPerform(application: MainApplication,
                                        profile: Profile): Boolean {
                    return (profile as Liker).response == SwipeAction.NONE.ordinal
                }

                override fun perform(application: MainApplication,
                                     profile: Profile) {
                    runInBackground(LikeLikerTask(profile as Liker, application))
                }
            }, object : ProfileAction {
                override fun canPerform(application: MainApplication,
                                        profile: Profile): Boolean {
                    return false
                }

                override fun perform(application: MainApplication,
                                     profile: Profile) {
                }
            }),
            MATCH({ dao, id ->
                Transformations.map(dao.observeMatch(id)) {
                    it
                }
            })
        }
    }
}
