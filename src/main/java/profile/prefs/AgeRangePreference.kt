/*
 * A setup screen where the user picks a minimum and maximum value on a range bar, stored as two
 * ints in UserDetails under minKey and maxKey. The bar works in indices, so every value read from
 * it adds offset (the tick start) and every value written subtracts it; maxCap is the tick end.
 * createView sets up the bar, restores any stored pair, and updates the label on each pin move. It
 * also attaches a release handler that animates the pins into an allowed position. The continue
 * button runs complete, which writes the pair when it differs from what is stored and then hands
 * off to the base screen.
 */
package profile.prefs

import android.animation.ValueAnimator
import android.view.View
import android.view.ViewGroup
import android.widget.Button
import android.widget.TextView
import fi.jalriria.localdating.AppLog
import fi.jalriria.localdating.ReleaseListenerRangeBar
import fi.jalriria.localdating.UserDetails
import fi.jalriria.localdating.R.string as AppStrings
import fi.jalriria.localdating.R.id as Id
import fi.jalriria.localdating.R.layout as Layout

class AgeRangePreference(
    val userDetails: UserDetails,
    val labelResId: Int,
    val offset: Int,
    val maxCap: Int,
    val minGap: Int,
    val minAgeCap: Int,
    val minKey: String,
    val maxKey: String,
    val showMaxLabel: Boolean
) : BaseScreen() {

    override fun getLayoutId(): Int {
        return Layout.ageRangeScreen
    }

    /**
     * Looked up again on every access, so it stays null until the base screen has created
     * rootView.
     */
    val rangeBar: ReleaseListenerRangeBar?
        get() = rootView?.findViewById(Id.rangeBar)

    /**
     * Converts the left pin's index to a value, and falls back to offset when there is no bar yet;
     * e.g. offset 18 and left index 7 give 25.
     */
    val leftValue: Int
        get() {
            val rangeBar = rangeBar
            return offset + (rangeBar?.getLeftIndex() ?: 0)
        }

    val rightValue: Int
        get() {
            val rangeBar = rangeBar
            return offset + (rangeBar?.getRightIndex() ?: 0)
        }

    /**
     * Rebuilds the value label from both pins. The change listener calls it on every move, and
     * createView calls it once at the end. When the right value equals maxCap and showMaxLabel is
     * set, the maxValueLabel string replaces the number; e.g. with maxCap 70 and the right pin at
     * 70, that string is shown instead of 70.
     */
    fun updateLabels() {
        val rootView = rootView
        if (rootView != null) {
            val rangeBar = rootView.findViewById<ReleaseListenerRangeBar>(Id.rangeBar)
            val leftValue = offset + rangeBar.getLeftIndex()
            val rightValue = offset + rangeBar.getRightIndex()
            (rootView.findViewById<View>(Id.valueLabel) as TextView).text = rangeBar.context.getString(
                labelResId,
                leftValue.toString(),
                if (rightValue == maxCap && showMaxLabel)
                    rangeBar.context.getString(AppStrings.maxValueLabel)
                else
                    rightValue.toString()
            )
        }
    }

    /**
     * True when either stored int differs from the bar's current value; this reads rangeBar, so it
     * needs the view to exist.
     */
    override fun hasChanges(): Boolean {
        val existingKeysAndValues = userDetails.getInt(minKey) != leftValue || userDetails.getInt(maxKey) != rightValue
        if (existingKeysAndValues) {
            return true
        }
        return false
    }

    override val isCompleted: Boolean
        get() {
            return userDetails.hasKey(minKey) && userDetails.hasKey(maxKey)
        }

    /**
     * Saves only when the pins differ from the stored pair, but base completion runs either way.
     */
    override fun complete() {
        if (hasChanges()) {
            saveIfChanged()
        }
        super.complete()
    }

    /**
     * Writes both values unconditionally after the base call and always reports success; the
     * change check is done in complete.
     */
    override fun saveIfChanged(): Boolean {
        super.saveIfChanged()
        userDetails.putInt(minKey, leftValue)
        userDetails.putInt(maxKey, rightValue)
        return true
    }

    override fun createView(container: ViewGroup): View {
        val layoutView = super.createView(container)
        val rootView = rootView
        if (rootView != null) {
            val rangeBar: ReleaseListenerRangeBar? = this.rangeBar
            if (rangeBar != null) {
                // The bar spans offset to maxCap, so index 0 means offset and the last index means
                // maxCap minus offset.
                rangeBar.setTickEnd(maxCap.toFloat())
                rangeBar.setTickStart(offset.toFloat())
                rangeBar.tickCount
                // Tick labels arrive as strings. Only the one equal to maxCap's text is swapped
                // for the max label, and only when showMaxLabel is set.
                rangeBar.setFormatter { value ->
                    if (showMaxLabel && maxCap.toString() == value)
                        rangeBar.context.getString(AppStrings.maxValueLabel)
                    else
                        value
                }

                rangeBar.setOnRangeBarChangeListener { _, _, _, _, _ -> updateLabels() }
                // On release, moves the pins so they respect the age cap and the minimum gap, then animates them there
                rangeBar.releaseListener = {
                    var leftValue = leftValue.toFloat()
                    var rightValue = rightValue.toFloat()

                    AppLog.logDebug("LocalDating", "release")
                    if (leftValue > minAgeCap && rightValue > minAgeCap) {
                        AppLog.logDebug(
                            "LocalDating",
                            "right pin(" + rightValue + ") and leftPin(" + leftValue + ") is over min age cap(" + minAgeCap + ")"
                        )
                        // When both pins sit above minAgeCap, the left pin is pulled down to it;
                        // e.g. minAgeCap 30 with pins at 35 and 50 becomes 30 and 50.
                        leftValue = minAgeCap.toFloat()
                        AppLog.logDebug(
                            "LocalDating",
                            "setting left value to the min age cap point"
                        )
                    }

                    var pinDistance = rightValue - leftValue
                    AppLog.logDebug(
                        "LocalDating",
                        "leftValue: " + leftValue + ", rightValue: " + rightValue + ", pinDistance: " + pinDistance
                    )
                    if (pinDistance < minGap) {
                        // The right pin is pushed to exactly minGap past the left one. If that
                        // overshoots maxCap, diff is negative and shifts both pins down together;
                        // e.g. maxCap 70, minGap 4 and pins 68 and 69 give right 72, diff -2, and
                        // final pins 66 and 70.
                        rightValue = leftValue + minGap
                        if (rightValue > maxCap) {
                            val diff = maxCap - rightValue
                            AppLog.logDebug(
                                "LocalDating",
                                "right value " + rightValue + " is " + diff + " past " + maxCap
                            )
                            rightValue += diff
                            leftValue += diff
                        }
                        AppLog.logDebug(
                            "LocalDating",
                            "set right pin to: " + rightValue + " by making a gap of " + minGap + " to left pin " + leftValue
                        )
                    }

                    pinDistance = rightValue - leftValue
                    AppLog.logDebug(
                        "LocalDating",
                        "leftValue: " + leftValue + ", rightValue: " + rightValue + ", pinDistance: " + pinDistance
                    )
                    if (pinDistance < minGap) {
                        leftValue = rightValue - minGap
                        if (leftValue < offset) {
                            val diff = offset - leftValue
                            AppLog.logDebug(
                                "LocalDating",
                                "left value " + leftValue + " is " + diff + " before " + offset
                            )
                            leftValue += diff
                            rightValue += diff
                        }
                        AppLog.logDebug(
                            "LocalDating",
                            "setting left pin to: " + leftValue + " by making a gap of " + minGap + " to right pin " + rightValue
                        )
                    }

                    val start = this@AgeRangePreference.leftValue
                    val leftValueDiff = leftValue.toInt() - start
                    val startRight = this@AgeRangePreference.rightValue
                    val rightValueDiff = rightValue.toInt() - startRight

                    val valueAnimator = ValueAnimator.ofFloat(0f, 1f)
                    valueAnimator.addUpdateListener { animator ->
                        val currentLeft = start + (leftValueDiff * (animator.getAnimatedValue() as Float)).toInt()
                        // Each pin is interpolated from its current value to its adjusted target,
                        // truncating each step. The current value comes from the outer properties,
                        // which the local leftValue and rightValue shadow. E.g. start 25, target
                        // 30 and fraction 0.5 give 25 + 2 = 27.
                        val currentRight = startRight + (rightValueDiff * (animator.getAnimatedValue() as Float)).toInt()
                        // Values become indices by subtracting offset. The left index is clamped
                        // to at least 0 and the right to at most the last index, so a target
                        // outside the bar is held at its ends.
                        val leftIndex = Math.max(currentLeft - offset, 0)
                        val rightIndex = Math.min(currentRight - offset, rangeBar!!.getTickEnd().toInt() - rangeBar.getTickStart().toInt())
                        AppLog.logDebug(
                            "LocalDating",
                            "start: $offset, currentLeft: $currentLeft, currentRight: $currentRight"
                        )
                        rangeBar.setRangePinsByIndices(leftIndex, rightIndex)
                    }

                    valueAnimator.start()
                }

                // Restores a stored pair only when both keys exist; otherwise the bar keeps its
                // own pin positions. Stored values become indices and are clamped as in the
                // animation; e.g. offset 18 with stored 25 and 40 gives indices 7 and 22.
                if (userDetails.hasKey(minKey) && userDetails.hasKey(maxKey)) {
                    val currentLeft = userDetails.getInt(minKey) - offset
                    val currentRight = userDetails.getInt(maxKey) - offset
                    AppLog.logDebug(
                        "LocalDating",
                        "start: $offset, currentLeft: $currentLeft, currentRight: $currentRight"
                    )
                    rangeBar!!.setRangePinsByIndices(
                        Math.max(currentLeft, 0),
                        Math.min(currentRight, rangeBar.getTickEnd().toInt() - rangeBar.getTickStart().toInt())
                    )
                }
            }
            val continueButton = rootView.findViewById<Button>(Id.continueButton)
            continueButton.setOnClickListener { complete() }
            // Called once here so the label shows the starting pins before the user moves
            // anything.
            updateLabels()
        }
        return layoutView
    }
}
