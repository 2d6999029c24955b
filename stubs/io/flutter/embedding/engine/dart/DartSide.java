/*
 * Stand-in for the app's Dart half, which can't run here (the launch example and the tests drive
 * it): it calls methods on a channel and keeps the reply, sends messages on a basic message
 * channel (as pigeon's Dart half does), listens on an event channel and keeps each event, asks the
 * engine for a platform view (as a Dart platform view widget does), and records every method that
 * native code invokes on a channel, answering it as a Dart handler that returns nothing.
 */
package io.flutter.embedding.engine.dart;

import android.content.Context;

import io.flutter.embedding.engine.FlutterEngine;
import io.flutter.plugin.common.BinaryMessenger.BinaryReply;
import io.flutter.plugin.common.MessageCodec;
import io.flutter.plugin.common.MethodCall;
import io.flutter.plugin.common.StandardMethodCodec;
import io.flutter.plugin.platform.PlatformView;
import io.flutter.plugin.platform.PlatformViewFactory;

import java.nio.ByteBuffer;
import java.util.ArrayList;
import java.util.Collections;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

public final class DartSide {
    private static final StandardMethodCodec CODEC = StandardMethodCodec.INSTANCE;

    private final FlutterEngine engine;
    private final DartExecutor executor;
    private final Map<String, List<MethodCall>> calls = new LinkedHashMap<>();
    private final Map<String, List<Reply>> streams = new LinkedHashMap<>();

    public DartSide(FlutterEngine engine) {
        this.engine = engine;
        executor = engine.getDartExecutor();
        executor.attach(this);
    }

    /** The channels native code has set a handler on, sorted. */
    public List<String> registeredChannels() {
        return executor.channels();
    }

    public Reply invokeMethod(String channel, String method, Object arguments) {
        Reply reply = new Reply();
        executor.dispatchFromDart(channel, CODEC.encodeMethodCall(new MethodCall(method, arguments)), reply::complete);
        return reply;
    }

    /** Sends a message on a basic message channel; the reply's result is the answer, decoded with codec. */
    public Reply send(String channel, MessageCodec<Object> codec, Object message) {
        Reply reply = new Reply();
        executor.dispatchFromDart(channel, codec.encodeMessage(message), answer -> reply.completeMessage(codec.decodeMessage(answer)));
        return reply;
    }

    /**
     * Has the factory registered for viewType make a view, as Flutter does when a Dart widget asks
     * for one: the creation parameters cross encoded with the factory's codec.
     */
    public PlatformView createPlatformView(Context context, String viewType, int viewId, Object creationParams) {
        PlatformViewFactory factory = engine.getPlatformViewFactory(viewType);
        if (factory == null) {
            throw new IllegalStateException("No factory registered for view type " + viewType);
        }
        MessageCodec<Object> codec = factory.getCreateArgsCodec();
        Object args = codec == null ? null : codec.decodeMessage(codec.encodeMessage(creationParams));
        return factory.create(context, viewId, args);
    }

    /** Listens on an event channel; the list fills with its events (an empty one ends the stream). */
    public List<Reply> listen(String channel, Object arguments) {
        List<Reply> events = Collections.synchronizedList(new ArrayList<>());
        synchronized (this) {
            streams.put(channel, events);
        }
        invokeMethod(channel, "listen", arguments);
        return events;
    }

    public Reply cancel(String channel, Object arguments) {
        return invokeMethod(channel, "cancel", arguments);
    }

    public synchronized List<MethodCall> callsOn(String channel) {
        return new ArrayList<>(calls.getOrDefault(channel, Collections.emptyList()));
    }

    public synchronized Map<String, List<MethodCall>> allCalls() {
        Map<String, List<MethodCall>> copy = new LinkedHashMap<>();
        calls.forEach((channel, list) -> copy.put(channel, new ArrayList<>(list)));
        return copy;
    }

    void receive(String channel, ByteBuffer message, BinaryReply callback) {
        List<Reply> events;
        synchronized (this) {
            events = streams.get(channel);
            if (events == null) {
                calls.computeIfAbsent(channel, key -> new ArrayList<>()).add(CODEC.decodeMethodCall(message));
            }
        }
        if (events != null) {
            Reply event = new Reply();
            event.complete(message);
            events.add(event);
        }
        if (callback != null) {
            callback.reply(CODEC.encodeSuccessEnvelope(null));
        }
    }

    /** A reply or an event: a result, an error, or empty (notImplemented, or the end of a stream). */
    public static final class Reply {
        private volatile boolean done;
        public Object result;
        public String errorCode;
        public String errorMessage;
        public Object errorDetails;
        public boolean empty;

        public boolean isDone() {
            return done;
        }

        synchronized void complete(ByteBuffer envelope) {
            if (done) {
                throw new IllegalStateException("Reply already submitted");
            }
            if (envelope == null) {
                empty = true;
            } else {
                Object[] decoded = CODEC.decodeEnvelope(envelope);
                if ((Boolean) decoded[0]) {
                    result = decoded[1];
                } else {
                    errorCode = (String) decoded[1];
                    errorMessage = (String) decoded[2];
                    errorDetails = decoded[3];
                }
            }
            done = true;
        }

        synchronized void completeMessage(Object message) {
            if (done) {
                throw new IllegalStateException("Reply already submitted");
            }
            result = message;
            done = true;
        }

        @Override
        public String toString() {
            if (!done) return "(no reply yet)";
            if (empty) return "(empty: notImplemented / end of stream)";
            return errorCode != null ? "error " + errorCode + ": " + errorMessage : "success " + result;
        }
    }
}
