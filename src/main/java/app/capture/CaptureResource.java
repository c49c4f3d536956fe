package app.capture;

import com.google.protobuf.ByteString;
import com.google.protobuf.GeneratedMessageLite;
import com.google.protobuf.MapEntryLite;
import com.google.protobuf.MapFieldLite;
import com.google.protobuf.MessageLiteOrBuilder;
import com.google.protobuf.Parser;
import com.google.protobuf.WireFormat;

import java.util.Map;

public final class CaptureResource extends GeneratedMessageLite<CaptureResource, CaptureResource.CaptureResourceBuilder> implements MessageLiteOrBuilder {
    public static final int BITMAPRESOURCE_FIELD_NUMBER = 1;
    private static final CaptureResource DEFAULT_INSTANCE;
    private static volatile Parser<CaptureResource> PARSER = null;
    public static final int TOTALCAPTURETIME_FIELD_NUMBER = 2;
    public static final int WEBPRESOURCE_FIELD_NUMBER = 4;
    private Object resource_;
    private int resourceCase_ = 0;
    private double totalCaptureTime_;

    public static final class Bitmap extends GeneratedMessageLite<Bitmap, Bitmap.BitmapBuilder> implements MessageLiteOrBuilder {
        public static final int CONTENTS_FIELD_NUMBER = 1;
        private static final Bitmap DEFAULT_INSTANCE;
        public static final int DENSITY_FIELD_NUMBER = 4;
        public static final int HEIGHT_FIELD_NUMBER = 3;
        private static volatile Parser<Bitmap> PARSER = null;
        public static final int WIDTH_FIELD_NUMBER = 2;
        private ByteString contents_ = ByteString.EMPTY;
        private int density_;
        private int height_;
        private int width_;

        public static Bitmap getDefaultInstance() {
            return DEFAULT_INSTANCE;
        }

        private void setContents(ByteString contents) {
            contents.getClass();
            this.contents_ = contents;
        }

        public static BitmapBuilder newBuilder() {
            return DEFAULT_INSTANCE.createBuilder();
        }

        static {
            Bitmap bitmap = new Bitmap();
            DEFAULT_INSTANCE = bitmap;
            GeneratedMessageLite.registerDefaultInstance(Bitmap.class, bitmap);
        }

        private Bitmap() {
        }

        @Override
        protected final Object dynamicMethod(MethodToInvoke method, Object arg0, Object arg1) {
            switch (method) {
                case NEW_MUTABLE_INSTANCE:
                    return new Bitmap();
                case NEW_BUILDER:
                    return new BitmapBuilder();
                case BUILD_MESSAGE_INFO:
                    return GeneratedMessageLite.newMessageInfo(DEFAULT_INSTANCE, "\u0000\u0004\u0000\u0000\u0001\u0004\u0004\u0000\u0000\u0000\u0001\n\u0002\u0004\u0003\u0004\u0004\u0004", new Object[]{"contents_", "width_", "height_", "density_"});
                case GET_DEFAULT_INSTANCE:
                    return DEFAULT_INSTANCE;
                case GET_PARSER:
                    Parser<Bitmap> parser = PARSER;
                    if (parser == null) {
                        synchronized (Bitmap.class) {
                            parser = PARSER;
                            if (parser == null) {
                                parser = new DefaultInstanceBasedParser<>(DEFAULT_INSTANCE);
                                PARSER = parser;
                            }
                        }
                    }
                    return parser;
                case GET_MEMOIZED_IS_INITIALIZED:
                    return (byte) 1;
                case SET_MEMOIZED_IS_INITIALIZED:
                    return null;
                default:
                    throw new UnsupportedOperationException();
            }
        }

        public static final class BitmapBuilder extends GeneratedMessageLite.Builder<Bitmap, BitmapBuilder> implements MessageLiteOrBuilder {
            public BitmapBuilder setContents(ByteString contents) {
                copyOnWrite();
                this.instance.setContents(contents);
                return this;
            }

            private BitmapBuilder() {
                super(Bitmap.DEFAULT_INSTANCE);
            }
        }
    }

    public static final class BitmapResource extends GeneratedMessageLite<BitmapResource, BitmapResource.BitmapResourceBuilder> implements MessageLiteOrBuilder {
        public static final int BITMAPS_FIELD_NUMBER = 1;
        private static final BitmapResource DEFAULT_INSTANCE;
        private static volatile Parser<BitmapResource> PARSER = null;
        private MapFieldLite<Integer, Bitmap> bitmaps_ = MapFieldLite.emptyMapField();

        private Map<Integer, Bitmap> getBitmapsMap() {
            return getMutableBitmapsMap();
        }

        private MapFieldLite<Integer, Bitmap> getMutableBitmapsMap() {
            if (!this.bitmaps_.isMutable()) {
                this.bitmaps_ = this.bitmaps_.mutableCopy();
            }
            return this.bitmaps_;
        }

        public static BitmapResourceBuilder newBuilder() {
            return DEFAULT_INSTANCE.createBuilder();
        }

        static {
            BitmapResource bitmapResource = new BitmapResource();
            DEFAULT_INSTANCE = bitmapResource;
            GeneratedMessageLite.registerDefaultInstance(BitmapResource.class, bitmapResource);
        }

        private BitmapResource() {
        }

        @Override
        protected final Object dynamicMethod(MethodToInvoke method, Object arg0, Object arg1) {
            switch (method) {
                case NEW_MUTABLE_INSTANCE:
                    return new BitmapResource();
                case NEW_BUILDER:
                    return new BitmapResourceBuilder();
                case BUILD_MESSAGE_INFO:
                    return GeneratedMessageLite.newMessageInfo(DEFAULT_INSTANCE, "\u0000\u0001\u0000\u0000\u0001\u0001\u0001\u0001\u0000\u0000\u00012", new Object[]{"bitmaps_", BitmapEntryDefaults.bitmapsEntry});
                case GET_DEFAULT_INSTANCE:
                    return DEFAULT_INSTANCE;
                case GET_PARSER:
                    Parser<BitmapResource> parser = PARSER;
                    if (parser == null) {
                        synchronized (BitmapResource.class) {
                            parser = PARSER;
                            if (parser == null) {
                                parser = new DefaultInstanceBasedParser<>(DEFAULT_INSTANCE);
                                PARSER = parser;
                            }
                        }
                    }
                    return parser;
                case GET_MEMOIZED_IS_INITIALIZED:
                    return (byte) 1;
                case SET_MEMOIZED_IS_INITIALIZED:
                    return null;
                default:
                    throw new UnsupportedOperationException();
            }
        }

        public static final class BitmapResourceBuilder extends GeneratedMessageLite.Builder<BitmapResource, BitmapResourceBuilder> implements MessageLiteOrBuilder {
            public BitmapResourceBuilder putBitmaps(int i, Bitmap bitmap) {
                bitmap.getClass();
                copyOnWrite();
                this.instance.getBitmapsMap().put(i, bitmap);
                return this;
            }

            private BitmapResourceBuilder() {
                super(BitmapResource.DEFAULT_INSTANCE);
            }
        }

        // Default entry (uint32 key, Bitmap value) describing the bitmaps map field.
        private static final class BitmapEntryDefaults {
            static final MapEntryLite<Integer, Bitmap> bitmapsEntry = MapEntryLite.newDefaultInstance(WireFormat.FieldType.UINT32, 0, WireFormat.FieldType.MESSAGE, Bitmap.getDefaultInstance());
        }
    }

    public static final class CaptureResourceBuilder extends GeneratedMessageLite.Builder<CaptureResource, CaptureResourceBuilder> implements MessageLiteOrBuilder {
        public CaptureResourceBuilder setTotalCaptureTime(double d) {
            copyOnWrite();
            this.instance.setTotalCaptureTime(d);
            return this;
        }

        public CaptureResourceBuilder setBitmapResource(BitmapResource.BitmapResourceBuilder bitmapResourceBuilder) {
            copyOnWrite();
            this.instance.setResource(bitmapResourceBuilder.build());
            return this;
        }

        private CaptureResourceBuilder() {
            super(CaptureResource.DEFAULT_INSTANCE);
        }
    }

    private void setTotalCaptureTime(double d) {
        this.totalCaptureTime_ = d;
    }

    private void setResource(BitmapResource bitmapResource) {
        bitmapResource.getClass();
        this.resource_ = bitmapResource;
        // Selects the oneof member with field number 1 (bitmap resource).
        this.resourceCase_ = 1;
    }

    public static CaptureResourceBuilder newBuilder() {
        return DEFAULT_INSTANCE.createBuilder();
    }

    static {
        CaptureResource captureResource = new CaptureResource();
        DEFAULT_INSTANCE = captureResource;
        GeneratedMessageLite.registerDefaultInstance(CaptureResource.class, captureResource);
    }

    private CaptureResource() {
    }

    @Override
    protected final Object dynamicMethod(MethodToInvoke method, Object arg0, Object arg1) {
        switch (method) {
            case NEW_MUTABLE_INSTANCE:
                return new CaptureResource();
            case NEW_BUILDER:
                return new CaptureResourceBuilder();
            case BUILD_MESSAGE_INFO:
                return GeneratedMessageLite.newMessageInfo(DEFAULT_INSTANCE, "\u0000\u0003\u0001\u0000\u0001\u0004\u0003\u0000\u0000\u0000\u0001<\u0000\u0002\u0000\u0004<\u0000", new Object[]{"resource_", "resourceCase_", BitmapResource.class, "totalCaptureTime_", BitmapResource.class});
            case GET_DEFAULT_INSTANCE:
                return DEFAULT_INSTANCE;
            case GET_PARSER:
                Parser<CaptureResource> parser = PARSER;
                if (parser == null) {
                    synchronized (CaptureResource.class) {
                        parser = PARSER;
                        if (parser == null) {
                            parser = new DefaultInstanceBasedParser<>(DEFAULT_INSTANCE);
                            PARSER = parser;
                        }
                    }
                }
                return parser;
            case GET_MEMOIZED_IS_INITIALIZED:
                return (byte) 1;
            case SET_MEMOIZED_IS_INITIALIZED:
                return null;
            default:
                throw new UnsupportedOperationException();
        }
    }
}
