package telemetry;

import com.google.protobuf.GeneratedMessageLite;
import com.google.protobuf.Internal;
import com.google.protobuf.MessageLiteOrBuilder;
import com.google.protobuf.Parser;

// message type holding a batch of recorded events
public final class RecordingBatch extends
    GeneratedMessageLite<RecordingBatch, RecordingBatch.Builder> implements
    MessageLiteOrBuilder {
  private RecordingBatch() {
    events_ = GeneratedMessageLite.emptyProtobufList();
    appID_ = "";
    recordingID_ = "";
    visitedURLs_ = GeneratedMessageLite.emptyProtobufList();
  }
  public static final int EVENTS_FIELD_NUMBER = 1;
  private Internal.ProtobufList<Event> events_;
  /**
   * <pre>
   * the list of events to be submitted in a single batch
   * </pre>
   *
   * <code>repeated .telemetry.Event events = 1;</code>
   */
  private void addEvents(Event value) {
    value.getClass();
    ensureEventsIsMutable();
    events_.add(value);
  }

  private void ensureEventsIsMutable() {
    Internal.ProtobufList<Event> tmp = events_;
    if (!tmp.isModifiable()) {
      events_ = GeneratedMessageLite.mutableCopy(tmp);
    }
  }

  public static final int APPID_FIELD_NUMBER = 2;
  private String appID_;

  public static final int RECORDINGID_FIELD_NUMBER = 3;
  private String recordingID_;

  public static final int VISITEDURLS_FIELD_NUMBER = 4;
  private Internal.ProtobufList<String> visitedURLs_;

  public static Builder newBuilder() {
    return (Builder) DEFAULT_INSTANCE.createBuilder();
  }


  /**
   * A builder for {@link RecordingBatch}
   */
  public static final class Builder extends
      GeneratedMessageLite.Builder<
        RecordingBatch, Builder> implements
      MessageLiteOrBuilder {
    // Construct using telemetry.RecordingBatch.newBuilder()
    private Builder() {
      super(DEFAULT_INSTANCE);
    }

    /**
     * <pre>
     * the list of events to be submitted in a single batch
     * </pre>
     *
     * <code>repeated .telemetry.Event events = 1;</code>
     */
    public Builder addEvents(
        Event value) {
      copyOnWrite();
      ((RecordingBatch) instance).addEvents(value);
      return this;
    }

  }
  @Override
  protected final Object dynamicMethod(
      GeneratedMessageLite.MethodToInvoke method,
      Object arg0, Object arg1) {
    switch (method) {
      case NEW_MUTABLE_INSTANCE: {
        return new RecordingBatch();
      }
      case NEW_BUILDER: {
        return new Builder();
      }
      case BUILD_MESSAGE_INFO: {
        Object[] objects = new Object[] {
          "events_",
          Event.class,
          "appID_",
          "recordingID_",
          "visitedURLs_",
        };
        String info = "\u0000\u0004\u0000\u0000\u0001\u0004\u0004\u0000\u0002\u0000\u0001\u001b\u0002\u0208\u0003\u0208\u0004\u021a";
        return newMessageInfo(
            DEFAULT_INSTANCE, info, objects);
      }
      case GET_DEFAULT_INSTANCE: {
        return DEFAULT_INSTANCE;
      }
      case GET_PARSER: {
        Parser<RecordingBatch> parser = PARSER;
        if (parser == null) {
          synchronized (RecordingBatch.class) {
            parser = PARSER;
            if (parser == null) {
              parser =
                  new DefaultInstanceBasedParser<RecordingBatch>(DEFAULT_INSTANCE);
              PARSER = parser;
            }
          }
        }
        return parser;
    }
    case GET_MEMOIZED_IS_INITIALIZED: {
      return (byte) 1;
    }
    case SET_MEMOIZED_IS_INITIALIZED: {
      return null;
    }
    }
    throw new UnsupportedOperationException();
  }


  private static final RecordingBatch DEFAULT_INSTANCE;
  static {
    RecordingBatch defaultInstance = new RecordingBatch();
    DEFAULT_INSTANCE = defaultInstance;
    GeneratedMessageLite.registerDefaultInstance(
      RecordingBatch.class, defaultInstance);
  }


  private static volatile Parser<RecordingBatch> PARSER;
}
