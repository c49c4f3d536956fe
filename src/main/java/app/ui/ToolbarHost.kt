/*
 * Declares the toolbar contract that screens implement: a ToolbarDetails value to display and an
 * onReady callback.
 */
package app.ui

interface ToolbarHost {
  val toolbarDetails: ToolbarDetails
  fun onReady()

  /**
   * Immutable toolbar settings compared by value. Two instances are equal only when title, avatar,
   * visibility, ads flag and back-button flag all match. isBackButton defaults to false.
   */
  class ToolbarDetails(
    val title: String,
    val avatarUri: String?,
    val isVisible: Boolean,
    val isAds: Boolean,
    val isBackButton: Boolean = false
  ) {
    override fun equals(other: Any?): Boolean {
      if (this === other) return true
      if (other !is ToolbarDetails) return false

      if (title != other.title) return false
      if (avatarUri != other.avatarUri) return false
      if (isVisible != other.isVisible) return false
      if (isAds != other.isAds) return false
      if (isBackButton != other.isBackButton) return false

      return true
    }

    override fun hashCode(): Int {
      var result = title.hashCode()
      result = 31 * result + (avatarUri?.hashCode() ?: 0)
      result = 31 * result + (if (isVisible) 1 else 0)
      result = 31 * result + (if (isAds) 1 else 0)
      result = 31 * result + (if (isBackButton) 1 else 0)
      return result
    }

    override fun toString(): String {
      return "ToolbarDetails(title=$title, avatarUri=$avatarUri, visible=$isVisible, ads=$isAds, backButton=$isBackButton)"
    }
  }
}
