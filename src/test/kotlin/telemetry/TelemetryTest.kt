/*
 * Round-trips each protobuf message type through toByteArray and its own parser, checking that
 * each one writes some bytes and parses back equal; one message holds a map entry and one a nested
 * bitmap.
 */
package telemetry

import app.capture.CaptureResource
import com.google.protobuf.ByteString
import com.google.protobuf.CodedInputStream
import com.google.protobuf.MessageLite
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test

class TelemetryTest {
    @Test
    fun eachMessageIsBuiltWrittenAndParsedBackEqual() {
        val value = CustomEvent.EventValue.newBuilder().addAllStringVal(listOf("left", "right")).build()
        val messages = listOf<MessageLite>(
            TextMessage.newBuilder().setMessage("hello").build(),
            value,
            CustomEvent.newBuilder().setEventName("swipe").putAllEventProperties(mapOf("direction" to value)).build(),
            RecordingBatch.newBuilder().addEvents(Event.newBuilder().build()).addEvents(Event.newBuilder().build()).build(),
            CaptureResource.newBuilder().setTotalCaptureTime(1.5).setBitmapResource(CaptureResource.BitmapResource.newBuilder()
                .putBitmaps(3, CaptureResource.Bitmap.newBuilder().setContents(ByteString.copyFromUtf8("png")).build())).build()
        )
        for (message in messages) {
            val bytes = message.toByteArray()
            // The class name labels the failing message; a message with every field at its default
            // would write no bytes.
            assertTrue(message.javaClass.simpleName, bytes.isNotEmpty())
            assertEquals(message, message.parserForType.parseFrom(bytes))
        }
        // a bitmap resource goes out under its own field, not the webp one
        assertEquals(CaptureResource.BITMAPRESOURCE_FIELD_NUMBER, CodedInputStream.newInstance(messages.last().toByteArray()).readTag() ushr 3)
    }
}
