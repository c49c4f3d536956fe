/*
 * Shows the image named by the "image_uri" argument beside an editable caption that starts from
 * the "text" argument, and leaves it to the subclass to decide what saving means. The caption is
 * read only when send is tapped, so edits made up to that moment are included.
 */
package app.chat

import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.EditText
import android.widget.ImageView
import androidx.fragment.app.Fragment
import com.bumptech.glide.Glide
import fi.jalriria.localdating.R.id as Id
import fi.jalriria.localdating.R.layout as Layout

/**
 * Shows the picked image ("image_uri") with a caption ("text") to edit, and hands both to
 * saveCaption when sent.
 */
abstract class CaptionFragment : Fragment() {

    abstract fun saveCaption(imageUri: String, message: String)

    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?): View {
        val view = inflater.inflate(Layout.fragment_caption, container, false)
        // "image_uri" is required: without it the !! throws while the view is being built.
        val imageUri = requireArguments().getString("image_uri")!!
        val caption = view.findViewById<EditText>(Id.caption_input)
        caption.setText(requireArguments().getString("text"))
        Glide.with(this).load(imageUri).into(view.findViewById<ImageView>(Id.caption_image))
        view.findViewById<View>(Id.send_button).setOnClickListener {
            // Runs on every tap of send, so saveCaption may be called more than once, and possibly
            // with an empty caption.
            saveCaption(imageUri, caption.text.toString())
        }
        return view
    }
}
