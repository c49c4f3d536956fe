/*
 * Feeds a RecyclerView with chat messages. Each setter replaces its part of the state and redraws
 * the whole list, so they can be called in any order and every row binds against the current
 * state. setCurrentUserId decides which messages count as the user's own, and that choice picks
 * each row's layout. The click listener receives a BIND call for every bound row and a CLICK call
 * when a row is tapped.
 */
package app.chat

import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.ImageView
import android.widget.TextView
import androidx.recyclerview.widget.RecyclerView
import com.bumptech.glide.Glide
import java.text.DateFormat
import fi.jalriria.localdating.R.id as Id
import fi.jalriria.localdating.R.layout as Layout

/**
 * The chat's messages, newest first: the user's own on one side, the other participant's on the
 * other, with sender, text, photo and time.
 */
class MessageAdapter(private val transformer: DetailsTransformer) : RecyclerView.Adapter<MessageAdapter.MessageViewHolder>() {

    /** Gives the address to load a message's photo from. */
    interface DetailsTransformer {
        /**
         * A null result hides the row's photo; any string is handed to Glide to load.
         */
        fun transformDetails(messageDetails: MessageDetails): String?
    }

    enum class MessageAction { BIND, CLICK }

    private var messages: List<MessageDetails> = emptyList()
    private var participants: Map<Long, Participant> = emptyMap()
    /**
     * Starts at -1, the sender id that the MessageDetails comment gives for the user's own
     * messages.
     */
    private var currentUserId = -1L
    private var clickListener: ((View, Any, MessageAction) -> Unit)? = null

    fun setMessages(messages: List<*>?) {
        // A null list becomes empty and items that are not MessageDetails are dropped, e.g.
        // [m(10:05), "x", m(10:07)] becomes [m(10:07), m(10:05)].
        this.messages = messages.orEmpty().filterIsInstance<MessageDetails>().sortedByDescending { it.createdAt }
        notifyDataSetChanged()
    }

    fun setParticipants(participants: Map<Long, Participant>) {
        this.participants = participants
        notifyDataSetChanged()
    }

    fun setCurrentUserId(id: Long) {
        currentUserId = id
        notifyDataSetChanged()
    }

    fun setClickListener(listener: (View, Any, MessageAction) -> Unit) {
        clickListener = listener
    }

    override fun getItemCount() = messages.size

    /**
     * 0 marks the user's own message and 1 anyone else's; onCreateViewHolder turns these into the
     * two layouts.
     */
    override fun getItemViewType(position: Int) = if (messages[position].getSenderId() == currentUserId) 0 else 1

    override fun onCreateViewHolder(parent: ViewGroup, viewType: Int) = MessageViewHolder(
        LayoutInflater.from(parent.context).inflate(if (viewType == 0) Layout.item_message_own else Layout.item_message_other, parent, false)
    )

    override fun onBindViewHolder(holder: MessageViewHolder, position: Int) {
        val message = messages[position]
        // A sender id missing from participants gets an empty name, so a recycled row never keeps
        // an earlier sender's name.
        holder.itemView.findViewById<TextView>(Id.message_sender).text = participants[message.getSenderId()]?.getName() ?: ""
        holder.itemView.findViewById<TextView>(Id.message_text).apply {
            text = message.message
            // Null or empty text hides the text view, as for a message that is only a photo.
            visibility = if (message.message.isNullOrEmpty()) View.GONE else View.VISIBLE
        }
        holder.itemView.findViewById<TextView>(Id.message_time).text =
            DateFormat.getTimeInstance(DateFormat.SHORT).format(message.createdAt)
        val photo = holder.itemView.findViewById<ImageView>(Id.message_photo)
        val url = transformer.transformDetails(message)
        // Visibility is set in both branches because rows are recycled, and a photo shown for an
        // earlier message must not stay visible.
        photo.visibility = if (url == null) View.GONE else View.VISIBLE
        if (url != null) Glide.with(photo).load(url).into(photo)
        holder.itemView.setOnClickListener { clickListener?.invoke(it, message, MessageAction.CLICK) }
        // Called after the row is fully filled, so the listener can adjust the finished view.
        clickListener?.invoke(holder.itemView, message, MessageAction.BIND)
    }

    class MessageViewHolder(view: View) : RecyclerView.ViewHolder(view)
}
