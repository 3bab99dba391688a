package com.selnetec.cosmos_box;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.ClipData;
import android.content.ContentProvider;
import android.content.ContentValues;
import android.content.Intent;
import android.content.pm.ShortcutInfo;
import android.content.pm.ShortcutManager;
import android.database.Cursor;
import android.database.MatrixCursor;
import android.net.Uri;
import android.os.Build;
import android.os.Looper;

import io.flutter.plugin.common.BinaryMessenger;
import io.flutter.plugin.common.DartAnswer;
import io.flutter.plugin.common.MethodCall;

import java.io.ByteArrayInputStream;
import java.io.File;
import java.io.IOException;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.util.ReflectionHelpers;

@RunWith(RobolectricTestRunner.class)
public class MainActivityTest {
    /**
     * The action a created shortcut's intent carries, and the one the app reads as a tool launch.
     */
    private static final String OPEN_TOOL = "com.selnetec.cosmos_box.OPEN_TOOL";

    /**
     * Source files live here, outside the app's own directories, and are deleted after each test.
     */
    @Rule
    public TemporaryFolder folder = new TemporaryFolder();

    /**
     * These three are set by launch, so every test must call launch before anything else.
     */
    private ActivityController<MainActivity> controller;
    private MainActivity activity;
    private BinaryMessenger dart;

    /**
     * setup runs onCreate, where the stub engine is made and handed to configureFlutterEngine, so
     * the messenger exists once this returns.
     */
    private void launch(Intent intent) {
        controller = Robolectric.buildActivity(MainActivity.class, intent).setup();
        activity = controller.get();
        dart = activity.getFlutterEngine().getDartExecutor().getBinaryMessenger();
    }

    private DartAnswer call(String method, Map<String, Object> arguments) {
        // If no handler is registered under this channel name, the stub answers notImplemented.
        return dart.callFromDart(activity.PLUGIN_IMPORT_CHANNEL, new MethodCall(method, arguments));
    }

    /**
     * The name's ending is what the app uses to pick both the Dart method and the cache name.
     */
    private Uri file(String name, String content) throws IOException {
        File file = folder.newFile(name);
        Files.write(file.toPath(), content.getBytes());
        return Uri.fromFile(file);
    }

    /** Asserts that the app sent Dart exactly this call, a path in the cache holding the given bytes. */
    private void assertSentOnly(String method, String cacheName, String content) throws Exception {
        // the copy runs off the main thread and posts its path back to it
        long deadline = System.currentTimeMillis() + 10_000;
        // Idling first delivers anything already posted before the polling starts.
        shadowOf(Looper.getMainLooper()).idle();
        // On a timeout the loop just stops, and the size check below then fails with 0.
        while (dart.sentToDart.isEmpty() && System.currentTimeMillis() < deadline) {
            Thread.sleep(10);
            shadowOf(Looper.getMainLooper()).idle();
        }
        // Exactly one, so a second or duplicate send fails the test.
        assertEquals(1, dart.sentToDart.size());
        // Removing the call empties the list, so a later assertSentOnly in the same test starts
        // clean.
        MethodCall sent = dart.sentToDart.remove(0);
        assertEquals(method, sent.method);
        File copy = new File(activity.getCacheDir(), cacheName);
        assertEquals(copy.getAbsolutePath(), sent.arguments);
        assertArrayEquals(content.getBytes(), Files.readAllBytes(copy.toPath()));
    }

    @Test
    public void openedFileWaitsForFlutterReadyThenNewIntentsGoAtOnce() throws Exception {
        launch(new Intent(Intent.ACTION_VIEW, file("tool.cbplugin", "plugin bytes")));
        // Before flutterReady the opened file is held, and nothing reaches Dart.
        assertTrue(dart.sentToDart.isEmpty());

        DartAnswer answer = call("flutterReady", null);
        assertEquals("success", answer.outcome);
        assertNull(answer.value);
        // A .cbplugin ending gives onPluginReceived and the cache name incoming_plugin.cbplugin.
        assertSentOnly("onPluginReceived", "incoming_plugin.cbplugin", "plugin bytes");

        // Once Dart is ready, a new intent is handled at once. The ending keeps its case, so
        // Report.PDF becomes incoming_file.PDF.
        controller.newIntent(new Intent(Intent.ACTION_VIEW, file("Report.PDF", "pdf")));
        assertSentOnly("onFileReceived", "incoming_file.PDF", "pdf");
    }

    /**
     * A provider whose query always gives one row with the name saved.encbak. The row holds a
     * single value, so the projection the app asks for must have exactly one column.
     */
    public static class FilesProvider extends ContentProvider {
        @Override
        public boolean onCreate() {
            return true;
        }

        @Override
        public Cursor query(Uri uri, String[] projection, String selection, String[] args, String sortOrder) {
            MatrixCursor cursor = new MatrixCursor(projection);
            cursor.addRow(new Object[]{"saved.encbak"});
            return cursor;
        }

        /**
         * The remaining operations do nothing, because the test only needs query.
         */
        @Override
        public String getType(Uri uri) {
            return null;
        }

        @Override
        public Uri insert(Uri uri, ContentValues values) {
            return null;
        }

        @Override
        public int delete(Uri uri, String selection, String[] args) {
            return 0;
        }

        @Override
        public int update(Uri uri, ContentValues values, String selection, String[] args) {
            return 0;
        }
    }

    @Test
    public void contentUriTakesItsNameFromTheProvider() throws Exception {
        // The last path segment, 42, has no ending, so the name can only come from the provider.
        Uri uri = Uri.parse("content://test.files/documents/42");
        Robolectric.setupContentProvider(FilesProvider.class, "test.files");
        // A one-slot array lets the anonymous stream record the thread that reads it.
        Thread[] reader = new Thread[1];
        shadowOf(RuntimeEnvironment.getApplication().getContentResolver())
                .registerInputStream(uri, new ByteArrayInputStream("encrypted".getBytes()) {
                    @Override
                    public synchronized int read(byte[] bytes, int offset, int length) {
                        reader[0] = Thread.currentThread();
                        return super.read(bytes, offset, length);
                    }
                });
        launch(new Intent(Intent.ACTION_VIEW, uri));
        call("flutterReady", null);
        // The name from the provider, saved.encbak, picks onBackupReceived and the cache name
        // incoming_backup.encbak.
        assertSentOnly("onBackupReceived", "incoming_backup.encbak", "encrypted");
        // The copy must have read the stream on a thread other than the main one.
        assertNotEquals("copied on the main thread", Looper.getMainLooper().getThread(), reader[0]);
    }

    @Test
    public void unsupportedEndingsAppPrivateFilesAndMissingDataAreNotSent() throws IOException {
        launch(new Intent(Intent.ACTION_MAIN));
        call("flutterReady", null);

        // Three intents that must all be dropped: an unknown ending, a .cbplugin inside the app's
        // own files directory, and a VIEW with no data.
        controller.newIntent(new Intent(Intent.ACTION_VIEW, file("notes.xyz", "x")));
        File secret = new File(activity.getFilesDir(), "secret.cbplugin");
        Files.write(secret.toPath(), "private".getBytes());
        controller.newIntent(new Intent(Intent.ACTION_VIEW, Uri.fromFile(secret)));
        controller.newIntent(new Intent(Intent.ACTION_VIEW));

        assertTrue(dart.sentToDart.isEmpty());
        assertFalse(new File(activity.getCacheDir(), "incoming_plugin.cbplugin").exists());
    }

    @Test
    public void sharedFileComesThroughTheStreamOrClipData() throws Exception {
        // A shared .zip goes out as a backup and is stored under the .cbak ending.
        launch(new Intent(Intent.ACTION_SEND).putExtra(Intent.EXTRA_STREAM, file("old.zip", "zip")));
        call("flutterReady", null);
        assertSentOnly("onBackupReceived", "incoming_backup.cbak", "zip");

        Intent shared = new Intent(Intent.ACTION_SEND);
        // When EXTRA_STREAM is absent, the URI is taken from the ClipData instead.
        shared.setClipData(ClipData.newRawUri("", file("photo.png", "png")));
        controller.newIntent(shared);
        assertSentOnly("onFileReceived", "incoming_file.png", "png");
    }

    @Test
    public void severalSharedFilesSendTheFirst() throws Exception {
        // Both files are valid, but assertSentOnly's size check proves that only the first,
        // a.cbak, is sent.
        ArrayList<Uri> uris = new ArrayList<>(Arrays.asList(file("a.cbak", "first"), file("b.cbplugin", "second")));
        launch(new Intent(Intent.ACTION_SEND_MULTIPLE).putParcelableArrayListExtra(Intent.EXTRA_STREAM, uris));
        call("flutterReady", null);
        assertSentOnly("onBackupReceived", "incoming_backup.cbak", "first");
    }

    @Test
    public void createShortcutPinsTheToolAndAnswersTrue() {
        launch(new Intent(Intent.ACTION_MAIN));
        Map<String, Object> arguments = new HashMap<>();
        arguments.put("toolId", "calc");
        arguments.put("toolName", "Calculator");
        DartAnswer answer = call("createShortcut", arguments);
        assertEquals("success", answer.outcome);
        assertEquals(true, answer.value);

        List<ShortcutInfo> pinned = activity.getSystemService(ShortcutManager.class).getPinnedShortcuts();
        assertEquals(1, pinned.size());
        ShortcutInfo shortcut = pinned.get(0);
        assertEquals("shortcut_tool_calc", shortcut.getId());
        assertEquals("Calculator", shortcut.getShortLabel().toString());
        assertEquals(OPEN_TOOL, shortcut.getIntent().getAction());
        assertEquals("calc", shortcut.getIntent().getStringExtra("tool_id"));
        assertEquals("tool", shortcut.getIntent().getStringExtra("tool_type"));
    }

    @Test
    public void createShortcutNeedsANameAndBroadcastsBelowO() {
        launch(new Intent(Intent.ACTION_MAIN));
        Map<String, Object> arguments = new HashMap<>();
        arguments.put("toolId", "calc");
        // Without toolName the call fails with the code INVALID_ARGS.
        DartAnswer answer = call("createShortcut", arguments);
        assertEquals("error", answer.outcome);
        assertEquals("INVALID_ARGS", answer.value);

        arguments.put("toolName", "Calculator");
        arguments.put("type", "game");
        int sdk = Build.VERSION.SDK_INT;
        // N_MR1 is below O, so the app sends the INSTALL_SHORTCUT broadcast instead of pinning.
        // The finally block restores the real level for later tests.
        ReflectionHelpers.setStaticField(Build.VERSION.class, "SDK_INT", Build.VERSION_CODES.N_MR1);
        try {
            assertEquals(true, call("createShortcut", arguments).value);
        } finally {
            ReflectionHelpers.setStaticField(Build.VERSION.class, "SDK_INT", sdk);
        }
        assertTrue(activity.getSystemService(ShortcutManager.class).getPinnedShortcuts().isEmpty());
        List<Intent> broadcasts = shadowOf(activity.getApplication()).getBroadcastIntents();
        assertEquals(1, broadcasts.size());
        Intent install = broadcasts.get(0);
        assertEquals("com.android.launcher.action.INSTALL_SHORTCUT", install.getAction());
        assertEquals("Calculator", install.getStringExtra(Intent.EXTRA_SHORTCUT_NAME));
        // The given type, game, travels inside the tool intent carried by the broadcast.
        Intent tool = install.getParcelableExtra(Intent.EXTRA_SHORTCUT_INTENT);
        assertEquals(OPEN_TOOL, tool.getAction());
        assertEquals("game", tool.getStringExtra("tool_type"));
    }

    @Test
    public void shortcutLaunchSendsTheToolOnceFlutterIsReady() {
        launch(new Intent(OPEN_TOOL).putExtra("tool_id", "calc").putExtra("tool_type", "game"));
        // A shortcut launch is also held until flutterReady.
        assertTrue(dart.sentToDart.isEmpty());
        call("flutterReady", null);
        controller.newIntent(new Intent(OPEN_TOOL).putExtra("tool_id", "notes"));

        // The check runs without waiting, since no file copy is involved. The extras are sent as
        // toolId and toolType, and the second launch has no type, so it falls back to "tool".
        assertEquals(2, dart.sentToDart.size());
        assertEquals("onShortcutLaunch", dart.sentToDart.get(0).method);
        assertEquals(Map.of("toolId", "calc", "toolType", "game"), dart.sentToDart.get(0).arguments);
        assertEquals(Map.of("toolId", "notes", "toolType", "tool"), dart.sentToDart.get(1).arguments);
    }

    @Test
    public void unknownCallIsNotImplemented() {
        launch(new Intent(Intent.ACTION_MAIN));
        // Any method name the handler does not know is answered notImplemented.
        assertEquals("notImplemented", call("openSettings", null).outcome);
    }
}
