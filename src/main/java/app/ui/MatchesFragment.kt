package app.ui

import com.bumptech.glide.Glide
import android.content.Context
import android.graphics.drawable.Drawable
import android.os.Bundle
import android.util.Log
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.Button
import android.widget.ImageView
import android.widget.TextView
import androidx.appcompat.widget.Toolbar
import androidx.constraintlayout.widget.Group
import androidx.core.view.isVisible
import androidx.fragment.app.Fragment
import androidx.lifecycle.Observer
import androidx.recyclerview.widget.LinearLayoutManager
import androidx.recyclerview.widget.RecyclerView
import fi.jalriria.localdating.AppLog
import com.bumptech.glide.RequestBuilder
import com.bumptech.glide.RequestManager
import fi.jalriria.localdating.LocalDatingApplication
import fi.jalriria.localdating.LocalDatingDao
import fi.jalriria.localdating.MainActivity
import fi.jalriria.localdating.ReadStatus
import fi.jalriria.localdating.R.string as AppStrings
import fi.jalriria.localdating.R.drawable as Drawables
import fi.jalriria.localdating.R.id as Id
import fi.jalriria.localdating.R.layout as Layout

class MatchesFragment : Fragment(), ToolbarHost {

    private var rootView: View? = null

    private var matchAdapter: MatchAdapter? = null
    private var conversationAdapter: ConversationAdapter? = null

    override val toolbarDetails: ToolbarHost.ToolbarDetails get() = ToolbarHost.ToolbarDetails(
        getString(AppStrings.app_name),
        null,
        true,
        false,
        true
    )

    companion object {
        fun create(): MatchesFragment = MatchesFragment()
    }

    fun updateEmptyState() {
        val hasMatches = matchAdapter?.matches?.isNotEmpty() ?: false
        val hasConversations = conversationAdapter?.conversations?.isNotEmpty() ?: false
        // The "no conversations" hint shows only when there are matches but no conversations; with
        // no matches both it and the list are hidden and the no-matches group covers the empty
        // screen.
        rootView?.findViewById<View>(Id.no_conversations_group)?.visibility = if (hasMatches && !hasConversations) View.VISIBLE else View.GONE
        rootView?.findViewById<View>(Id.conversations_list)?.visibility = if (hasMatches && hasConversations) View.VISIBLE else View.GONE
    }

    override fun onReady() {
        (activity as MainActivity).showDefaultScreen()
    }

    override fun onAttach(context: Context) {
        super.onAttach(context)
        val appContext = context.applicationContext as LocalDatingApplication
        appContext.dialogEventListeners.bindToLifecycle(this) { event ->
            if (event.requestCode == 27390)
            when (event.type) {
                // Confirming the dialog restarts the premium purchase with the same request code,
                // so its result comes back to the purchaseEvents listener below.
                fi.jalriria.localdating.MainApplication.DialogEventType.POSITIVE -> appContext.purchase(appContext.premiumSku, 27390)
                fi.jalriria.localdating.MainApplication.DialogEventType.NEGATIVE -> (activity as MainActivity?)?.popMatchesBackstack()
                else -> {}
            }
        }
        appContext.purchaseEvents.bindToLifecycle(this) { result ->
            if (result.requestCode != 27390) return@bindToLifecycle
            // A successful premium purchase opens the likers screen; a failed one shows the
            // explanation dialog again, whose buttons come back through dialogEventListeners.
            if (result.success) {
                (activity as MainActivity?)?.showLikers()
            } else {
                showDialogForTarget(DialogResultFragment.FACTORY.newInstance(ButtonDialogFragment.ArgumentBuilder(
                    getString(AppStrings.see_who_likes_you),
                    getString(AppStrings.see_who_likes_you_explanation),
                    getString(AppStrings.dialog_confirm),
                    getString(AppStrings.dialog_cancel),
                    null,
                    27390
                )), this, 27390)
            }
        }
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)

        activity?.findViewById<Toolbar>(Id.toolbar)
    }

    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?): View {
        val layout = LayoutInflater.from(requireContext()).inflate(Layout.fragment_matches, container, false)
        rootView = layout

        val appContext = context?.applicationContext as LocalDatingApplication?
        appContext?.takeIf { it.hasSeenGuide(MainActivity.GuideStep.LIKE_GUIDE) }
                ?.markGuideSeen(MainActivity.GuideStep.MATCHES_GUIDE)
        (activity as MainActivity).updateGuide()

        layout.findViewById<RecyclerView>(Id.matches_list).apply {
            layoutManager = LinearLayoutManager(this@MatchesFragment.context, RecyclerView.HORIZONTAL, false)
            matchAdapter = MatchAdapter().apply {
                headerAttachedListener = {
                    (activity as MainActivity).updateGuide()
                }
                matchClickListener = { position ->
                    when {
                        // Position 0 is the likers header; positions below 1 also catch
                        // NO_POSITION (-1) from a holder whose adapter position is no longer
                        // known, which then takes the likers path.
                        position < 1 -> {
                            // Subscribers go straight to the likers screen; everyone else starts
                            // the premium purchase, whose outcome is handled in onAttach.
                            if (appContext?.hasActiveSubscription() == true) {
                                (activity as MainActivity?)?.showLikers()
                            } else {
                                appContext?.purchase(appContext.premiumSku, 27390)
                            }
                        }
                        else -> {
                            AppLog.logDebug("LocalDating", "open match $position")
                            // Match rows are offset by one because of the header: position 3 maps
                            // to matches[2]. getOrNull keeps a stale or out-of-range position from
                            // throwing.
                            matches?.getOrNull(position - 1)?.match?.id?.also {
                                (activity as MainActivity?)?.openConversation(it)
                            }
                        }
                    }
                }
            }
            adapter = matchAdapter
        }

        // Setup conversation list RecyclerView
        layout.findViewById<RecyclerView>(Id.conversations_list).apply {
            layoutManager = LinearLayoutManager(this@MatchesFragment.context, RecyclerView.VERTICAL, false)
            conversationAdapter = ConversationAdapter().apply {
                itemClickListener = { position ->
                    AppLog.logDebug("LocalDating", "open conversation $position")
                    conversations?.getOrNull(position)?.match?.id?.also {
                        (activity as MainActivity?)?.openConversation(it)
                    }
                }
            }
            adapter = conversationAdapter
        }

        val itemStore = appContext?.itemStore

        // Observe match details
        itemStore?.observeMatchDetails()?.observe(viewLifecycleOwner, Observer { matches ->
            AppLog.logDebug("LocalDating", "theres ${matches} matches")
            matchAdapter?.matches = matches
            // This group depends only on the match list; the conversation-related views are
            // derived together in updateEmptyState so the two observers stay consistent.
            layout.findViewById<Group>(Id.no_matches_group).isVisible = matches.isEmpty()
            updateEmptyState()
            (activity as MainActivity).updateGuide()
        })

        // Observe profile/likers info
        itemStore?.observeLikersInfo()?.observe(viewLifecycleOwner, Observer { profile ->
            matchAdapter?.profile = profile
        })

        // Observe conversation summaries
        itemStore?.observeSummaries()?.observe(viewLifecycleOwner, Observer { conversations ->
            AppLog.logDebug("LocalDating", "theres ${conversations} conversations")
            conversationAdapter?.conversations = conversations
            updateEmptyState()
        })

        // Observe notification counts
        itemStore?.observeNotificationCounts()?.observe(viewLifecycleOwner, Observer { counts ->
            AppLog.logDebug("LocalDating", "theres ${counts} notifications")
            
            // Update unread matches count badge
            layout.findViewById<TextView>(Id.matches_badge).apply {
                text = counts.unopenedMatches.toString()
                visibility = if (counts.unopenedMatches > 0) View.VISIBLE else View.GONE
            }
            
            // Update unread messages count badge
            layout.findViewById<TextView>(Id.messages_badge).apply {    
                AppLog.logDebug("LocalDating", "updating message count label to ${counts.unreadCount} visible: ${counts.unreadCount > 0}")
                text = counts.unreadCount.toString()
                visibility = if (counts.unreadCount > 0) View.VISIBLE else View.GONE
            }
        })

        // Setup click handlers
        layout.findViewById<Button>(Id.random_match_button).setOnClickListener {
            // Open the conversation of a random match, if any
            matchAdapter?.matches?.randomOrNull()?.match?.id?.also {
                (activity as MainActivity?)?.openConversation(it)
            }
        }

        layout.findViewById<Button>(Id.boost_button).setOnClickListener {
            // Pop back and start the purchase flow
            (activity as MainActivity?)?.popMatchesBackstack()
            appContext?.purchase(appContext.boostSku, 17391)
        }

        return layout
    }

    // ViewHolder classes
    class MatchViewHolder(val root: View) : RecyclerView.ViewHolder(root) {
        fun bindHeader(likersInfo: LocalDatingDao.LikersInfo?) {            
            // Make hearts visible for likers count header
            root.findViewById<View>(Id.like_icon_1).isVisible = true
            root.findViewById<View>(Id.like_icon_2).isVisible = true
            root.findViewById<TextView>(Id.name).apply {
                // A null likers info counts as zero likes and gets the default avatar and no
                // badge.
                if (likersInfo?.likersCount ?: 0 == 0) {
                    text = itemView.resources.getString(AppStrings.no_likes_yet)
                    isSelected = true
                    root.findViewById<TextView>(Id.unread_badge).isVisible = false
                    loadAvatar(DEFAULT_AVATAR_LOADER)
                } else {
                    // The else branch is reached only when likersCount is non-zero, so likersInfo
                    // is non-null here.
                    text = itemView.resources.getString(AppStrings.likes_count, likersInfo!!.likersCount)
                    isSelected = true
                    root.findViewById<TextView>(Id.unread_badge).apply {
                        isVisible = true
                        text = likersInfo.likersCount.toString()
                    }
                    // When there are likers but no photo the default avatar is loaded, so a
                    // recycled view does not keep the previous image.
                    likersInfo.randomProfilePhoto?.also { randomPhoto ->
                        loadAvatar { it.load((root.context.applicationContext as LocalDatingApplication).buildPhotoUrl(randomPhoto)) }
                    } ?: loadAvatar(DEFAULT_AVATAR_LOADER)
                }
            }
        }

        fun bindMatch(details: LocalDatingDao.MatchDetails) {
            // Hide hearts for regular matches
            root.findViewById<View>(Id.like_icon_1).isVisible = false
            root.findViewById<View>(Id.like_icon_2).isVisible = false
            root.findViewById<TextView>(Id.name).apply {
                text = details.match.name
                isSelected = true
            }
            root.findViewById<TextView>(Id.unread_badge).apply {
                // The badge is shown only for unread messages on a match that has not been opened.
                isVisible = details.unreadCount > 0 && details.match.readStatus != ReadStatus.OPENED.ordinal
                // Text is set even when hidden so a recycled view never keeps an old count.
                text = if (details.unreadCount > 0) details.unreadCount.toString() else "0"
            }
            loadAvatar { it.load((root.context.applicationContext as LocalDatingApplication).buildPhotoUrl(details.match.photoUri)) }
        }

        private fun loadAvatar(loader: (RequestManager) -> RequestBuilder<Drawable>) {
            Log.d("LocalDating", "Loading toolbar avatar")
            loader(Glide.with(itemView))
                    .circleCrop()
                    .placeholder(Drawables.ic_account_circle_black_24dp)
                    .into(root.findViewById<ImageView>(Id.avatar))
        }

        /**
         * Shared loader for the placeholder avatar, used when there are no likers.
         */
        private object DEFAULT_AVATAR_LOADER : (RequestManager) -> RequestBuilder<Drawable> {
            override fun invoke(requestManager: RequestManager): RequestBuilder<Drawable> {
                return requestManager.load(Drawables.ic_account_circle_black_24dp)
            }
        }

        companion object {
            fun create(parent: ViewGroup): MatchViewHolder {
                val root = LayoutInflater.from(parent.context).inflate(Layout.item_match, parent, false)
                return MatchViewHolder(root)
            }
        }
    }

    class MatchAdapter : RecyclerView.Adapter<MatchViewHolder>() {
        var matches: List<LocalDatingDao.MatchDetails>? = null
            set(value) {
                field = value
                // Any change rebinds the whole list, including the header.
                notifyDataSetChanged()
            }

        var profile: LocalDatingDao.LikersInfo? = null
            set(value) {
                field = value
                // The likers info only affects the header row, but the whole list is refreshed.
                notifyDataSetChanged()
            }

        var matchClickListener: ((Int) -> Unit)? = null
        var headerAttachedListener: (() -> Unit)? = null
        /**
         * The relay reads matchClickListener at click time, so a listener assigned after view
         * holders exist is still used.
         */
        private val matchClickRelay: (Int) -> Unit = { matchClickListener?.invoke(it) }

        /**
         * Position 0 is always the likers header, so the count is one more than the match list;
         * with null or empty matches the list still shows one item.
         */
        override fun getItemCount(): Int = 1 + (matches?.size ?: 0)

        override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): MatchViewHolder = MatchViewHolder.create(parent).apply {
            // adapterPosition is read when the click happens rather than captured at creation,
            // because recycled holders move between positions.
            root.setOnClickListener { matchClickRelay(adapterPosition) }
        }

        override fun onBindViewHolder(holder: MatchViewHolder, position: Int) {
            // First item is always the header (likers)
            if (position < 1) {
                holder.bindHeader(profile)
            } else {
                holder.root.id = 7390
                // Match items (offset by 1)
                matches?.getOrNull(position - 1)?.let(holder::bindMatch)
            }
        }

        override fun onViewAttachedToWindow(holder: MatchViewHolder) {
            super.onViewAttachedToWindow(holder)
            // Runs for every attached holder, not just the header, so updateGuide is called
            // whenever a row scrolls into view.
            headerAttachedListener?.invoke()
        }
    }

    class ConversationViewHolder(val root: View) : RecyclerView.ViewHolder(root) {
        fun bind(summary: Conversation) {
            root.findViewById<TextView>(Id.name).apply {
                text = summary.match.name
            }

            root.findViewById<TextView>(Id.last_message).apply {
                // With no match name the latest message is shown as is, even if empty; otherwise
                // an empty message is replaced by the placeholder text.
                text = if (summary.matchName.isNullOrEmpty()) {
                    summary.lastMessage
                } else if (summary.lastMessage.isNullOrEmpty()) {
                    itemView.resources.getString(AppStrings.empty_message_placeholder)
                } else summary.lastMessage
            }

            root.findViewById<TextView>(Id.unread_badge).apply {
                // Visibility depends on unreadCount while the text shows unreadMessages.
                isVisible = summary.unreadCount > 0 && summary.match.readStatus != ReadStatus.OPENED.ordinal
                text = summary.unreadMessages.toString()
            }

            Glide.with(itemView).load((root.context.applicationContext as LocalDatingApplication).buildPhotoUrl(summary.match.photoUri))
                    .placeholder(Drawables.ic_account_circle_black_24dp)
                    .circleCrop()
                    .into(root.findViewById<ImageView>(Id.avatar))
        }

        companion object {
            fun create(parent: ViewGroup): ConversationViewHolder {
                val root = LayoutInflater.from(parent.context).inflate(Layout.item_conversation, parent, false)
                return ConversationViewHolder(root)
            }
        }
    }

    class ConversationAdapter : RecyclerView.Adapter<ConversationViewHolder>() {
        var conversations: List<Conversation>? = null
            set(value) {
                field = value
                notifyDataSetChanged()
            }

        var itemClickListener: ((Int) -> Unit)? = null
        /**
         * Same late binding as the match adapter: the listener is looked up on every click.
         */
        private val itemClickRelay: (Int) -> Unit = { itemClickListener?.invoke(it) }

        override fun getItemCount(): Int = conversations?.size ?: 0

        override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): ConversationViewHolder = ConversationViewHolder.create(parent).apply {
            root.setOnClickListener { itemClickRelay(adapterPosition) }
        }

        override fun onBindViewHolder(holder: ConversationViewHolder, position: Int) {
            // getOrNull keeps a position past the end of a shrunken list from throwing; such a
            // holder stays unbound.
            conversations?.getOrNull(position)?.also(holder::bind)
        }
    }
}
