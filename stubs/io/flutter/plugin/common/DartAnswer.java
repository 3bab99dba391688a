// Part of the Flutter stand-in: what the app answered a call that the host made as Dart.
package io.flutter.plugin.common;

public class DartAnswer implements MethodChannel.Result {
    /** "success", "error" or "notImplemented"; null while unanswered. */
    public String outcome;
    /** The success value, or the error's code. */
    public Object value;
    public String errorMessage;

    @Override
    public void success(Object result) {
        outcome = "success";
        value = result;
    }

    @Override
    public void error(String errorCode, String errorMessage, Object errorDetails) {
        outcome = "error";
        value = errorCode;
        this.errorMessage = errorMessage;
    }

    @Override
    public void notImplemented() {
        outcome = "notImplemented";
    }

    @Override
    public String toString() {
        return outcome + (value != null ? " " + value : "") + (errorMessage != null ? " (" + errorMessage + ")" : "");
    }
}
