/*
 * Defines the Room entity stored in the offer table, with one row per offer and every column named
 * with an offer_ prefix. It implements Candidate through the overridden profile fields. equals and
 * hashCode cover every column, including the mutable response, so OfferDiffCallback treats a
 * changed response as changed contents.
 */
package app.ui

import androidx.room.ColumnInfo
import androidx.room.Entity
import androidx.room.PrimaryKey
import java.util.Date

@Entity(tableName = "offer")
class Offer(
        @PrimaryKey @ColumnInfo(name = "offer_id")
        val id: String,
        @ColumnInfo(name = "offer_name")
        override val name: String,
        @ColumnInfo(name = "offer_age")
        override val age: Int,
        @ColumnInfo(name = "offer_photo_uri")
        override val photoUri: String,
        @ColumnInfo(name = "offer_photos_uri")
        override val photoUris: List<String>?,
        @ColumnInfo(name = "offer_description")
        override val description: String?,
        @ColumnInfo(name = "offer_distance")
        override val distance: Float,
        @ColumnInfo(name = "offer_cause")
        val offerCause: Int,
        @ColumnInfo(name = "offer_response")
        var response: Int,
        @ColumnInfo(name = "offer_created_at")
        val createdAt: Date,
        @ColumnInfo(name = "offer_fetch_type")
        val fetchType: Int
) : Candidate {
        /**
         * An alias that returns the primary key id.
         */
        val offerId get() = id

        override fun toString(): String {
                return "Offer(id=$id, name=$name, age=$age, photoUri=$photoUri, photoUris=$photoUris, description=$description, distance=$distance, offerCause=$offerCause, response=$response, createdAt=$createdAt, fetchType=$fetchType)"
        }

        /**
         * Two offers are equal only when every one of the eleven columns matches, so a change in
         * response or fetchType alone makes them differ.
         */
        override fun equals(other: Any?): Boolean {
                if (this === other) return true

                if (other !is Offer) return false

                if (id != other.id) return false
                if (name != other.name) return false
                if (age != other.age) return false
                if (photoUri != other.photoUri) return false
                if (photoUris != other.photoUris) return false
                if (description != other.description) return false
                if (distance != other.distance) return false
                if (offerCause != other.offerCause) return false
                if (response != other.response) return false
                if (createdAt != other.createdAt) return false
                if (fetchType != other.fetchType) return false

                return true
        }

        override fun hashCode(): Int {
                // Uses the usual 31-multiplier fold over the same columns that equals compares. A
                // null photoUris or description adds 0, and the Int columns are added directly.
                var result = id.hashCode()
                result = 31 * result + name.hashCode()
                result = 31 * result + age
                result = 31 * result + photoUri.hashCode()
                result = 31 * result + (photoUris?.hashCode() ?: 0)
                result = 31 * result + (description?.hashCode() ?: 0)
                result = 31 * result + distance.hashCode()
                result = 31 * result + offerCause
                result = 31 * result + response
                result = 31 * result + createdAt.hashCode()
                result = 31 * result + fetchType
                return result
        }

        /**
         * This empty companion lets other code declare extensions on Offer.Companion.
         */
        companion object
}
