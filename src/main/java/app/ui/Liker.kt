/*
 * Room entity for the liker table holding one profile's display fields (name, age, photos,
 * description, distance) with a mutable response code, a creation date and a fetch type. It
 * exposes these through Profile, and its equality, hashing and toString cover all ten columns, so
 * two rows are equal only when every stored value matches.
 */
package app.ui

import androidx.room.ColumnInfo
import androidx.room.Entity
import androidx.room.PrimaryKey
import fi.jalriria.localdating.SortOrder
import java.util.Date

@Entity(tableName = "liker")
class Liker constructor(
  @PrimaryKey @ColumnInfo(name = "liker_id")
  val id: String,
  @ColumnInfo(name = "liker_name")
  override val name: String,
  @ColumnInfo(name = "liker_age")
  override val age: Int,
  @ColumnInfo(name = "liker_photo_uri")
  override val photoUri: String,
  @ColumnInfo(name = "liker_photos_uri")
  override val photoUris: List<String?>?,
  @ColumnInfo(name = "liker_description")
  override val description: String?,
  @ColumnInfo(name = "liker_distance")
  override val distance: Float,
  @ColumnInfo(name = "liker_response")
  var response: Int,
  @ColumnInfo(name = "liker_created_at")
  val createdAt: Date,
  @ColumnInfo(name = "liker_fetch_type")
  val fetchType: Int = SortOrder.IN_ORDER.ordinal
) : Profile {

  /**
   * Compares every column, including the mutable response, so a Liker whose response changes stops
   * equaling a copy taken before the change.
   */
  override fun equals(other: Any?): Boolean {
    if (this === other) return true
    if (other !is Liker) return false

    if (id != other.id) return false
    if (name != other.name) return false
    if (age != other.age) return false
    if (photoUri != other.photoUri) return false
    if (photoUris != other.photoUris) return false
    if (description != other.description) return false
    if (distance != other.distance) return false
    if (response != other.response) return false
    if (createdAt != other.createdAt) return false
    if (fetchType != other.fetchType) return false

    return true
  }

  /**
   * Combines the same ten fields with the 31-multiplier scheme, counting nulls as 0. Because
   * response is included, changing it alters the hash, so do not mutate a Liker while it sits in a
   * hash-based set or is used as a map key.
   */
  override fun hashCode(): Int {
    var result = id.hashCode()
    result = 31 * result + name.hashCode()
    result = 31 * result + age
    result = 31 * result + photoUri.hashCode()
    result = 31 * result + (photoUris?.hashCode() ?: 0)
    result = 31 * result + (description?.hashCode() ?: 0)
    result = 31 * result + distance.hashCode()
    result = 31 * result + response
    result = 31 * result + createdAt.hashCode()
    result = 31 * result + fetchType
    return result
  }

  override fun toString(): String {
    return "Liker(id=$id, name=$name, age=$age, photoUri=$photoUri, photoUris=$photoUris, description=$description, distance=$distance, response=$response, createdAt=$createdAt, fetchType=$fetchType)"
  }


}
