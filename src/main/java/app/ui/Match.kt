/*
 * Room entity for a stored match that also serves as a Profile for the screens. Its constructor
 * properties are its columns. The getters below are aliases over those same values, and opened
 * reads and writes readStatus, which is the only mutable field.
 */
package app.ui

import androidx.room.ColumnInfo
import androidx.room.Entity
import androidx.room.PrimaryKey
import java.util.Date

/**
 * A match with another profile. readStatus and sortOrder hold ReadStatus and SortOrder ordinals.
 */
@Entity(tableName = "match")
class Match(
    @PrimaryKey @ColumnInfo(name = "match_id") val matchId: String,
    @ColumnInfo(name = "match_name") override val name: String,
    @ColumnInfo(name = "match_age") override val age: Int,
    @ColumnInfo(name = "match_photo_uri") override val photoUri: String,
    @ColumnInfo(name = "match_photos_uri") override val photoUris: List<String>?,
    @ColumnInfo(name = "match_description") override val description: String?,
    @ColumnInfo(name = "match_distance") override val distance: Float,
    @ColumnInfo(name = "match_offer_cause") val offerCause: Int,
    @ColumnInfo(name = "match_created_at") val createdAt: Date,
    @ColumnInfo(name = "match_read_status") var readStatus: Int,
    @ColumnInfo(name = "match_sort_order") val sortOrder: Int
) : Profile {
    /**
     * These are computed from the stored fields, so they add no state of their own.
     */
    val id get() = matchId
    val matchName get() = name
    val status get() = readStatus
    val offerCauseIndex get() = offerCause
    val photoPath get() = photoUri
    /**
     * Setting opened changes readStatus on this object, so status reads the new value at once.
     */
    var opened
        get() = readStatus
        set(value) {
            readStatus = value
        }
}
