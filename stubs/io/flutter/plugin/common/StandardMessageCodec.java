/*
 * Stand-in for Flutter's standard message codec. Values cross between the Dart side and native
 * code as bytes, so each side gets them as Flutter delivers them: null, Boolean, whole numbers as
 * Integer when they fit 32 bits and Long otherwise, Double, String, byte[], int[], long[],
 * double[], float[], List as ArrayList and Map as HashMap. The byte layout is this stand-in's own.
 * Subclasses add their own types by overriding writeValue and readValueOfType.
 */
package io.flutter.plugin.common;

import java.io.ByteArrayOutputStream;
import java.nio.ByteBuffer;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class StandardMessageCodec implements MessageCodec<Object> {
    public static final StandardMessageCodec INSTANCE = new StandardMessageCodec();

    private static final byte NULL = 0;
    private static final byte TRUE = 1;
    private static final byte FALSE = 2;
    private static final byte INT = 3;
    private static final byte LONG = 4;
    private static final byte DOUBLE = 6;
    private static final byte STRING = 7;
    private static final byte BYTE_ARRAY = 8;
    private static final byte INT_ARRAY = 9;
    private static final byte LONG_ARRAY = 10;
    private static final byte DOUBLE_ARRAY = 11;
    private static final byte LIST = 12;
    private static final byte MAP = 13;
    private static final byte FLOAT_ARRAY = 14;

    @Override
    public ByteBuffer encodeMessage(Object message) {
        if (message == null) {
            return null;
        }
        ByteArrayOutputStream stream = new ByteArrayOutputStream();
        writeValue(stream, message);
        return ByteBuffer.wrap(stream.toByteArray());
    }

    @Override
    public Object decodeMessage(ByteBuffer message) {
        if (message == null) {
            return null;
        }
        // The rewind makes decoding start at the buffer's first byte whatever its position;
        // Flutter's codec reads from the current position.
        message.rewind();
        Object value = readValue(message);
        if (message.hasRemaining()) {
            throw new IllegalArgumentException("Message corrupted");
        }
        return value;
    }

    protected void writeValue(ByteArrayOutputStream stream, Object value) {
        if (value == null) {
            stream.write(NULL);
        } else if (value instanceof Boolean) {
            stream.write((Boolean) value ? TRUE : FALSE);
        } else if (value instanceof Double || value instanceof Float) {
            stream.write(DOUBLE);
            writeLong(stream, Double.doubleToLongBits(((Number) value).doubleValue()));
        } else if (value instanceof Long || value instanceof Integer || value instanceof Short
                || value instanceof Byte) {
            long number = ((Number) value).longValue();
            // A Long that fits 32 bits is written as INT and so decodes as Integer, for example 5L
            // comes back as 5; Flutter's codec writes every Long as a long and decodes it as Long.
            if (number == (int) number) {
                stream.write(INT);
                writeInt(stream, (int) number);
            } else {
                stream.write(LONG);
                writeLong(stream, number);
            }
        } else if (value instanceof CharSequence) {
            // Any CharSequence is accepted as a string here; Flutter's codec takes only String.
            stream.write(STRING);
            writeBytes(stream, value.toString().getBytes(StandardCharsets.UTF_8));
        } else if (value instanceof byte[]) {
            stream.write(BYTE_ARRAY);
            writeBytes(stream, (byte[]) value);
        } else if (value instanceof int[]) {
            stream.write(INT_ARRAY);
            writeInt(stream, ((int[]) value).length);
            for (int n : (int[]) value) writeInt(stream, n);
        } else if (value instanceof long[]) {
            stream.write(LONG_ARRAY);
            writeInt(stream, ((long[]) value).length);
            for (long n : (long[]) value) writeLong(stream, n);
        } else if (value instanceof double[]) {
            stream.write(DOUBLE_ARRAY);
            writeInt(stream, ((double[]) value).length);
            for (double n : (double[]) value) writeLong(stream, Double.doubleToLongBits(n));
        } else if (value instanceof float[]) {
            stream.write(FLOAT_ARRAY);
            writeInt(stream, ((float[]) value).length);
            for (float n : (float[]) value) writeInt(stream, Float.floatToIntBits(n));
        } else if (value instanceof List) {
            stream.write(LIST);
            writeInt(stream, ((List<?>) value).size());
            for (Object item : (List<?>) value) writeValue(stream, item);
        } else if (value instanceof Map) {
            stream.write(MAP);
            writeInt(stream, ((Map<?, ?>) value).size());
            for (Map.Entry<?, ?> entry : ((Map<?, ?>) value).entrySet()) {
                writeValue(stream, entry.getKey());
                writeValue(stream, entry.getValue());
            }
        } else {
            // BigInteger lands here and throws in this stub; Flutter's codec encodes it as a
            // hexadecimal string.
            throw new IllegalArgumentException("Unsupported value: '" + value + "' of type '" + value.getClass() + "'");
        }
    }

    protected final Object readValue(ByteBuffer buffer) {
        if (!buffer.hasRemaining()) {
            throw new IllegalArgumentException("Message corrupted");
        }
        return readValueOfType(buffer.get(), buffer);
    }

    protected Object readValueOfType(byte type, ByteBuffer buffer) {
        switch (type) {
            case NULL:
                return null;
            case TRUE:
                return true;
            case FALSE:
                return false;
            case INT:
                return buffer.getInt();
            case LONG:
                return buffer.getLong();
            case DOUBLE:
                return buffer.getDouble();
            case STRING:
                return new String(readBytes(buffer), StandardCharsets.UTF_8);
            case BYTE_ARRAY:
                return readBytes(buffer);
            case INT_ARRAY: {
                int[] array = new int[buffer.getInt()];
                for (int i = 0; i < array.length; i++) array[i] = buffer.getInt();
                return array;
            }
            case LONG_ARRAY: {
                long[] array = new long[buffer.getInt()];
                for (int i = 0; i < array.length; i++) array[i] = buffer.getLong();
                return array;
            }
            case DOUBLE_ARRAY: {
                double[] array = new double[buffer.getInt()];
                for (int i = 0; i < array.length; i++) array[i] = buffer.getDouble();
                return array;
            }
            case FLOAT_ARRAY: {
                float[] array = new float[buffer.getInt()];
                for (int i = 0; i < array.length; i++) array[i] = buffer.getFloat();
                return array;
            }
            case LIST: {
                int size = buffer.getInt();
                List<Object> list = new ArrayList<>(size);
                for (int i = 0; i < size; i++) list.add(readValue(buffer));
                return list;
            }
            case MAP: {
                int size = buffer.getInt();
                Map<Object, Object> map = new HashMap<>();
                for (int i = 0; i < size; i++) map.put(readValue(buffer), readValue(buffer));
                return map;
            }
            default:
                throw new IllegalArgumentException("Message corrupted");
        }
    }

    private static void writeInt(ByteArrayOutputStream stream, int value) {
        stream.write(ByteBuffer.allocate(4).putInt(value).array(), 0, 4);
    }

    private static void writeLong(ByteArrayOutputStream stream, long value) {
        stream.write(ByteBuffer.allocate(8).putLong(value).array(), 0, 8);
    }

    private static void writeBytes(ByteArrayOutputStream stream, byte[] bytes) {
        writeInt(stream, bytes.length);
        stream.write(bytes, 0, bytes.length);
    }

    private static byte[] readBytes(ByteBuffer buffer) {
        byte[] bytes = new byte[buffer.getInt()];
        buffer.get(bytes);
        return bytes;
    }
}
