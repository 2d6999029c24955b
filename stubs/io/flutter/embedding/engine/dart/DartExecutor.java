/*
 * Stand-in for Flutter's DartExecutor: as the engine's binary messenger it hands what native code
 * sends to the Dart side (DartSide), held until the Dart side is there as Flutter's channel buffers
 * hold it, and what the Dart side sends to the handler that native code set for the channel. As the
 * engine does, it refuses a reply made off the main thread.
 */
package io.flutter.embedding.engine.dart;

import android.os.Looper;

import io.flutter.plugin.common.BinaryMessenger;

import java.nio.ByteBuffer;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

public class DartExecutor implements BinaryMessenger {
    private final Map<String, BinaryMessageHandler> handlers = new ConcurrentHashMap<>();
    private final List<Runnable> pending = new ArrayList<>();
    private DartSide dartSide;

    public BinaryMessenger getBinaryMessenger() {
        return this;
    }

    @Override
    public void send(String channel, ByteBuffer message, BinaryReply callback) {
        DartSide receiver;
        synchronized (pending) {
            receiver = dartSide;
            if (receiver == null) {
                pending.add(() -> dartSide.receive(channel, message, callback));
                return;
            }
        }
        receiver.receive(channel, message, callback);
    }

    void attach(DartSide side) {
        List<Runnable> held;
        synchronized (pending) {
            dartSide = side;
            held = new ArrayList<>(pending);
            pending.clear();
        }
        held.forEach(Runnable::run);
    }

    @Override
    public void setMessageHandler(String channel, BinaryMessageHandler handler) {
        if (handler == null) {
            handlers.remove(channel);
        } else {
            handlers.put(channel, handler);
        }
    }

    /** A message from the Dart side; with no handler on the channel the reply is empty. */
    void dispatchFromDart(String channel, ByteBuffer message, BinaryReply reply) {
        BinaryMessageHandler handler = handlers.get(channel);
        if (handler == null) {
            reply.reply(null);
        } else {
            handler.onMessage(message, answer -> {
                if (Looper.myLooper() != Looper.getMainLooper()) {
                    throw new RuntimeException("Replies must be sent on the main thread. Current thread: " + Thread.currentThread().getName());
                }
                reply.reply(answer);
            });
        }
    }

    List<String> channels() {
        List<String> channels = new ArrayList<>(handlers.keySet());
        channels.sort(null);
        return channels;
    }
}
