package telemetry;

import com.google.protobuf.GeneratedMessageLite;
import com.google.protobuf.Internal;
import com.google.protobuf.MapEntryLite;
import com.google.protobuf.MapFieldLite;
import com.google.protobuf.MessageLiteOrBuilder;
import com.google.protobuf.Parser;
import com.google.protobuf.WireFormat;

import java.util.Map;

// message type representing a custom event
public final class CustomEvent extends
    GeneratedMessageLite<CustomEvent, CustomEvent.Builder> implements
    MessageLiteOrBuilder {
  private CustomEvent() {
    eventProperties_ = MapFieldLite.emptyMapField();
    eventName_ = "";
  }
  public static final int EVENTNAME_FIELD_NUMBER = 1;
  private String eventName_;
  /**
   * <pre>
   * the name of the event
   * </pre>
   *
   * <code>string eventName = 1;</code>
   * @return The eventName.
   */
  public String getEventName() {
    return eventName_;
  }
  /**
   * <pre>
   * the name of the event
   * </pre>
   *
   * <code>string eventName = 1;</code>
   * @param value The eventName to set.
   */
  private void setEventName(
      String value) {
    value.getClass();

    eventName_ = value;
  }

  public static final int EVENTPROPERTIES_FIELD_NUMBER = 2;
  private static final class EventPropertiesDefaults {
    static final MapEntryLite<
        String, EventValue> defaultEntry =
            MapEntryLite.newDefaultInstance(
                WireFormat.FieldType.STRING,
                "",
                WireFormat.FieldType.MESSAGE,
                EventValue.getDefaultInstance());
  }
  private MapFieldLite<
      String, EventValue> eventProperties_;
  private MapFieldLite<String, EventValue> mutableEventProperties() {
    if (!eventProperties_.isMutable()) {
      eventProperties_ = eventProperties_.mutableCopy();
    }
    return eventProperties_;
  }
  private Map<String, EventValue> getEventPropertiesMap() {
    return mutableEventProperties();
  }

  public static Builder newBuilder() {
    return (Builder) DEFAULT_INSTANCE.createBuilder();
  }

  public static final class EventValue extends
      GeneratedMessageLite<
        EventValue, EventValue.Builder> implements
      MessageLiteOrBuilder {
    private EventValue() {
      stringVal_ = GeneratedMessageLite.emptyProtobufList();
      doubleVal_ = GeneratedMessageLite.emptyDoubleList();
      boolVal_ = GeneratedMessageLite.emptyBooleanList();
    }
    public static final int STRINGVAL_FIELD_NUMBER = 1;
    private Internal.ProtobufList<String> stringVal_;
    private void ensureStringValIsMutable() {
      Internal.ProtobufList<String> tmp = stringVal_;
      if (!tmp.isModifiable()) {
        stringVal_ = GeneratedMessageLite.mutableCopy(tmp);
      }
    }

    /**
     * <pre>
     * list of string values associated with a field
     * </pre>
     *
     * <code>repeated string stringVal = 1;</code>
     * @param values The stringVal to add.
     */
    private void addAllStringVal(
        Iterable<String> values) {
      ensureStringValIsMutable();
      com.google.protobuf.AbstractMessageLite.addAll(
          values, stringVal_);
    }

    public static final int DOUBLEVAL_FIELD_NUMBER = 2;
    private Internal.DoubleList doubleVal_;
    private int doubleValMemoizedSerializedSize = -1;

    public static final int BOOLVAL_FIELD_NUMBER = 3;
    private Internal.BooleanList boolVal_;
    private int boolValMemoizedSerializedSize = -1;

    public static EventValue getDefaultInstance() {
      return DEFAULT_INSTANCE;
    }

    public static Builder newBuilder() {
      return (Builder) DEFAULT_INSTANCE.createBuilder();
    }

    /**
     * A builder for {@link EventValue}
     */
    public static final class Builder extends
    GeneratedMessageLite.Builder<EventValue, Builder> implements
        MessageLiteOrBuilder {
      // Construct using telemetry.CustomEvent.EventValue.newBuilder()
      private Builder() {
        super(DEFAULT_INSTANCE);
      }

      /**
       * <pre>
       * list of string values associated with a field
       * </pre>
       *
       * <code>repeated string stringVal = 1;</code>
       * @param values The stringVal to add.
       * @return This builder for chaining.
       */
      public Builder addAllStringVal(
          Iterable<String> values) {
        copyOnWrite();
        ((EventValue) instance).addAllStringVal(values);
        return this;
      }

    }
    @Override
    protected final Object dynamicMethod(
        GeneratedMessageLite.MethodToInvoke method,
        Object arg0, Object arg1) {
      switch (method) {
        case NEW_MUTABLE_INSTANCE: {
          return new EventValue();
        }
        case NEW_BUILDER: {
          return new Builder();
        }
        case BUILD_MESSAGE_INFO: {
            Object[] objects = new Object[] {
              "stringVal_",
              "doubleVal_",
              "boolVal_",
            };
            String info = "\u0000\u0003\u0000\u0000\u0001\u0003\u0003\u0000\u0003\u0000\u0001\u021a\u0002#\u0003*";
            return newMessageInfo(
                DEFAULT_INSTANCE, info, objects);
        }
        case GET_DEFAULT_INSTANCE: {
          return DEFAULT_INSTANCE;
        }
        case GET_PARSER: {
          Parser<EventValue> parser = PARSER;
          if (parser == null) {
            synchronized (EventValue.class) {
              parser = PARSER;
              if (parser == null) {
                parser =
                    new DefaultInstanceBasedParser<
                        EventValue>(DEFAULT_INSTANCE);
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


    private static final EventValue DEFAULT_INSTANCE;
    static {
      EventValue defaultInstance = new EventValue();
      DEFAULT_INSTANCE = defaultInstance;
      GeneratedMessageLite.registerDefaultInstance(
        EventValue.class, defaultInstance);
    }


    private static volatile Parser<EventValue> PARSER;
  }


  /**
   * A builder for {@link CustomEvent}
   */
  public static final class Builder extends
      GeneratedMessageLite.Builder<
        CustomEvent, Builder> implements
      MessageLiteOrBuilder {
    // Construct using telemetry.CustomEvent.newBuilder()
    private Builder() {
      super(DEFAULT_INSTANCE);
    }

    public String getEventName() {
      return ((CustomEvent) instance).getEventName();
    }

    public Builder setEventName(String value) {
      copyOnWrite();
      ((CustomEvent) instance).setEventName(value);
      return this;
    }

    public Builder putAllEventProperties(
        Map<String, EventValue> values) {
      copyOnWrite();
      ((CustomEvent) instance).getEventPropertiesMap()
          .putAll(values);
      return this;
    }

  }
  @Override
  protected final Object dynamicMethod(
      GeneratedMessageLite.MethodToInvoke method,
      Object arg0, Object arg1) {
    switch (method) {
      case NEW_MUTABLE_INSTANCE: {
        return new CustomEvent();
      }
      case NEW_BUILDER: {
        return new Builder();
      }
      case BUILD_MESSAGE_INFO: {
        Object[] objects = new Object[] {
          "eventName_",
          "eventProperties_",
          EventPropertiesDefaults.defaultEntry,
        };
        String info = "\u0000\u0002\u0000\u0000\u0001\u0002\u0002\u0001\u0000\u0000\u0001\u0208\u00022";
        return newMessageInfo(
            DEFAULT_INSTANCE, info, objects);
      }
      case GET_DEFAULT_INSTANCE: {
        return DEFAULT_INSTANCE;
      }
      case GET_PARSER: {
        Parser<CustomEvent> parser = PARSER;
        if (parser == null) {
          synchronized (CustomEvent.class) {
            parser = PARSER;
            if (parser == null) {
              parser =
                  new DefaultInstanceBasedParser<CustomEvent>(DEFAULT_INSTANCE);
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


  private static final CustomEvent DEFAULT_INSTANCE;
  static {
    CustomEvent defaultInstance = new CustomEvent();
    DEFAULT_INSTANCE = defaultInstance;
    GeneratedMessageLite.registerDefaultInstance(
      CustomEvent.class, defaultInstance);
  }


  private static volatile Parser<CustomEvent> PARSER;
}
