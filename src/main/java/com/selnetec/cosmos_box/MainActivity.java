/*
 * Connects Android intents to the Flutter UI over one MethodChannel. VIEW, SEND and SEND_MULTIPLE
 * intents give a URI whose file name is resolved and filtered by extension; the stream is then
 * copied into the cache directory on a single background thread, and the copied path is parked in
 * a pending field that sendPendingPaths hands to Flutter. Shortcut launches park their tool_id and
 * tool_type extras for sendPendingTool in the same way. Neither sender delivers anything until
 * Flutter has called flutterReady and the channel exists, and each pending value is cleared once
 * sent. Flutter can also ask for a home-screen shortcut, which is pinned on Android 8.0+ and
 * broadcast to the launcher on older versions.
 */
package com.selnetec.cosmos_box;

import android.content.ClipData;
import android.content.Intent;
import android.database.Cursor;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.provider.OpenableColumns;
import android.util.Log;

import androidx.annotation.NonNull;

import io.flutter.embedding.android.FlutterActivity;
import io.flutter.embedding.engine.FlutterEngine;
import io.flutter.plugin.common.MethodCall;
import io.flutter.plugin.common.MethodChannel;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

import kotlin.TuplesKt;
import kotlin.collections.CollectionsKt;
import kotlin.collections.MapsKt;
import kotlin.io.ByteStreamsKt;
import kotlin.io.CloseableKt;
import kotlin.io.ConstantsKt;
import kotlin.text.StringsKt;

/**
 * MainActivity with MethodChannel support for plugin import
 */
public final class MainActivity extends FlutterActivity {

    /**
     * Both directions of traffic use this name, so it has to equal the channel name registered on
     * the Flutter side.
     */
    public final String PLUGIN_IMPORT_CHANNEL = "com.selnetec.cosmos_box/plugin_import";
    /**
     * Set after a backup file has been copied, and cleared by sendPendingPaths once it has been
     * delivered.
     */
    public String pendingBackupPath = null;
    /**
     * Null until configureFlutterEngine runs; both senders hold their values while it is null.
     */
    public MethodChannel methodChannel = null;
    // 在后台线程依次复制接收到的文件，避免阻塞 UI 线程
    private static final ExecutorService FILE_COPY_EXECUTOR = Executors.newSingleThreadExecutor();

    /**
     * Dispatches on the method name and answers each call through result exactly once; names other
     * than flutterReady and createShortcut get notImplemented.
     */
    public static final void handleMethodCall(MainActivity mainActivity, MethodCall call, MethodChannel.Result result) {
        Log.d("SelneTec", "MethodCall from Flutter: " + call.method);

        // 检查 Flutter 是否准备好
        if ("flutterReady".equals(call.method)) {
            // The flag has to be set before the two flushes below, because both return early while
            // it is false.
            mainActivity.isFlutterReady = true;
            Log.d("SelneTec", "Flutter is ready, checking pending paths...");
            // Delivers anything parked before Flutter was listening, such as a file received with
            // the launch intent in onCreate.
            mainActivity.sendPendingPaths();
            // 发送可能存在的待处理快捷方式
            mainActivity.sendPendingTool();
            result.success(null);
            return;
        }
        // 添加快捷方式
        if ("createShortcut".equals(call.method)) {
            // call.argument gives null for a missing key, so every value read here can be null.
            String toolId = call.argument("toolId");
            String toolName = call.argument("toolName");
            String toolIcon = call.argument("toolIcon");
            String type = call.argument("type");
            // A missing type defaults to tool, the same default that handleShortcutIntent applies
            // on launch.
            if (type == null) type = "tool";

            // Only toolId and toolName are required; the icon and the type have fallbacks.
            if (toolId == null || toolName == null) {
                result.error("INVALID_ARGS", "toolId and toolName are required", null);
                return;
            }

            try {
                // A missing icon falls back to a fixed glyph.
                mainActivity.createShortcut(toolId, toolName, toolIcon != null ? toolIcon : "🔧", type);
                // true only means that no exception was thrown; requestPinnedShortcut returns
                // quietly when pinning is unsupported, and the user may still decline the system
                // prompt.
                result.success(true);
            } catch (Exception e) {
                Log.e("SelneTec", "Error creating shortcut", e);
                result.error("SHORTCUT_ERROR", e.getMessage(), null);
            }
            return;
        }

        result.notImplemented();
    }


    /**
     * Set only by the flutterReady call and never cleared in this class.
     */
    public boolean isFlutterReady = false;  // 标记 Flutter 是否准备好
    // 缓存待发送的文件路径
    public String pendingPluginPath = null;
    /**
     * Holds the copied path of an ordinary document, image or media file until it is sent as
     * onFileReceived.
     */
    public String pendingFilePath = null;  // 用于自动打开的文件

    // 待处理的快捷方式工具 ID
    public String pendingToolId = null;
    /**
     * Set together with pendingToolId; sendPendingTool sends only when both are non-null.
     */
    public String pendingToolType = null;


    /**
     * Creates the channel when the engine is attached; before this methodChannel is null, so
     * parked values wait.
     */
    @Override
    public void configureFlutterEngine(@NonNull FlutterEngine flutterEngine) {
        super.configureFlutterEngine(flutterEngine);

        // 创建 MethodChannel
        methodChannel = new MethodChannel(flutterEngine.getDartExecutor().getBinaryMessenger(), PLUGIN_IMPORT_CHANNEL);
        Log.d("SelneTec", "MethodChannel configured");

        // 在 activity = MainActivity.this 时定义处理函数
        methodChannel.setMethodCallHandler((call, result) -> handleMethodCall(MainActivity.this, call, result));
    }


    // 创建旧版快捷方式使用的图标位图
    public final Bitmap createLegacyIconBitmap(String iconText) {
        // The bitmap is 96 px square, and the corner radius is 96 / 4 = 24 px (integer division).
        int size = 96; // 旧版 API 使用 96px 大小
        Bitmap bitmap = Bitmap.createBitmap(size, size, Bitmap.Config.ARGB_8888);
        Canvas canvas = new Canvas(bitmap);

        // 绘制背景
        Paint bgPaint = new Paint();
        bgPaint.setColor(0xFFF5F5F5);
        bgPaint.setStyle(Paint.Style.FILL);
        bgPaint.setAntiAlias(true);
        canvas.drawRoundRect(0, 0, size, size, size / 4, size / 4, bgPaint);

        // 绘制图标
        Paint textPaint = new Paint();
        // The text size is half the bitmap edge, so the glyph fills about the middle half of the
        // icon.
        textPaint.setTextSize(48);
        textPaint.setTextAlign(Paint.Align.CENTER);
        textPaint.setColor(0xFF333333);
        textPaint.setAntiAlias(true);
        float x = size / 2f;
        // ascent is negative and descent positive, so subtracting their mean shifts the baseline
        // down by half the glyph height, which centres the glyph on the midpoint.
        float y = size / 2f - (textPaint.descent() + textPaint.ascent()) / 2f;
        canvas.drawText(iconText, x, y, textPaint);

        return bitmap;
    }

    // 创建适配图标 (Adaptive Icon)
    public final android.graphics.drawable.Icon createAdaptiveIcon(String iconText) {
        // The bitmap is 108 px square with a corner radius of 27 px; launchers mask adaptive
        // bitmaps and can crop the outer edges, which is why the glyph stays centred.
        int size = 108; // Android O 及以上使用 108px
        Bitmap bitmap = Bitmap.createBitmap(size, size, Bitmap.Config.ARGB_8888);
        Canvas canvas = new Canvas(bitmap);

        // 绘制背景
        Paint bgPaint = new Paint();
        bgPaint.setColor(0xFFF5F5F5);
        bgPaint.setStyle(Paint.Style.FILL);
        bgPaint.setAntiAlias(true);
        canvas.drawRoundRect(0, 0, size, size, size / 4, size / 4, bgPaint);

        // 绘制图标
        Paint textPaint = new Paint();
        // 54 is half of 108, the same ratio as 48 on the 96 px legacy icon.
        textPaint.setTextSize(54);
        textPaint.setTextAlign(Paint.Align.CENTER);
        textPaint.setColor(0xFF333333);
        textPaint.setAntiAlias(true);
        float x = size / 2f;
        float y = size / 2f - (textPaint.descent() + textPaint.ascent()) / 2f;
        canvas.drawText(iconText, x, y, textPaint);

        return android.graphics.drawable.Icon.createWithAdaptiveBitmap(bitmap);
    }

    /**
     * 创建桌面快捷方式 (支持 Android 8.0+)
     */
    public final void createShortcut(String toolId, String toolName, String toolIcon, @NonNull String type) {
        Log.d("SelneTec", "Creating shortcut: toolId=" + toolId + ", toolName=" + toolName + ", type=" + type);

        // Pinned shortcuts through ShortcutManager exist from API 26 on; older versions use the
        // launcher broadcast.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            requestPinnedShortcut(toolId, toolName, toolIcon, type);
        } else {
            installLegacyShortcut(toolId, toolName, toolIcon, type);
        }
    }

    public final void requestPinnedShortcut(String toolId, String toolName, String toolIcon, @NonNull String type) {
        android.content.pm.ShortcutManager shortcutManager =
                getSystemService(android.content.pm.ShortcutManager.class);

        // getSystemService can return null, and then no shortcut is requested.
        if (shortcutManager == null) {
            Log.e("SelneTec", "ShortcutManager is null");
            return;
        }

        // Launchers that cannot pin make this return quietly, and the caller still reports
        // success.
        if (!shortcutManager.isRequestPinShortcutSupported()) {
            Log.w("SelneTec", "Pin shortcut not supported");
            return;
        }

        Intent intent = new Intent(this, MainActivity.class);
        // This action is what handleShortcutIntent looks for when the shortcut is tapped.
        intent.setAction("com.selnetec.cosmos_box.OPEN_TOOL");
        intent.putExtra("tool_id", toolId);
        intent.putExtra("tool_type", type);
        // SINGLE_TOP with CLEAR_TOP lets a running instance on top receive the launch in
        // onNewIntent rather than starting a second activity.
        intent.setFlags(Intent.FLAG_ACTIVITY_SINGLE_TOP | Intent.FLAG_ACTIVITY_CLEAR_TOP);

        // Example: type tool and toolId abc give the id shortcut_tool_abc, so a later request for
        // the same pair reuses the same id.
        android.content.pm.ShortcutInfo shortcutInfo =
                // 使用 type 和 toolId 组合确保唯一性
                new android.content.pm.ShortcutInfo.Builder(this, "shortcut_" + type + "_" + toolId)
                        .setShortLabel(toolName)
                        .setLongLabel(toolName)
                        .setIcon(createAdaptiveIcon(toolIcon))
                        .setIntent(intent)
                        .build();

        // With a null callback nothing reports whether the user accepted; the call only shows the
        // system prompt.
        shortcutManager.requestPinShortcut(shortcutInfo, null);
        Log.d("SelneTec", "Shortcut request sent for " + toolName + " (type=" + type + ")");
    }


    @SuppressWarnings("deprecation")
    public final void installLegacyShortcut(String toolId, String toolName, String toolIcon, @NonNull String type) {
        Intent intent = new Intent(this, MainActivity.class);
        intent.setAction("com.selnetec.cosmos_box.OPEN_TOOL");
        intent.putExtra("tool_id", toolId);
        intent.putExtra("tool_type", type);
        intent.setFlags(Intent.FLAG_ACTIVITY_SINGLE_TOP | Intent.FLAG_ACTIVITY_CLEAR_TOP);

        Bitmap icon = createLegacyIconBitmap(toolIcon);

        Intent installIntent = new Intent("com.android.launcher.action.INSTALL_SHORTCUT");
        installIntent.putExtra(Intent.EXTRA_SHORTCUT_NAME, toolName);
        installIntent.putExtra(Intent.EXTRA_SHORTCUT_INTENT, intent);
        installIntent.putExtra(Intent.EXTRA_SHORTCUT_ICON, icon);
        installIntent.putExtra("duplicate", false);

        // The broadcast returns no result, so neither failure nor success reaches the caller.
        sendBroadcast(installIntent);
        Log.d("SelneTec", "Legacy shortcut broadcast sent for " + toolName + " (type=" + type + ")");
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        Log.d("SelneTec", "onCreate intent: " + (getIntent() != null ? getIntent().getData() : null) + ", action=" + (getIntent() != null ? getIntent().getAction() : null));
        // Both handlers look at every intent and ignore actions they don't handle; at this point
        // Flutter is not ready yet, so their results are only parked.
        handleIntent(getIntent());
        // 处理快捷方式启动
        handleShortcutIntent(getIntent());
    }

    @Override
    public void onNewIntent(@NonNull Intent intent) {
        super.onNewIntent(intent);
        Log.d("SelneTec", "onNewIntent: " + intent.getData() + ", action=" + intent.getAction());
        // The same dispatch as in onCreate, for intents delivered to an already running instance.
        handleIntent(intent);
        // 处理快捷方式启动
        handleShortcutIntent(intent);
        // File copies finish later and flush for themselves, so this only delivers values that
        // were parked earlier, such as a shortcut tool.
        sendPendingPaths();
    }

    @Override
    public void onResume() {
        super.onResume();
        Log.d("SelneTec", "onResume, pendingPluginPath=" + pendingPluginPath + ", pendingBackupPath=" + pendingBackupPath + ", isFlutterReady=" + isFlutterReady);
        // Retries delivery of anything still parked each time the activity comes back to the
        // foreground.
        sendPendingPaths();
    }

    /**
     * Tries the provider's DISPLAY_NAME for content URIs, and otherwise falls back to the last
     * path segment that contains a dot; returns null if neither works.
     */
    public final String getFileName(@NonNull Uri uri) {
        Log.d("SelneTec", "getFileName: scheme=" + uri.getScheme() + ", path=" + uri.getPath());

        String result = null;
        if (Objects.equals(uri.getScheme(), "content")) {
            // 处理 content:// URI
            Cursor cursor = getContentResolver().query(uri, new String[]{OpenableColumns.DISPLAY_NAME}, null, null, null);
            // query can return null, in which case the path fallback below is used.
            if (cursor != null) {
                Throwable failure = null;
                try {
                    if (cursor.moveToFirst()) {
                        // A null display name is returned as it is, and the path fallback is not
                        // tried.
                        result = cursor.getString(0);
                        Log.d("SelneTec", "Got file name from content URI: " + result);
                        // Returning inside try still closes the cursor through the finally block.
                        return result;
                    } else {
                        Log.d("SelneTec", "Cursor is empty, trying to extract from URI");
                    }
                } catch (Throwable e) {
                    // Recording the failure lets closeFinally attach any error from close as
                    // suppressed to the original exception instead of replacing it.
                    failure = e;
                    throw e;
                } finally {
                    CloseableKt.closeFinally(cursor, failure);
                }
            }
        }

        // 如果是 file:// URI 或者无法获取，尝试从路径中提取文件名
        String path = uri.getPath();
        if (path != null) {
            // A leading slash yields an empty first segment, and limit 0 means the path is split
            // at every slash.
            List<String> segments = StringsKt.split(path, new char[]{'/'}, false, 0);
            // Scans from the end, so the segment closest to the end with a dot wins: /a/b.c/d
            // gives b.c, and /docs/report.pdf gives report.pdf.
            for (int i = segments.size() - 1; i >= 0; i--) {
                String segment = segments.get(i);
                if (segment.length() > 0 && StringsKt.contains(segment, ".", false)) {
                    result = segment;
                    Log.d("SelneTec", "Extracted file name from path segment: " + result);
                    break;
                }
            }
        }

        if (result == null) {
            Log.d("SelneTec", "Failed to get file name from URI");
        }

        return result;
    }

    /**
     * A null intent leads to a null action and is only logged as unsupported; exactly one of the
     * three handlers runs per intent.
     */
    public final void handleIntent(Intent intent) {
        String action = intent != null ? intent.getAction() : null;
        Log.d("SelneTec", "handleIntent: action=" + action);

        if (Objects.equals(action, Intent.ACTION_VIEW)) {
            handleViewAction(intent);
            return;
        }
        if (Objects.equals(action, Intent.ACTION_SEND)) {
            handleSendAction(intent);
            return;
        }
        if (Objects.equals(action, Intent.ACTION_SEND_MULTIPLE)) {
            handleSendMultipleAction(intent);
            return;
        }
        Log.d("SelneTec", "Unsupported action: " + action);
    }

    /**
     * Unlike processUri, this gives up when getFileName returns null and does not try the
     * slash-based fallback.
     */
    public final void handleViewAction(Intent intent) {
        Uri uri = intent != null ? intent.getData() : null;
        if (uri == null) {
            Log.d("SelneTec", "Intent data is null");
            return;
        }

        String fileName = getFileName(uri);
        Log.d("SelneTec", "URI=" + uri + ", fileName=" + fileName);

        if (fileName == null) {
            Log.d("SelneTec", "File name is null, skipping");
            return;
        }

        // 统一处理所有文件：复制并传递路径
        processReceivedFile(fileName, uri);
    }

    public final void handleSendAction(Intent intent) {
        Log.d("SelneTec", "handleSendAction called");

        // SEND 单个文件
        Uri uri = intent != null ? intent.getParcelableExtra(Intent.EXTRA_STREAM) : null;
        // With no EXTRA_STREAM, only the first ClipData item is tried.
        if (uri == null) {
            Log.d("SelneTec", "No URI in SEND action, trying clipData...");
            ClipData clipData = intent != null ? intent.getClipData() : null;
            if (clipData != null && clipData.getItemCount() > 0) {
                uri = clipData.getItemAt(0).getUri();
                Log.d("SelneTec", "Got URI from clipData: " + uri);
                if (uri != null) {
                    processUri(uri);
                }
            }
            // Returns whether or not the ClipData yielded a URI.
            return;
        }

        Log.d("SelneTec", "SEND action: URI=" + uri + ", scheme=" + uri.getScheme());
        processUri(uri);
    }

    public final void handleSendMultipleAction(Intent intent) {
        Log.d("SelneTec", "handleSendMultipleAction called");

        // SEND_MULTIPLE 处理第一个文件
        ArrayList<Uri> uris = intent != null ? intent.getParcelableArrayListExtra(Intent.EXTRA_STREAM) : null;
        // Only the first URI is processed; any others in the list are ignored.
        if (uris == null || uris.isEmpty()) {
            Log.d("SelneTec", "No URIs in SEND_MULTIPLE action");
            return;
        }

        Log.d("SelneTec", "SEND_MULTIPLE action: count=" + uris.size());
        // 处理第一个文件
        Uri uri = CollectionsKt.first(uris);
        // Throws NullPointerException if the first list entry is null.
        Objects.requireNonNull(uri);
        processUri(uri);
    }

    /**
     * 处理快捷方式启动意图，提取 toolId 和 toolType，并发送给 Flutter
     */
    public final void handleShortcutIntent(Intent intent) {
        // Reads the extras from any intent; only an OPEN_TOOL action that carries a tool_id gets
        // parked.
        String action = intent != null ? intent.getAction() : null;
        String toolId = intent != null ? intent.getStringExtra("tool_id") : null;
        String toolType = intent != null ? intent.getStringExtra("tool_type") : null;

        if (toolType == null) toolType = "tool";  // 默认为 tool 类型

        Log.d("SelneTec", "handleShortcutIntent: action=" + action + ", toolId=" + toolId + ", toolType=" + toolType);

        // A second launch before Flutter is ready overwrites the first, so only the latest tool is
        // kept.
        if ("com.selnetec.cosmos_box.OPEN_TOOL".equals(action) && toolId != null) {
            // 缓存，等待 Flutter 准备好
            pendingToolId = toolId;
            pendingToolType = toolType;
            Log.d("SelneTec", "Cached toolId=" + toolId + ", toolType=" + toolType + " for shortcut launch");
            // 如果 Flutter 已准备好，立即发送
            sendPendingTool();
        }
    }


    /**
     * 发送待处理的工具到 Flutter
     */
    public final void sendPendingTool() {
        // Leaves the pending values in place so that the flutterReady call can send them later.
        if (!isFlutterReady || methodChannel == null) {
            Log.d("SelneTec", "sendPendingTool: Flutter not ready, will send later");
            return;
        }

        if (pendingToolId != null && pendingToolType != null) {
            // 使用 Map 传递 toolId 和 toolType
            Map<String, String> arguments = MapsKt.mapOf(TuplesKt.to("toolId", pendingToolId), TuplesKt.to("toolType", pendingToolType));

            Log.d("SelneTec", "Sending pending tool: " + arguments);
            // No reply callback is attached; the fields are cleared straight after, so each launch
            // is sent at most once.
            methodChannel.invokeMethod("onShortcutLaunch", arguments);

            pendingToolId = null;
            pendingToolType = null;
        }
    }

    /**
     * 处理单个 URI（通用方法）
     */
    public final void processUri(@NonNull Uri uri) {
        // Same flow as handleViewAction, plus a fallback that accepts names without a dot.
        Log.d("SelneTec", "processUri: URI=" + uri + ", scheme=" + uri.getScheme());
        String fileName = getFileName(uri);
        Log.d("SelneTec", "processUri: fileName=" + fileName);
        if (fileName == null) {
            Log.d("SelneTec", "File name is null, trying to extract from URI path");
            // 尝试从 URI 路径中提取
            String path = uri.getPath();
            if (path != null) {
                // Example: /external/file/42 has no dotted segment, so getFileName returns null;
                // the fallback gives 42, which processReceivedFile then rejects as unsupported. A
                // path ending in a slash gives an empty string and is skipped.
                String extractedName = StringsKt.substringAfterLast(path, '/', path);
                if (extractedName.length() > 0) {
                    fileName = extractedName;
                    Log.d("SelneTec", "Extracted file name from path: " + fileName);
                    // 统一处理所有文件
                    processReceivedFile(fileName, uri);
                    return;
                }
            }
            Log.d("SelneTec", "Cannot determine file name, skipping");
            return;
        }

        // 统一处理所有文件
        processReceivedFile(fileName, uri);
    }

    /**
     * 统一处理接收到的文件
     */
    public final void processReceivedFile(String fileName, Uri uri) {
        Log.d("SelneTec", "processReceivedFile: fileName=" + fileName);
        Log.d("SelneTec", "processReceivedFile: URI scheme=" + uri.getScheme());

        // All suffix checks ignore case, so Data.ZIP counts as a backup.
        boolean isPlugin = StringsKt.endsWith(fileName, ".cbplugin", true);
        boolean isBackup = StringsKt.endsWith(fileName, ".zip", true)
                || StringsKt.endsWith(fileName, ".cbak", true)
                || StringsKt.endsWith(fileName, ".encbak", true);

        Log.d("SelneTec", "File type check: isPlugin=" + isPlugin + ", isBackup=" + isBackup);

        // 支持的文档文件格式
        boolean isSupportedFile = CollectionsKt.listOf(".txt", ".md", ".markdown", ".html", ".htm", ".pdf", ".epub", ".mobi", ".doc", ".docx", ".xls", ".xlsx", ".ppt", ".pptx", ".jpg", ".jpeg", ".png", ".gif", ".webp", ".bmp", ".cbz", ".cbr", ".mp4", ".avi", ".mkv", ".mov", ".mp3", ".wav", ".flac").stream().anyMatch(end -> StringsKt.endsWith(fileName, end, true));

        // Files of any other type are ignored and leave no pending path.
        if (!isPlugin && !isBackup && !isSupportedFile) {
            Log.d("SelneTec", "Not a supported file, skipping. fileName=" + fileName);
            return;
        }

        Log.d("SelneTec", "File is supported, starting to copy...");

        try {
            // 准备目标文件
            String targetFileName;
            // Target names are fixed per kind, so every new file of a kind overwrites the previous
            // copy in the cache.
            if (isPlugin) {
                targetFileName = "incoming_plugin.cbplugin";
            } else if (StringsKt.endsWith(fileName, ".encbak", true)) {
                // 保存加密备份文件
                targetFileName = "incoming_backup.encbak";
            } else if (isBackup) {
                targetFileName = "incoming_backup.cbak";
            } else {
                // 其他文档文件，保留原始扩展名
                String extension = StringsKt.substringAfterLast(fileName, ".", "");
                // The extension keeps its case, so Photo.JPG is copied to incoming_file.JPG; the
                // name always contains a dot because it matched a suffix.
                targetFileName = "incoming_file." + extension;
            }

            // Files go into the app cache directory, which the system may clear.
            File file = new File(getCacheDir(), targetFileName);

            InputStream inputStream;

            String scheme = uri.getScheme();
            if (scheme == null) {
                Log.e("SelneTec", "Unsupported URI scheme: null");
                return;
            }

            // Only content and file schemes are read; any other scheme is logged and dropped.
            switch (scheme) {
                case "content":
                    Log.d("SelneTec", "Opening content:// URI with contentResolver");
                    // openInputStream can return null, which is checked below.
                    inputStream = getContentResolver().openInputStream(uri);
                    break;
                case "file":
                    Log.d("SelneTec", "Opening file:// URI with FileInputStream: " + uri.getPath());
                    // Canonicalising resolves symlinks and .. segments first, so the check below
                    // sees the real target.
                    File source = new File(Objects.requireNonNull(uri.getPath())).getCanonicalFile();
                    // Refuses any file that resolves inside this app's own data directories.
                    if (isInAppDataDir(source)) {
                        Log.e("SelneTec", "Refusing to open app-private file: " + source.getPath());
                        return;
                    }
                    // A missing file throws FileNotFoundException here, which the outer catch
                    // logs.
                    inputStream = new FileInputStream(source);
                    break;
                default:
                    Log.e("SelneTec", "Unsupported URI scheme: " + uri.getScheme());
                    return;
            }

            if (inputStream == null) {
                Log.e("SelneTec", "Cannot open input stream: " + uri);
                return;
            }

            // The stream is opened on the calling thread and handed to the executor, which then
            // owns and closes it; the single worker copies files one at a time in arrival order.
            FILE_COPY_EXECUTOR.execute(() -> {
                // 复制文件内容，完成后先关闭输出流再关闭输入流
                try (InputStream input = inputStream; OutputStream output = new FileOutputStream(file)) {
                    // Copies through a buffer of Kotlin's default size until end of stream.
                    ByteStreamsKt.copyTo(input, output, ConstantsKt.DEFAULT_BUFFER_SIZE);
                } catch (Exception e) {
                    Log.e("SelneTec", "Error copying file", e);
                    // A failed copy parks no path, so Flutter is not told about the file.
                    return;
                }

                // 复制完成后回到 UI 线程记录路径并发送
                runOnUiThread(() -> {
                    // Runs on the UI thread, so the pending fields are only written on the main
                    // thread, like every other access to them.
                    String copiedPath = file.getAbsolutePath();
                    Log.d("SelneTec", "File copied successfully to: " + copiedPath);
                    Log.d("SelneTec", "File size: " + file.length() + " bytes");
                    Log.d("SelneTec", "isPlugin=" + isPlugin + ", isBackup=" + isBackup + ", isSupportedFile=" + isSupportedFile);

                    // Exactly one pending field is set per file, tested in the same order that
                    // chose the target name.
                    if (isPlugin) {
                        pendingPluginPath = copiedPath;
                    } else if (isBackup) {
                        pendingBackupPath = copiedPath;
                    } else if (isSupportedFile) {
                        // 文档文件，发送自动打开请求
                        pendingFilePath = copiedPath;
                    }
                    // Sends right away if Flutter is ready; otherwise the path waits for
                    // flutterReady, onResume or onNewIntent.
                    sendPendingPaths();
                });
            });

        } catch (Exception e) {
            // Only failures before the copy is handed off reach this catch; nothing gets parked.
            Log.e("SelneTec", "Error handling intent", e);
            Log.e("SelneTec", "Exception type: " + e.getClass().getSimpleName());
            Log.e("SelneTec", "Exception message: " + e.getMessage());
            e.printStackTrace();
        }
    }


    /**
     * Compares canonical paths and requires a separator after the base, so /data/x/f matches base
     * /data/x while /data/xy/f does not.
     */
    private boolean isInAppDataDir(File file) throws IOException {
        String path = file.getCanonicalPath();
        List<String> dirs = new ArrayList<>();
        dirs.add(getApplicationInfo().dataDir);
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.N) {
            // The device-protected data directory exists from API 24 on, so it is checked only
            // there.
            dirs.add(getApplicationInfo().deviceProtectedDataDir);
        }
        for (String dir : dirs) {
            if (dir == null) continue;
            String base = new File(dir).getCanonicalPath();
            if (path.equals(base) || path.startsWith(base + File.separator)) {
                return true;
            }
        }
        return false;
    }

    /**
     * Sends each kind under its own method name, in the order plugin, backup, file, clearing each
     * field once it is sent; a second file of the same kind arriving before delivery replaces the
     * first.
     */
    public final void sendPendingPaths() {
        if (!isFlutterReady || methodChannel == null) {
            Log.d("SelneTec", "sendPendingPaths: Flutter not ready, will send later");
            return;
        }

        if (pendingPluginPath != null) {
            Log.d("SelneTec", "sendPendingPaths: sending plugin path: " + pendingPluginPath);
            methodChannel.invokeMethod("onPluginReceived", pendingPluginPath);
            pendingPluginPath = null;
        }
        if (pendingBackupPath != null) {
            Log.d("SelneTec", "sendPendingPaths: sending backup path: " + pendingBackupPath);
            methodChannel.invokeMethod("onBackupReceived", pendingBackupPath);
            pendingBackupPath = null;
        }
        if (pendingFilePath != null) {
            Log.d("SelneTec", "sendPendingPaths: sending file path: " + pendingFilePath);
            methodChannel.invokeMethod("onFileReceived", pendingFilePath);
            pendingFilePath = null;
        }
    }

}
