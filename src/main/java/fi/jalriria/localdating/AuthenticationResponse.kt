/*
 * Gson result of login and register. save() stores the token under "access_token", then lets the
 * match configuration store its own values.
 */
package fi.jalriria.localdating

import androidx.annotation.Keep
import com.google.gson.annotations.SerializedName

@Keep
data class AuthenticationResponse(@SerializedName("access_token") val accessToken: String,
                                  @SerializedName("match_configuration") val matchConfiguration: MatchConfigurationResponse) {

    fun save(userDetails: UserDetails) {
        userDetails.putString("access_token", accessToken)
        matchConfiguration.save(userDetails)
    }
}
