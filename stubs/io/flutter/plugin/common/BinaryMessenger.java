// Stand-in for Flutter's BinaryMessenger: no engine and no Dart. It joins the app's channels by
// name to a host that plays the Dart side: the host's calls go to a channel's handler, and each
// call that the app sends to Dart is kept in order.
package io.flutter.plugin.common;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * A class here. Flutter's BinaryMessenger is an interface that carries encoded ByteBuffer
 * messages.
 */
public class BinaryMessenger {
    final Map<String, MethodChannel.MethodCallHandler> handlers = new HashMap<>();
    /** What the app sent to Dart with invokeMethod, in order. */
    public final List<MethodCall> sentToDart = new ArrayList<>();

    /** Dart calls a method on the named channel; gives back what the app's handler answered. */
    public DartAnswer callFromDart(String channel, MethodCall call) {
        DartAnswer answer = new DartAnswer();
        MethodChannel.MethodCallHandler handler = handlers.get(channel);
        if (handler == null) {
            answer.notImplemented();
        } else {
            handler.onMethodCall(call, answer);
        }
        return answer;
    }
}
