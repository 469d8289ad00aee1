// Stand-in for Flutter's ActivityPluginBinding: hands the host activity to a plug-in.
package io.flutter.embedding.engine.plugins.activity;

import android.app.Activity;

public interface ActivityPluginBinding {
    Activity getActivity();
}
