/*
 * Fragment holding one back button whose clicks are forwarded to the host MainActivity's
 * onBackPressed. The layout is inflated and the click listener attached in onCreateView.
 */
package app.ui

import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.Button
import androidx.fragment.app.Fragment
import fi.jalriria.localdating.MainActivity
import fi.jalriria.localdating.R.id as Id
import fi.jalriria.localdating.R.layout as Layout

class BackButtonFragment : Fragment() {
    companion object BackButtonFragmentFactory {
        fun create(): BackButtonFragment {
            return BackButtonFragment()
        }
    }
    private fun onBackClicked(view: View) {

        (activity as MainActivity?)?.onBackPressed()

    }

    override fun onCreateView(
        inflater: LayoutInflater,
        container: ViewGroup?,
        savedInstanceState: Bundle?
    ): View? {
        val view = LayoutInflater.from(requireContext()).inflate(Layout.back_button_fragment, container, false)
        view.findViewById<Button>(Id.back_button).setOnClickListener { onBackClicked(it) }
        return view
    }
}
