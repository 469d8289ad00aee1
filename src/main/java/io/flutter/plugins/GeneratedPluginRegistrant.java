/*
 * Adds the app's two plug-ins to a FlutterEngine's plug-in registry; every call to registerWith
 * creates and adds new instances.
 */
package io.flutter.plugins;

import app.icons.DispatchAppsPlugin;
import io.flutter.embedding.engine.FlutterEngine;
import lordevia.AndroidLordeViaPlugin;

/**
 * The app's plug-in list, as Flutter's tooling writes it.
 */
public final class GeneratedPluginRegistrant {
    public static void registerWith(FlutterEngine flutterEngine) {
        flutterEngine.getPlugins().add(new DispatchAppsPlugin());
        flutterEngine.getPlugins().add(new AndroidLordeViaPlugin());
    }
}
