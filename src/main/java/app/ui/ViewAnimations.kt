/*
 * Shared view helpers: factories for looping blink and wobble animations and for a themed sign-in
 * builder, fade-based show and hide extensions, and updateActionBadges, which sets remaining-use
 * counters and premium indicators on action items. Each factory call returns a new animation
 * object.
 */
package app.ui

import android.content.Context
import android.view.View
import android.view.ViewGroup
import android.view.animation.AlphaAnimation
import android.view.animation.Animation
import android.view.animation.AnimationSet
import android.view.animation.TranslateAnimation
import android.widget.ImageView
import android.widget.TextView
import com.firebase.ui.auth.AuthUI
import fi.jalriria.localdating.AppLog
import fi.jalriria.localdating.MainActivity.GuideStep
import fi.jalriria.localdating.MainApplication
import fi.jalriria.localdating.R.string as AppStrings
import fi.jalriria.localdating.R.drawable as Drawables
import fi.jalriria.localdating.R.id as Id
import fi.jalriria.localdating.R.style as Styles
import unnamed.runOnMainThread
import app.ui.Item as UsageItem

fun createDefaultBlink(): Animation {
    return createBlinkAnimation()
}

fun combineAnimations(vararg animations: Animation): AnimationSet {
    return AnimationSet(false).apply {
        for (anim in animations) {
            addAnimation(anim)
        }
    }
}

private fun createBlinkAnimation(): Animation {
    // Fades from full opacity to 75% over one second and back, repeating until cancelled.
    return AlphaAnimation(1f, 0.75f).apply {
        duration = 1000
        repeatMode = Animation.REVERSE
        repeatCount = Animation.INFINITE
    }
}

/**
 * Returns the builder unbuilt, with terms and privacy URLs made from the same string formats that
 * SolneZoFragment uses.
 */
fun createSignInUi(context: Context): AuthUI.SignInIntentBuilder {
    return AuthUI.getInstance()
        .createSignInIntentBuilder()
        .setTheme(Styles.authTheme)
        .setTosAndPrivacyPolicyUrls(
            context.getString(AppStrings.tosFormat, context.getString(AppStrings.fullUrl)),
            context.getString(AppStrings.privacyFormat, context.getString(AppStrings.fullUrl))
        )
        .setLogo(Drawables.launcherForeground)
}

fun createWobbleAnimation(): Animation {
    // Horizontal position stays fixed; vertically the view moves between +1.5% and -1.5% of the
    // parent's height, each leg taking 250 ms, looping until cancelled.
    return TranslateAnimation(
        Animation.RELATIVE_TO_PARENT, 0f, Animation.RELATIVE_TO_PARENT, 0f,
        Animation.RELATIVE_TO_PARENT, 0.015f, Animation.RELATIVE_TO_PARENT, -0.015f
    ).apply {
        duration = 250
        repeatCount = Animation.INFINITE
        repeatMode = Animation.REVERSE
    }
}

fun View.hideWithFade() {
    // Check if hide animation is needed
    val notAlreadyGone = alpha != 0f || visibility != View.GONE
    AppLog.logDebug("LocalDating", "visibilityAnimation hideAnimation notAlreadyGone: $notAlreadyGone alpha: $alpha visibility: $visibility")
    if (notAlreadyGone) {
        // Apply fade-out animation
        this.apply {
            // Visibility switches to GONE at once and alpha animates to 0 over 300 ms, ending in
            // the state that the check above treats as already hidden.
            visibility = View.GONE
            animate().alpha(0f).setDuration(300).start()
        }
    }
}

fun View.showWithFade() {
    // Check if show animation is needed
    val notAlreadyVisible = alpha != 1f || visibility != View.VISIBLE
    AppLog.logDebug("LocalDating", "visibilityAnimation showAnimation for notAlreadyVisible: $notAlreadyVisible alpha: $alpha visibility: $visibility")
    if (notAlreadyVisible) {
        // Apply fade-in animation
        this.apply {
            this.visibility = View.VISIBLE
            // Alpha is reset to 0 so the fade always starts transparent; it begins after 500 ms
            // and lasts one second.
            alpha = 0f
            animate().setStartDelay(500).alpha(1f).setDuration(1000).start()
        }
    }
}
fun updateActionBadges(
    container: ViewGroup?,
    items: List<UsageItem>
) {
    // Only these action types have a guide, so type 2 never gets an unseen-guide bonus.
    val actionTypeToStep = mapOf(
        3 to GuideStep.MESSAGE_GUIDE,
        1 to GuideStep.EXTRA_GUIDE,
        5 to GuideStep.GIFT_GUIDE
    )

    val idToType : Map<Int, Int> = mapOf(
        Id.messageActionItem to 3,
        Id.extraActionItem to 1,
        Id.likeActionItem to 2,
        Id.giftActionItem to 5
    )

    idToType.forEach { (id, actionType) ->
        val guideUnseen: Boolean = actionTypeToStep[actionType]?.let {
            val app = (container?.context?.applicationContext) as MainApplication?

            app?.hasSeenGuide(it) != true
        } ?: false

        // The count is the uses of the item whose id equals the action type, plus one for an
        // unseen guide; e.g. a message item with 2 uses and an unseen message guide gives 3, while
        // type 2 with no item gives 0.
        val actionLeft = (items.firstOrNull { it.id == actionType }?.uses ?: 0) + if(guideUnseen) 1 else 0

        runOnMainThread {

            val item = container?.findViewById<ViewGroup>(id)
            AppLog.logDebug("LocalDating", "updating item ${id}" +
                    " ${actionType} $actionLeft ${if(guideUnseen) 1 else 0} ${if(item == null) "no view" else "has view" }")


            item?.findViewById<TextView>(Id.actionsLeftText)?.let {
                AppLog.logDebug("LocalDating", "setting actions_left visibility")
                // The counter and the premium indicator are shown alternately: with 0 actions left
                // the counter is hidden and the indicator shown.
                it.visibility = if (actionLeft > 0) View.VISIBLE else View.GONE

                it.text = actionLeft.toString()
            } ?: run {
                AppLog.logDebug("LocalDating", "no action_left view")

            }
            item?.findViewById<ImageView>(Id.premiumIndicator)?.let {
                AppLog.logDebug("LocalDating", "setting premium_aciton_indicator visibility")

                it.visibility = if(actionLeft > 0) View.GONE else View.VISIBLE

            }

        }
    }
}
