/*
 * A screen with a SeekBar whose progress, shifted by minValue, is shown in a label and stored as a
 * float under valueKey. The seek bar runs from 0 to maxValue minus minValue, so every read adds
 * minValue and every write subtracts it. Stored floats pass through DialogHelper for the default
 * locale in both directions. The continue button calls complete, which saves only when the value
 * differs from the stored one.
 */
package profile.prefs

import android.view.View
import android.view.ViewGroup
import android.widget.Button
import android.widget.SeekBar
import android.widget.TextView
import app.ui.DialogHelper
import fi.jalriria.localdating.UserDetails
import fi.jalriria.localdating.R.id as Id
import fi.jalriria.localdating.R.layout as Layout
import java.util.Locale

class SliderPreference(
    val userDetails: UserDetails,
    val valueKey: String,
    val minValue: Int,
    val maxValue: Int,
    val defaultValue: Int,
    val labelResId: Int
) : BaseScreen() {

    override fun getLayoutId(): Int {
        return Layout.sliderScreen
    }

    /**
     * With no view or no seek bar, progress counts as 0, which gives minValue.
     */
    private val progressValue: Int
        get() {
            var ret = 0
            val rootView = rootView
            if (rootView != null) {
                val seekBar = rootView.findViewById<SeekBar>(Id.seekBar)
                if (seekBar != null) {
                    ret = seekBar.progress
                }
            }

            return ret + minValue
        }

    fun updateLabel() {
        val rootView = rootView
        if (rootView != null) {
            (rootView.findViewById<View>(Id.valueLabel) as TextView).text = rootView.context.getString(labelResId, progressValue)
        }
    }

    // The stored value depends on the locale's unit system
    private val valueFloat: Float
        get() = DialogHelper.fromDisplayValue(Locale.getDefault(), progressValue)

    override fun hasChanges(): Boolean {
        // The floats are compared within 0.001, so a tiny conversion difference does not count as
        // a change.
        val existingKeysAndValues = Math.abs(userDetails.getFloat(valueKey) - valueFloat) > 0.001
        return existingKeysAndValues
    }

    override val isCompleted: Boolean
        get() {
            return userDetails.hasKey(valueKey)
        }

    override fun complete() {
        if (hasChanges()) {
            saveIfChanged()
        }
        super.complete()
    }

    override fun saveIfChanged(): Boolean {
        super.saveIfChanged()
        userDetails.putFloat(valueKey, valueFloat)
        return true
    }

    override fun createView(container: ViewGroup): View {
        val view = super.createView(container)

        val rootView = rootView
        if (rootView != null) {
            val seekBar = rootView.findViewById<View>(Id.seekBar) as SeekBar
            // E.g. minValue 18 and maxValue 99 give a seek bar max of 81.
            seekBar.max = maxValue - minValue
            // A stored value is converted for display, truncated and shifted; e.g. minValue 18 and
            // display value 25.7 give progress 7. Without a stored value, defaultValue is used
            // instead.
            if (isCompleted) {
                seekBar.progress = DialogHelper.toDisplayValue(Locale.getDefault(), userDetails.getFloat(valueKey)).toInt() - minValue
            } else {
                seekBar.progress = defaultValue - minValue
            }
            val continueButton = rootView.findViewById<Button>(Id.continueButton)
            continueButton.setOnClickListener { complete() }
            seekBar.setOnSeekBarChangeListener(object : SeekBar.OnSeekBarChangeListener {
                // Every progress change refreshes the label. The listener is attached after the
                // initial progress is set, so updateLabel is called once more at the end.
                override fun onProgressChanged(seekBar: SeekBar, progress: Int, fromUser: Boolean) {
                    updateLabel()
                }

                override fun onStartTrackingTouch(seekBar: SeekBar) {

                }

                override fun onStopTrackingTouch(seekBar: SeekBar) {

                }
            })
            updateLabel()
        }

        return view
    }
}
