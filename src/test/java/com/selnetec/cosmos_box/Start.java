/*
 * A command-line launcher, not an assertion suite. run turns -Dstart into an intent and launches
 * MainActivity. It drains the file-copy executor and the main looper, then plays flutterReady and
 * an optional createShortcut through the stub messenger. printSent and callFromDart share the
 * printed counter, so each call the app sent to Dart is printed once, in order. Finally every
 * pinned shortcut is listed.
 */
package com.selnetec.cosmos_box;

import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.content.pm.ShortcutInfo;
import android.content.pm.ShortcutManager;
import android.net.Uri;
import android.os.Looper;

import io.flutter.plugin.common.BinaryMessenger;
import io.flutter.plugin.common.MethodCall;

import java.io.File;
import java.math.BigInteger;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.security.MessageDigest;
import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ExecutorService;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.util.ReflectionHelpers;

/**
 * The start, not a test (the pom keeps it out of the default run): Android, played by Robolectric,
 * launches MainActivity with the intent that -Dstart names, then the host plays Dart through the
 * Flutter stand-in: flutterReady, and createShortcut when -DcreateShortcut gives its arguments.
 */
@RunWith(RobolectricTestRunner.class)
public class Start {
    /**
     * Set in run before either helper is used.
     */
    private BinaryMessenger messenger;
    /**
     * The number of sentToDart entries already printed. printSent advances it.
     */
    private int printed;

    @Test
    public void run() throws Exception {
        // The first word picks the intent and the rest are file paths. For example, "view
        // a.cbplugin" gives a VIEW of that file. An unset or blank property gives [""] or "main",
        // so the default MAIN is used.
        String[] words = System.getProperty("start", "main").trim().split("\\s+");
        List<Uri> uris = new ArrayList<>();
        for (int i = 1; i < words.length; i++) {
            // Relative paths are resolved against the working directory.
            uris.add(Uri.fromFile(new File(words[i]).getAbsoluteFile()));
        }
        Intent intent;
        switch (words[0]) {
            case "view":
                // view and send need at least one path, or uris.get(0) throws. tool likewise needs
                // an id word.
                intent = new Intent(Intent.ACTION_VIEW, uris.get(0));
                break;
            case "send":
                intent = new Intent(Intent.ACTION_SEND).putExtra(Intent.EXTRA_STREAM, uris.get(0));
                break;
            case "send-multiple":
                intent = new Intent(Intent.ACTION_SEND_MULTIPLE).putParcelableArrayListExtra(Intent.EXTRA_STREAM, new ArrayList<>(uris));
                break;
            case "tool":
                intent = new Intent("com.selnetec.cosmos_box.OPEN_TOOL").putExtra("tool_id", words[1]);
                // The optional third word becomes the tool type.
                if (words.length > 2) intent.putExtra("tool_type", words[2]);
                break;
            default:
                intent = new Intent(Intent.ACTION_MAIN);
        }
        System.out.println("launch: " + intent);
        MainActivity activity = Robolectric.buildActivity(MainActivity.class, intent).setup().get();
        messenger = activity.getFlutterEngine().getDartExecutor().getBinaryMessenger();
        // the app copies a file off the main thread: wait for it, then run what it posts back
        ReflectionHelpers.<ExecutorService>getStaticField(MainActivity.class, "FILE_COPY_EXECUTOR").submit(() -> { }).get();
        shadowOf(Looper.getMainLooper()).idle();
        printSent();

        callFromDart(activity, new MethodCall("flutterReady", null));
        String shortcut = System.getProperty("createShortcut");
        if (shortcut != null) {
            Map<String, Object> arguments = new LinkedHashMap<>();
            // For example, "toolId=calc,toolName=Calculator" gives {toolId=calc,
            // toolName=Calculator}. Splitting with a limit of 2 keeps any further '=' in the
            // value, and a pair with no '=' maps to null. Keys are trimmed, values are not.
            // LinkedHashMap keeps the given order in the printed call.
            for (String pair : shortcut.split(",")) {
                String[] keyValue = pair.split("=", 2);
                arguments.put(keyValue[0].trim(), keyValue.length > 1 ? keyValue[1] : null);
            }
            callFromDart(activity, new MethodCall("createShortcut", arguments));
        }
        for (ShortcutInfo info : activity.getSystemService(ShortcutManager.class).getPinnedShortcuts()) {
            System.out.println("pinned shortcut: id=" + info.getId() + ", label=" + info.getShortLabel()
                    + ", action=" + info.getIntent().getAction() + ", extras=" + info.getIntent().getExtras());
        }
    }

    /**
     * Prints the handler's answer, then whatever the handler sent to Dart.
     */
    private void callFromDart(MainActivity activity, MethodCall call) throws Exception {
        System.out.println("Dart calls " + call + ": answered " + messenger.callFromDart(activity.PLUGIN_IMPORT_CHANNEL, call));
        printSent();
    }

    private void printSent() throws Exception {
        for (; printed < messenger.sentToDart.size(); printed++) {
            MethodCall sent = messenger.sentToDart.get(printed);
            System.out.println("app sends Dart " + sent);
            // Only a String argument naming an existing file, such as a cache copy, gets a digest.
            if (sent.arguments instanceof String && new File((String) sent.arguments).isFile()) {
                byte[] digest = MessageDigest.getInstance("SHA-256").digest(Files.readAllBytes(Paths.get((String) sent.arguments)));
                // BigInteger's signum of 1 keeps the digest positive, and %064x pads it to the
                // full 64 hex digits.
                System.out.printf("  its SHA-256: %064x%n", new BigInteger(1, digest));
            }
        }
    }
}
