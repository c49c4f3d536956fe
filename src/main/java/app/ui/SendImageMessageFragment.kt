/*
 * Caption screen for an image message. On save it stores the message locally in the SENDING state,
 * passes the id returned by the insert to SendMessageWorker, then pops itself off the back stack.
 */
package app.ui

import android.os.Bundle
import fi.jalriria.localdating.AppLog
import fi.jalriria.localdating.MainActivity
import fi.jalriria.localdating.MainApplication
import fi.jalriria.localdating.MessageStatus
import fi.jalriria.localdating.SendMessageWorker
import app.chat.CaptionFragment
import java.util.Date
import unnamed.runAsync

class SendImageMessageFragment : CaptionFragment() {

  override fun saveCaption(imageUri: String, message: String) {
    // Throws when the fragment was not created with a match_id argument, as newInstance sets.
    val matchId = arguments!!.getString("match_id")!!

    AppLog.logDebug("LocalDating", "sending message with image $imageUri and message $message")

    runAsync {
      // If the fragment is already detached, the insert and enqueue are skipped, but the
      // back-stack pop below is still attempted.
      context?.applicationContext?.let { it as MainApplication }?.itemStore?.let { dao ->
        dao.insertMessage(Message(
          remoteId = null,
          foreignMatchId = matchId,
          message = message,
          createdAt = Date(),
          isOwnMessage = true,
          photoUri = imageUri,
          messageState = MessageStatus.SENDING.ordinal))
          .let { messageId ->
            SendMessageWorker.enqueue(messageId)
          }
      }

      runAsync {
      (activity as MainActivity?)?.supportFragmentManager
        ?.popBackStack()
      }
    }
  }

  companion object {

    fun newInstance(matchId: String, text: String, imageUri: String): SendImageMessageFragment {
      return SendImageMessageFragment().apply {
        arguments = Bundle().apply {
          putString("match_id", matchId)
          putString("text", text)
          putString("image_uri", imageUri)
        }
      }
    }

  }

}
