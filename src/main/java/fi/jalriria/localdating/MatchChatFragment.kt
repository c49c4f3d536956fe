/*
 * Shows the chat with one match. It loads the match from the item store on a background thread,
 * marks it opened, then fills the toolbar and the two chat participants once it arrives. Messages
 * and owned items are observed on the view lifecycle, and each message update refills the adapter
 * and switches between the list and the empty text. Sending clears the input and stores the
 * message as SENDING, then either queues SendMessageWorker or, for the guide match id, inserts
 * scripted replies. The options menu offers a gift action and a report flow, and several guide
 * steps are marked seen along the way.
 */
package fi.jalriria.localdating

import android.content.Context
import android.database.sqlite.SQLiteConstraintException
import android.net.Uri
import android.os.Bundle
import android.os.Handler
import android.util.Log
import android.view.LayoutInflater
import android.view.Menu
import android.view.MenuInflater
import android.view.MenuItem
import android.view.View
import android.view.ViewGroup
import android.view.inputmethod.EditorInfo
import android.view.inputmethod.InputMethodManager
import android.widget.EditText
import android.widget.TextView
import android.widget.Toast
import androidx.lifecycle.Lifecycle
import androidx.lifecycle.Observer
import androidx.recyclerview.widget.LinearLayoutManager
import androidx.recyclerview.widget.RecyclerView
import app.chat.MessageAdapter
import app.chat.MessageDetails
import app.chat.Participant
import app.ui.DialogHelper
import app.ui.Match
import app.ui.Message
import app.ui.ToolbarHost
import app.ui.logEvent
import app.ui.updateActionBadges
import unnamed.runInBackground
import unnamed.runOnMainThread
import unnamed.syncHold
import java.io.IOException
import java.util.Date

class MatchChatFragment : ImagePickerFragment(), ToolbarHost {

    companion object {
        /**
         * Stores the id under "match_id", the same key that matchId reads back, so fragments built
         * here always carry it.
         */
        fun newInstance(matchId: String): MatchChatFragment {
            val matchChatFragment = MatchChatFragment()
            val arguments = Bundle()
            arguments.putString("match_id", matchId)
            matchChatFragment.arguments = arguments
            return matchChatFragment
        }
    }

    /**
     * Throws if the fragment was created without arguments or without the "match_id" key, because
     * of the non-null assertion.
     */
    private val matchId: String
        get() = arguments?.getString("match_id")!!

    /**
     * Stays null until the background load in onCreateView assigns it. That write happens off the
     * main thread, while the toolbar, gift and report code read it on the main thread.
     */
    var match: Match? = null

    /**
     * Set once the view is inflated and used by sendMessage and inputText to reach the input
     * field. It is null before onCreateView runs.
     */
    var rootView: View? = null
        private set

    /**
     * While match is null this gives an empty title and no photo. Once loaded, the stored photo
     * path is turned into a URL by MainApplication.buildPhotoUrl.
     */
    override val toolbarDetails get() = ToolbarHost.ToolbarDetails(
        match?.name ?: "",
        match?.photoPath?.let { (context?.applicationContext as MainApplication).buildPhotoUrl(it) },
        true, false, true
    )

    /**
     * Opens this chat's match in the profile screen, using the MATCH profile type.
     */
    override fun onReady() {
        (activity as MainActivity?)?.openProfile(matchId, ProfileFragment.ProfileFactory.ProfileType.MATCH)
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        // Without this call the fragment's onCreateOptionsMenu and onOptionsItemSelected are never
        // invoked.
        setHasOptionsMenu(true)
    }

    override fun onCreateOptionsMenu(menu: Menu, inflater: MenuInflater) {
        super.onCreateOptionsMenu(menu, inflater)

        with(menu) {
            // Clearing first leaves only the items of chat_menu, dropping any added to the menu
            // before this point.
            clear()
            inflater.inflate(R.menu.chat_menu, this)
            // The gift item has its own action view, so its taps go to this listener rather than
            // to onOptionsItemSelected.
            findItem(R.id.action_gift).actionView.setOnClickListener {
                Log.d("LocalDating", "gift click")
                // A tap before the match has loaded does nothing.
                val giftMatch = match ?: return@setOnClickListener
                // If hasItem(5) is true, a GiftWorker job is queued for the match id. Otherwise a
                // purchase of giftSku is started, posted back to the main thread. Each branch logs
                // its own event.
                runInBackground {
                    (context?.applicationContext as MainApplication?)?.also { app ->
                        if (app.hasItem(5)) {
                            context?.logEvent("gift_action")
                            GiftWorker.enqueue(GiftWorker.createMatchInput(giftMatch.id))
                        } else {
                            context?.logEvent("gift_offer_purchase")
                            runOnMainThread {
                                app.purchase(app.giftSku)
                            }
                        }
                    }
                }
            }
        }

        Log.d("LocalDating", "menu created")
    }

    override fun onCreateView(
        inflater: LayoutInflater,
        container: ViewGroup?,
        savedInstanceState: Bundle?
    ) = fi.jalriria.localdating.R.layout.fragment_match_chat.run {
        val layoutInflater = LayoutInflater.from(requireContext())
        val view = layoutInflater.inflate(this, container, false)
        rootView = view
        // A Handler built without a looper uses the current thread's looper, the main one here. It
        // is shared by the delayed focus request and the guide debounce below.
        val handler = Handler()
        // request focus
        handler.postDelayed({
            view.findViewById<View>(R.id.message_input).requestFocus()

            // show keyboard
            context?.let {
                (it.getSystemService(Context.INPUT_METHOD_SERVICE) as InputMethodManager?)?.also { imm ->
                    imm.toggleSoftInput(InputMethodManager.SHOW_IMPLICIT, 0)
                }
            }
        }, 250)


        // Captured once so the background lambdas below use a plain string rather than re-reading
        // the arguments.
        val chatMatchId = matchId
        val messagesRecycler = view.findViewById<RecyclerView>(R.id.messages_recycler)
        // With reverseLayout set to true, the adapter's first item is drawn at the bottom and
        // later items stack upward.
        messagesRecycler.layoutManager = LinearLayoutManager(context, LinearLayoutManager.VERTICAL, true)
        // Gives the adapter a display URL for messages that carry an image, built the same way as
        // the toolbar photo. It returns null when a message has no image.
        val messageAdapter = MessageAdapter(object : MessageAdapter.DetailsTransformer {
            override fun transformDetails(messageDetails: MessageDetails) =
                messageDetails.imageUri?.let { (context?.applicationContext as MainApplication).buildPhotoUrl(it) }
        })
        messagesRecycler.adapter = messageAdapter

        val app = context?.applicationContext as MainApplication?
        if (app?.hasSeenGuide(MainActivity.GuideStep.MATCHES_GUIDE) == true) {
            app.markGuideSeen(MainActivity.GuideStep.OPEN_MATCH_GUIDE)
        }
        val store = app?.itemStore
        // Observers are tied to the view's lifecycle, so their callbacks stop when the view is
        // destroyed.
        store?.observeItems()?.observe(viewLifecycleOwner,
            Observer {
                Log.d("LocalDating", "Items updated $it")
                // Each item update redraws the action badges across the whole window's view tree.
                updateActionBadges(activity?.window?.decorView?.rootView as ViewGroup?, it)
            }
        )

        runInBackground {
            val loadedMatch = store?.getMatchById(chatMatchId)
            val fragment = this@MatchChatFragment
            // The match is assigned before the toolbar refresh is posted, so the main thread
            // reads it there; until then the toolbar and the gift and report actions see null.
            this@MatchChatFragment.match = loadedMatch
            loadedMatch?.also {
                // The store is written only when the status actually changes, so reopening an
                // already opened chat causes no update.
                if (it.readStatus != ReadStatus.OPENED.ordinal) {
                    it.readStatus = ReadStatus.OPENED.ordinal
                    store?.updateMatch(it)
                }
                runOnMainThread {
                    // The toolbar is refreshed here only if the fragment is already resumed.
                    // Otherwise onResume does it, and by then the match is set.
                    if (fragment.lifecycle.currentState.isAtLeast(Lifecycle.State.RESUMED)) (activity as MainActivity?)?.updateToolbarForFragment(fragment)
                    // Id -1 is the local user, labelled with R.string.you, and id 1 is the match,
                    // labelled with its name. setCurrentUserId(-1) marks -1 as the own side.
                    messageAdapter.setParticipants(mapOf(-1L to object : Participant {
                        override fun getId() = -1L
                        override fun getName() = fragment.getString(R.string.you)
                    }, 1L to object : Participant {
                        override fun getId() = 1L
                        override fun getName() = loadedMatch.name
                    }))
                    messageAdapter.setCurrentUserId(-1L)
                }

            } ?: runOnMainThread {
                (activity as MainActivity?)?.apply {
                    // If no match exists for the id, the back stack is popped so the chat screen
                    // closes.
                    supportFragmentManager?.popBackStackImmediate()
                }
            }
        }

        // Every emitted message list goes to showMessages, which also switches between the empty
        // text and the list.
        store?.observeMessages(chatMatchId)?.observe(viewLifecycleOwner, Observer {
            showMessages(messageAdapter, view, it)
        })

        // When a NOT_SEEN message is bound, it is set to SEEN and saved in the background. Later
        // binds of the same message find SEEN and do nothing.
        messageAdapter.setClickListener { _, messageObject, action ->
            if (action == MessageAdapter.MessageAction.BIND) {
                (messageObject as? Message)?.also { message ->
                    if (message.messageState == MessageStatus.NOT_SEEN.ordinal) {
                        runInBackground {
                            store?.also {
                                message.messageState = MessageStatus.SEEN.ordinal
                                it.updateMessage(message)
                            }
                        }
                    }
                }
            }
        }

        view.findViewById<View>(R.id.send_button).setOnClickListener(::onSendClicked)
        view.findViewById<EditText>(R.id.message_input).apply {
            // Only the IME send action is consumed and triggers sendMessage. Any other action
            // returns false so the field's default handling runs.
            setOnEditorActionListener { textView, i, keyEvent ->
                if (i == EditorInfo.IME_ACTION_SEND) {
                    sendMessage()
                    return@setOnEditorActionListener true
                } else return@setOnEditorActionListener false
            }
        }

        // One Runnable instance is kept so that removeCallbacks below can cancel its pending post.
        val markMessageTypedGuideSeen = Runnable {
            showMessageGuide(app)
        }

        // This debounces typing. Each key event, while TYPE_MESSAGE_GUIDE is unseen, cancels the
        // pending run and reposts it 500 ms later. With keys at 0, 200 and 400 ms, the guide is
        // marked at 900 ms. Returning false lets the key still reach the field.
        view.findViewById<EditText>(R.id.message_input).setOnKeyListener { view, i, keyEvent ->
            if (app?.hasSeenGuide(MainActivity.GuideStep.TYPE_MESSAGE_GUIDE) != true) {
                handler.apply {
                    removeCallbacks(markMessageTypedGuideSeen)
                    postDelayed(markMessageTypedGuideSeen, 500)
                }
            }
            false
        }


        view.findViewById<View>(R.id.attach_image_button).setOnClickListener { launchImageChooser(9390) }

        view
    }

    private fun showMessageGuide(app: MainApplication?) {
        // Checks again when it runs, since sendMessage may already have marked this step during
        // the 500 ms delay.
        if (app?.hasSeenGuide(MainActivity.GuideStep.TYPE_MESSAGE_GUIDE) != true) {
            app?.markGuideSeen(MainActivity.GuideStep.TYPE_MESSAGE_GUIDE)
            (this.activity as MainActivity?)?.updateGuide()
        }
    }

    private fun showMessages(
        messageAdapter: MessageAdapter,
        view: View?,
        messages: List<*>?
    ) {
        messageAdapter.setMessages(messages)
        // A null list counts as empty, so the no-messages text is shown and the recycler is
        // hidden.
        val hasMessages = messages?.isNotEmpty() ?: false
        view?.findViewById<TextView>(R.id.no_messages_text)?.visibility = if (hasMessages) View.GONE else View.VISIBLE
        view?.findViewById<View>(R.id.messages_recycler)?.visibility = if (hasMessages) View.VISIBLE else View.GONE
    }

    private fun onSendClicked(view: View) {
        sendMessage()
    }

    fun sendMessage() {
        val app = context?.applicationContext as MainApplication?
        if (app?.hasSeenGuide(MainActivity.GuideStep.TYPE_MESSAGE_GUIDE) != true) {
            app?.markGuideSeen(MainActivity.GuideStep.TYPE_MESSAGE_GUIDE)
            (activity as MainActivity?)?.updateGuide()
        }

        if (app?.hasSeenGuide(MainActivity.GuideStep.SEND_MESSAGE_GUIDE) != true) {
            app?.markGuideSeen(MainActivity.GuideStep.SEND_MESSAGE_GUIDE)
            (activity as MainActivity?)?.updateGuide()
        }

        context?.logEvent("send_message")

        // The text must be read before the field is cleared on the next line; in the other order
        // the message would be empty.
        val messageText = inputText
        rootView?.findViewById<EditText>(R.id.message_input)?.setText("")
        runInBackground {
            try {
                val store = app?.itemStore
                // messageId is null when the application or its item store is unavailable.
                val messageId = if (app != null && store != null) {
                    val date = Date()
                    // The own message is backdated by 2 s. Sent at time T, it is stored at T−2000
                    // ms, ahead of the scripted messages at T+500, T+1000 and T+2000.
                    date.time -= 2_000
                    store.insertMessage(Message(
                        foreignMatchId = matchId,
                        message = messageText,
                        isOwnMessage = true,
                        messageState = MessageStatus.SENDING.ordinal,
                        createdAt = date
                    ))
                } else null

                // instant responses
                if (matchId == MainActivity.GuideStep.LIKE_GUIDE.name) {
                    // For the guide match id no worker is queued. Instead three local messages are
                    // inserted, one flagged as the user's own and two from the match, spaced by
                    // their offsets so they sort in this order. The keyboard is then hidden.
                    if (app != null) {
                        val store = app.itemStore
                        if (store != null) {
                            val date = Date()
                            date.time += 500
                            store.insertMessage(Message(
                                foreignMatchId = matchId,
                                message = "You have sent a gift to Your Match.",
                                isOwnMessage = true,
                                messageState = MessageStatus.SENDING.ordinal,
                                createdAt = date
                            ))
                        }
                    }
                    if (app != null) {
                        val store = app.itemStore
                        if (store != null) {
                            val date = Date()
                            date.time += 1_000
                            store.insertMessage(Message(
                                foreignMatchId = matchId,
                                message = "If you have chosen your words right, your match will write you back.",
                                isOwnMessage = false,
                                messageState = MessageStatus.SENDING.ordinal,
                                createdAt = date
                            ))
                        }
                    }
                    if (app != null) {
                        val store = app.itemStore
                        if (store != null) {
                            val date = Date()
                            date.time += 2_000
                            store.insertMessage(Message(
                                foreignMatchId = matchId,
                                message = "Especially women tend to receive a lot of messages - to stand out, use your imagination and grab their attention with an interesting message.",
                                isOwnMessage = false,
                                messageState = MessageStatus.SENDING.ordinal,
                                createdAt = date
                            ))
                        }
                    }
                    (context?.getSystemService(Context.INPUT_METHOD_SERVICE) as InputMethodManager?)?.also {
                        it.hideSoftInputFromWindow(
                            (activity?.currentFocus ?: View(context)).windowToken,
                            0
                        )
                    }
                } else {
                    // For real matches, the stored message's id is handed to SendMessageWorker.
                    SendMessageWorker.enqueue(messageId!!)
                }
            } catch (e: SQLiteConstraintException) {
                // A constraint violation on insert is printed and swallowed. Because the insert
                // threw, no worker is queued for that message.
                e.printStackTrace()
            }
        }
    }

    override fun onResume() {
        // Refreshing the toolbar here covers a match that loaded before the fragment reached
        // RESUMED.
        super.onResume()

        (activity as MainActivity?)?.updateToolbarForFragment(this)

        context?.let { it.applicationContext as MainApplication? }?.also {
            it.markGuideSeen(MainActivity.GuideStep.OPEN_MATCH_GUIDE)
        }
    }

    override fun onOptionsItemSelected(item: MenuItem): Boolean {
        // The report item is always consumed, returning true, even when there is no context or no
        // match to report.
        return if (item.itemId == R.id.action_report) {
            Logger.logDebug("LocalDating", "onOptionsItemSelected report")

            context?.also { reportContext ->
                val app = reportContext.applicationContext as MainApplication
                match?.also { reportedMatch ->
                    DialogHelper.showDialog(reportContext, true, true, R.string.message_report_response, R.string.message_ask_report) { response ->
                        Toast.makeText(reportContext, R.string.message_report_form_sending, Toast.LENGTH_LONG).show()
                        runInBackground {
                            // The match is deleted locally only after the server reports success.
                            // The screen closes only if it is still resumed when the call returns.
                            // A failed call, such as no network, leaves the match as it is.
                            try {
                                // execute() makes a blocking network call, which is why this runs
                                // in the background. Only a successful response deletes the match
                                // from the local store.
                                if (app.datingService.reportMatch(reportedMatch.id, response).execute().isSuccessful) {
                                    app.itemStore.deleteMatch(reportedMatch)
                                    runOnMainThread {
                                        if (this@MatchChatFragment.lifecycle.currentState.isAtLeast(Lifecycle.State.RESUMED)) {
                                            (activity as MainActivity?)?.apply {
                                                supportFragmentManager?.popBackStackImmediate()
                                            }
                                        }
                                    }
                                }
                            } catch (e: IOException) {
                                e.printStackTrace()
                            }
                        }
                    }
                }
            }
            true
        } else super.onOptionsItemSelected(item)
    }

    override fun onImageSelected(uri: Uri?, requestCode: Int) {
        // 9390 is the same request code passed to launchImageChooser in onCreateView, so other
        // image results are ignored.
        if (requestCode == 9390) {
            uri?.also {
                (activity as MainActivity?)?.also { mainActivity ->
                    mainActivity.syncHold {
                        // The image composer opens with the match id, the current draft text and
                        // the chosen image URI, all inside syncHold on the activity.
                        mainActivity.openImageComposer(matchId, inputText, uri.toString())
                    }
                }
            }
        }
    }

    /**
     * Reads the current text from the message input through rootView.
     */
    private val inputText
        get() = rootView?.findViewById<EditText>(R.id.message_input)?.text.toString()
}
