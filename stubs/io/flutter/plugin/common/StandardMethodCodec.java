/*
 * Stand-in for Flutter's standard method codec: a method call is its name and arguments, a reply
 * an envelope that holds a result or an error, each written with the standard message codec.
 */
package io.flutter.plugin.common;

import java.io.ByteArrayOutputStream;
import java.nio.ByteBuffer;

public final class StandardMethodCodec {
    public static final StandardMethodCodec INSTANCE = new StandardMethodCodec();

    private static final Codec CODEC = new Codec();

    public ByteBuffer encodeMethodCall(MethodCall call) {
        return CODEC.encode(call.method, call.arguments);
    }

    public MethodCall decodeMethodCall(ByteBuffer message) {
        message.rewind();
        Object method = CODEC.read(message);
        Object arguments = CODEC.read(message);
        if (!(method instanceof String) || message.hasRemaining()) {
            throw new IllegalArgumentException("Method call corrupted");
        }
        return new MethodCall((String) method, arguments);
    }

    public ByteBuffer encodeSuccessEnvelope(Object result) {
        return CODEC.encode(0, result);
    }

    public ByteBuffer encodeErrorEnvelope(String errorCode, String errorMessage, Object errorDetails) {
        return CODEC.encode(1, errorCode, errorMessage, errorDetails);
    }

    /** Reads an envelope; the answer is {true, result} or {false, code, message, details}. */
    public Object[] decodeEnvelope(ByteBuffer envelope) {
        envelope.rewind();
        Object flag = CODEC.read(envelope);
        Object[] decoded = Integer.valueOf(0).equals(flag)
                ? new Object[] {true, CODEC.read(envelope)}
                : new Object[] {false, CODEC.read(envelope), CODEC.read(envelope), CODEC.read(envelope)};
        if (envelope.hasRemaining()) {
            throw new IllegalArgumentException("Envelope corrupted");
        }
        return decoded;
    }

    private static final class Codec extends StandardMessageCodec {
        ByteBuffer encode(Object... values) {
            ByteArrayOutputStream stream = new ByteArrayOutputStream();
            for (Object value : values) writeValue(stream, value);
            return ByteBuffer.wrap(stream.toByteArray());
        }

        Object read(ByteBuffer buffer) {
            return readValue(buffer);
        }
    }
}
