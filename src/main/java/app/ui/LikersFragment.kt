/*
 * Shows the people who liked the user in a two-column grid, fed by a LiveData from the app's item
 * store, with an empty-state group when there are none. Each cell's reply and like buttons record
 * a SwipeAction on that liker in the store and queue RespondToLikerWorker off the main thread.
 * Tapping a cell opens the liker's profile through MainActivity. onCreateView installs the adapter
 * callbacks before it starts observing, and every observer is bound to the view lifecycle. A hint
 * button starts a boost purchase, and a boost indicator shows while boost progress is not -1.
 */
package app.ui

import com.bumptech.glide.Glide
import app.ui.DialogHelper.formatDistance
import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.Button
import android.widget.ImageView
import android.widget.TextView
import androidx.constraintlayout.widget.Group
import androidx.fragment.app.Fragment
import androidx.recyclerview.widget.DiffUtil
import androidx.recyclerview.widget.GridLayoutManager
import androidx.recyclerview.widget.RecyclerView
import fi.jalriria.localdating.R
import fi.jalriria.localdating.AppLog
import fi.jalriria.localdating.MainActivity
import fi.jalriria.localdating.MainApplication
import fi.jalriria.localdating.ProfileFragment
import fi.jalriria.localdating.RespondToLikerWorker
import fi.jalriria.localdating.SwipeAction
import unnamed.runInBackground
import java.util.Locale

class LikersFragment : Fragment() {

    companion object {
        /**
         * Takes no arguments, so the fragment needs no Bundle setup.
         */
        fun createFragment(): LikersFragment {
            val fragment = LikersFragment()
            return fragment
        }
    }

    class LikerViewHolder(val root: View): RecyclerView.ViewHolder(root) {

        /**
         * Each bind resets every button's visibility, so a recycled cell never keeps state from an
         * earlier liker. Only reply and like are shown.
         */
        fun bind(liker: Liker) {
            val context = root.context
            // The distance is formatted for the device's default locale.
            val distance = formatDistance(Locale.getDefault(), context, liker.distance)
            root.findViewById<TextView>(R.id.name).text = liker.name
            root.findViewById<TextView>(R.id.distance).text = distance
            root.findViewById<TextView>(R.id.age).text = liker.age.toString()
            root.findViewById<View>(R.id.message_button).visibility = View.GONE
            root.findViewById<View>(R.id.info_button).visibility = View.GONE
            root.findViewById<View>(R.id.undo_button).visibility = View.GONE
            root.findViewById<View>(R.id.reply).visibility = View.VISIBLE
            root.findViewById<View>(R.id.like).visibility = View.VISIBLE
            root.findViewById<View>(R.id.remove_button).visibility = View.GONE
            root.findViewById<View>(R.id.new_badge).visibility = View.GONE
            // The photo URL is built by MainApplication from the liker's photoUri, and the
            // placeholder is shown until Glide finishes loading.
            Glide.with(root)
                .load((context.applicationContext as MainApplication).buildPhotoUrl(liker.photoUri))
                .placeholder(R.drawable.photo_placeholder)
                .into(root.findViewById<ImageView>(R.id.photo))
        }

        companion object {
            fun create(parent: ViewGroup): LikerViewHolder {
                val view = LayoutInflater.from(parent.context).inflate(
                    R.layout.liker_cell, parent, false
                )
                return LikerViewHolder(view)
            }
        }
    }

    /**
     * A null list counts as zero items, so the grid is empty until the first observer update.
     */
    class LikerAdapter : RecyclerView.Adapter<LikerViewHolder>() {
        var likers: List<Liker>? = null
        var clickListener: ((liker: Liker?) -> Unit)? = null
        var responseListener: ((response: SwipeAction, adapterPosition: Int) -> Unit)? = null
        /**
         * This wrapper reads responseListener at tap time, so a listener assigned after the
         * holders were created is still reached.
         */
        private val responseHandler: (SwipeAction, Int) -> Unit = { response: SwipeAction, index: Int ->
            responseListener?.invoke(response, index)
        }

        override fun getItemCount(): Int {
            return likers?.size ?: 0
        }

        override fun onBindViewHolder(holder: LikerViewHolder, position: Int) {
            // Nothing is bound while likers is null.
            likers?.get(position)?.let { holder.bind(it) }
        }

        override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): LikerViewHolder {
            // Cells are half the parent's width and at least half its height. For example, a
            // 1080×1600 parent gives 540 × max(dimen, 800).
            val holder = LikerViewHolder.create(parent)
            // fix height to reasonable amount and width to half of available width
            holder.root.layoutParams = ViewGroup.LayoutParams(
                parent.width / 2,
                java.lang.Math.max(
                    parent.context.resources.getDimensionPixelSize(R.dimen.chat_partner_image_height),
                    parent.height / 2
                ) // two cells height fills half of the page
            )
            holder.root.findViewById<View>(R.id.reply).setOnClickListener {
                // adapterPosition can be NO_POSITION (-1) while a change is pending; the listener
                // then finds no liker and does nothing.
                responseHandler(SwipeAction.NOPE, holder.adapterPosition)
            }
            // Works like reply, but records LIKE.
            holder.root.findViewById<View>(R.id.like).setOnClickListener {
                responseHandler(SwipeAction.LIKE, holder.adapterPosition)
            }
            holder.root.setOnClickListener {
                // getOrNull turns a missing position into null, which clickListener ignores.
                clickListener?.invoke(likers?.getOrNull(holder.absoluteAdapterPosition))
            }
            return holder
        }
    }

    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?): View {
        val view: View = LayoutInflater.from(this.requireContext()).inflate(R.layout.likers_pager, container, false)
        // This cast assumes the application class is MainApplication.
        val mainApplication = (context?.applicationContext) as MainApplication
        val dao = mainApplication.itemStore

        val adapter = LikerAdapter()
        // index is an adapter position, looked up at the tap, so a newer list cannot change whom it
        // answers.
        adapter.responseListener = { response, index ->
            val liker = adapter.likers?.getOrNull(index)
            runInBackground {
                liker?.let {
                    // The response is stored as the SwipeAction ordinal, so reordering the enum's
                    // constants would change the meaning of rows already saved.
                    it.response = response.ordinal
                    dao.updateLiker(it)
                    // The store is updated before the worker is queued for this liker id.
                    RespondToLikerWorker.enqueue(it.id)
                }
            }
        }

        val matches: RecyclerView = view.findViewById(R.id.likers_list)
        // Two columns match the half-width cells set in onCreateViewHolder.
        val layoutManager = GridLayoutManager(context, 2, RecyclerView.VERTICAL, false)

        matches.layoutManager = layoutManager
        matches.adapter = adapter

        adapter.clickListener = { liker ->
            if (liker != null) {
                // Opens the profile in liker mode, keyed by the liker's id.
                val activity: MainActivity? = activity as MainActivity?
                activity?.showProfile(liker.id, ProfileFragment.ProfileFactory.ProfileType.LIKER)
            }
        }

        val listDivider = view.findViewById<Group>(R.id.no_likers_group)

        // Observers are tied to the view's lifecycle, so they end with the view they update.
        dao.observeLikers().observe(viewLifecycleOwner, { elements ->
            AppLog.logDebug("LocalDating", "likers updated - ${elements.size} $elements")
            // The previous list is captured before it is replaced, so the diff can compare old and
            // new.
            val oldLikers = adapter.likers

            // the empty state is shown instead of the list when there are no likers
            val comingUp = elements.isNotEmpty()
            listDivider.visibility = if (comingUp) View.GONE else View.VISIBLE
            matches.visibility = if (comingUp) View.VISIBLE else View.GONE
            adapter.likers = elements

            // With no previous rows there is nothing to animate, so a full refresh is done.
            // Otherwise LikerDiffCallback works out the inserts, removals and changes.
            if (oldLikers.isNullOrEmpty()) adapter.notifyDataSetChanged() else {
                val diffResult = DiffUtil.calculateDiff(LikerDiffCallback(oldLikers, elements))
                diffResult.dispatchUpdatesTo(adapter)
            }
        })

        // Pops the matches back stack before starting the boost purchase.
        view.findViewById<Button>(R.id.hint).setOnClickListener {
            val activity: MainActivity? = activity as MainActivity?
            activity?.popMatchesBackstack()
            // 17391 is passed to purchase unchanged.
            mainApplication.purchase(mainApplication.boostSku, 17391)
        }

        mainApplication.userDetails.listen(viewLifecycleOwner, {
            val liveView = view.findViewById<ImageView>(R.id.live_cycle_result)
            // A boost progress of -1 hides the indicator. Any other value shows it.
            liveView.visibility = if (it.getBoostProgress() != -1) View.VISIBLE else View.GONE
        })

        return view
    }
}
