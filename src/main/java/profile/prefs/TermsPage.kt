/*
 * A wizard page that shows the terms text, with links to the terms and the privacy policy, and
 * records acceptance. It counts as completed once acceptKey holds true. Pressing continue stores
 * that flag and the acceptance time under termsKey, then completes the page.
 */
package profile.prefs

import android.text.method.LinkMovementMethod
import android.view.View
import android.view.ViewGroup
import android.widget.Button
import android.widget.TextView
import androidx.core.text.HtmlCompat
import fi.jalriria.localdating.UserDetails
import fi.jalriria.localdating.R.id as Id
import fi.jalriria.localdating.R.layout as Layout
import fi.jalriria.localdating.R.string as AppStrings

/**
 * The terms and privacy policy, accepted with one button; the acceptance is stored under
 * acceptKey.
 */
class TermsPage(
    private val userDetails: UserDetails,
    private val termsKey: String,
    private val acceptKey: String
) : BaseScreen() {

    override fun getLayoutId(): Int = Layout.termsPage

    override val isCompleted: Boolean
        get() = userDetails.getBoolean(acceptKey)

    override fun createView(container: ViewGroup): View {
        val view = super.createView(container)
        view.findViewById<TextView>(Id.termsText).apply {
            val context = container.context
            // Both URLs are built from the website domain string and put into the terms text,
            // which is then parsed as HTML.
            text = HtmlCompat.fromHtml(
                context.getString(
                    AppStrings.terms_page_text,
                    context.getString(AppStrings.terms_url, context.getString(AppStrings.website_domain)),
                    context.getString(AppStrings.privacy_policy_url, context.getString(AppStrings.website_domain))
                ), HtmlCompat.FROM_HTML_MODE_LEGACY
            )
            // Without this, the links in the parsed HTML would not respond to taps.
            movementMethod = LinkMovementMethod.getInstance()
        }
        view.findViewById<Button>(Id.continueButton).setOnClickListener {
            userDetails.putBoolean(acceptKey, true)
            // Wall-clock milliseconds of the acceptance.
            userDetails.putLong(termsKey, System.currentTimeMillis())
            complete()
        }
        return view
    }
}
