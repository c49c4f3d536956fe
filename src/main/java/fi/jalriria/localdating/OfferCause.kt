/*
 * Pairs each offer cause with a background drawable and a label string, and resolve picks which
 * single cause to show when two profiles' causes meet.
 */
package fi.jalriria.localdating

import androidx.annotation.DrawableRes
import androidx.annotation.StringRes
import fi.jalriria.localdating.R.string as AppStrings
import fi.jalriria.localdating.R.drawable as Drawables

enum class OfferCause(
    @DrawableRes val colorRes: Int,
    @StringRes val labelRes: Int
) {
    REGULAR(0, AppStrings.offer_regular),
    BOOST(Drawables.boost_background, AppStrings.offer_boost),
    SUPER_LIKED(Drawables.super_like_background, AppStrings.offer_super_liked),
    PREMIUM(Drawables.premium_background, AppStrings.offer_premium),
    SUPER_LIKED_BY(Drawables.super_like_background, AppStrings.offer_super_liked_by),
    GUIDE(Drawables.premium_background, AppStrings.offer_guide)
    ;

    companion object Resolver {
        /**
         * Own PREMIUM wins outright. Otherwise the other side's BOOST is shown, or its SUPER_LIKED
         * is shown as SUPER_LIKED_BY. Failing both, own SUPER_LIKED is kept and everything else
         * becomes REGULAR. For example, own SUPER_LIKED with other SUPER_LIKED gives
         * SUPER_LIKED_BY, and own BOOST with other REGULAR gives REGULAR.
         */
        fun resolve(ownOfferCause: OfferCause, otherOfferCause: OfferCause): OfferCause = when(ownOfferCause) {
            PREMIUM -> PREMIUM
            else -> when (otherOfferCause) {
                BOOST -> BOOST
                SUPER_LIKED -> SUPER_LIKED_BY
                else -> when (ownOfferCause) {
                    SUPER_LIKED -> SUPER_LIKED
                    else -> REGULAR
                }
            }
        }
    }
}
