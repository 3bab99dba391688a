// Stand-in for Flutter's FlutterActivity (the engine is a host, not served here): no Dart runs.
// As Flutter does, onCreate creates the engine and hands it to configureFlutterEngine
// before the subclass's own onCreate code runs.
package io.flutter.embedding.android;

import android.app.Activity;
import android.os.Bundle;

import io.flutter.embedding.engine.FlutterEngine;

public class FlutterActivity extends Activity {
    private FlutterEngine flutterEngine;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        flutterEngine = new FlutterEngine();
        configureFlutterEngine(flutterEngine);
    }

    /**
     * Empty here, while Flutter's version registers the generated plugins on the engine.
     */
    public void configureFlutterEngine(FlutterEngine flutterEngine) {
    }

    /** The engine made in onCreate; its messenger lets a host play the Dart side. */
    public FlutterEngine getFlutterEngine() {
        return flutterEngine;
    }
}
