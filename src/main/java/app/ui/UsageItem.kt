/*
 * Room entity for the item table, keyed by an integer id, tracking a mutable use count and an
 * optional date when the item is next available; equality and hashing cover all three fields.
 */
package app.ui

import androidx.room.ColumnInfo
import androidx.room.Entity
import androidx.room.PrimaryKey
import java.util.Date

@Entity(tableName = "item")
class Item(
  @PrimaryKey @ColumnInfo(name = "item_id")
  val id: Int, var uses: Int, var nextAvailableAt: Date?) {

  override fun equals(other: Any?): Boolean {
    if (this === other) return true
    if (other !is Item) return false

    if (id != other.id) return false
    if (uses != other.uses) return false
    return if (nextAvailableAt != other.nextAvailableAt) false else true
  }

  override fun hashCode(): Int {
    var result = id
    result = 31 * result + uses
    result = 31 * result + (nextAvailableAt?.hashCode() ?: 0)
    return result
  }

  override fun toString(): String {
    return "Item(id=$id, uses=$uses, nextAvailableAt=$nextAvailableAt)"
  }


}
