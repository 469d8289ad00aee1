/*
 * Tests the TV-listings methods of the bridge channel under Robolectric. Each test seeds some
 * state and then calls a bridge method through DartSide, usually parsing its JSON reply with Gson.
 * The seeded state is the TvProvider tables, the package manager, the permission state or the TV
 * input service. The provider is registered under TvContract.AUTHORITY before the activity is
 * built, so later queries against that authority go to the seeded tables. The helpers insert rows
 * from column/value pairs and pick one array out of a reply. Together the tests fix how channels
 * are merged, which programs are left out, where program launches go, what change broadcasts carry
 * and how inputs and package labels are reported.
 */
package com.melnetix.dispatch;

import static com.melnetix.dispatch.DartSide.BRIDGE;
import static com.melnetix.dispatch.DartSide.installApp;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.ComponentName;
import android.content.ContentValues;
import android.content.Context;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.content.pm.ResolveInfo;
import android.media.tv.ITvInputManager;
import android.media.tv.TvContract;
import android.media.tv.TvInputInfo;
import android.net.Uri;
import android.os.Bundle;
import android.os.Looper;
import android.text.Html;
import android.text.SpannedString;

import com.google.gson.JsonArray;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowServiceManager;
import org.robolectric.util.ReflectionHelpers;
import org.robolectric.util.ReflectionHelpers.ClassParameter;

import java.lang.reflect.Proxy;
import java.util.List;

import tvprovider.TvProvider;

@RunWith(RobolectricTestRunner.class)
public class TvListingsTest {
    /**
     * Robolectric's application. Its shadow records the started activities, sent broadcasts and
     * granted permissions that the assertions read.
     */
    private final Application app = RuntimeEnvironment.getApplication();
    private MainActivity activity;
    private DartSide dart;

    @Before
    public void start() {
        // This runs before the activity is built, so the TvContract authority already resolves
        // from the activity's first moment on.
        Robolectric.setupContentProvider(TvProvider.class, TvContract.AUTHORITY);
        activity = Robolectric.buildActivity(MainActivity.class).setup().get();
        dart = new DartSide(activity);
    }

    /**
     * keyValues alternates column name and value. An odd count throws
     * ArrayIndexOutOfBoundsException on the last key, and a non-String key throws
     * ClassCastException. putObject keeps each value's boxed type, so 1234L is stored as a long
     * and 60000 as an int.
     */
    private static void insert(Uri table, Object... keyValues) {
        ContentValues values = new ContentValues();
        for (int i = 0; i < keyValues.length; i += 2) {
            values.putObject((String) keyValues[i], keyValues[i + 1]);
        }
        RuntimeEnvironment.getApplication().getContentResolver().insert(table, values);
    }

    /**
     * Every channel belongs to com.example.tv, so in these tests grouping can only differ by name
     * and type. The colour is stored as the text "-16777216", and the merge test expects that same
     * string back.
     */
    private static void channel(long id, String name, String type, int browsable) {
        insert(TvContract.Channels.CONTENT_URI, "_id", id, "display_name", name, "package_name", "com.example.tv",
                "type", type, "browsable", browsable, "app_link_color", "-16777216");
    }

    private static void program(Uri table, long id, long channelId, int browsable, String title) {
        insert(table, "_id", id, "channel_id", channelId, "last_engagement_time_utc_millis", 1234L, "browsable", browsable,
                "title", title, "package_name", "com.example.tv", "intent_uri", "intent:#Intent;action=android.intent.action.VIEW;end",
                "content_rating", "com.android.tv/US_TV/US_TV_PG", "canonical_genre", "MOVIES,DRAMA", "audio_language", "en,fr",
                "duration_millis", 60000, "internal_provider_id", "ps:android_app:com.example.game", "poster_art_uri", "content://art/" + id);
    }

    /**
     * The reply is cast to String, so a method that answers with a boolean or null fails here with
     * ClassCastException. The result is the named array of the top-level object, or null if that
     * member is absent.
     */
    private JsonArray json(String member, String method, Object... keyValues) {
        return JsonParser.parseString((String) dart.call(BRIDGE, method, keyValues)).getAsJsonObject().getAsJsonArray(member);
    }

    @Test
    public void mergesPreviewChannelsByPackageAndName() {
        channel(7, "News", TvContract.Channels.TYPE_PREVIEW, 0);
        channel(3, "News", TvContract.Channels.TYPE_PREVIEW, 0);
        channel(9, "News", TvContract.Channels.TYPE_PREVIEW, 1);
        channel(5, "Sport", TvContract.Channels.TYPE_PREVIEW, 0);
        channel(4, "Cable", TvContract.Channels.TYPE_OTHER, 1);

        // The expected result has five channels reduced to two entries. The three News preview
        // channels (7, 3, 9) merge into one entry, Sport (5) stays on its own, and the TYPE_OTHER
        // Cable channel (4) is dropped even though it is browsable.
        JsonArray channels = json("channels", "getAllChannels");
        assertEquals(2, channels.size());
        JsonObject news = channels.get(0).getAsJsonObject();
        assertEquals("News", news.get("name").getAsString());
        assertEquals("com.example.tv", news.get("packageName").getAsString());
        // The merged entry keeps id 3, and the other two ids appear as aliases in the order 9 then
        // 7.
        assertEquals(3, news.get("channelId").getAsLong());
        assertEquals("[9,7]", news.get("aliases").toString());
        // The merged entry counts as browsable because channel 9 is browsable, even though 3 and 7
        // are not.
        assertEquals(true, news.get("isBrowsable").getAsBoolean());
        assertEquals("-16777216", news.get("appLinkColor").getAsString());
        assertEquals(5, channels.get(1).getAsJsonObject().get("channelId").getAsLong());
    }

    @Test
    public void readsPreviewAndWatchNextPrograms() {
        // The preview rows are: 1 on channel 2, 2 on channel 1 but not browsable, and 3 on channel
        // 1 and browsable. Only row 3 should come back for channel 1.
        program(TvContract.PreviewPrograms.CONTENT_URI, 1, 2, 1, "Other channel");
        program(TvContract.PreviewPrograms.CONTENT_URI, 2, 1, 0, "Hidden");
        program(TvContract.PreviewPrograms.CONTENT_URI, 3, 1, 1, "Shown");
        // Watch-next rows carry channel_id 0. Of the two, only the browsable row 4 is expected
        // back.
        program(TvContract.WatchNextPrograms.CONTENT_URI, 4, 0, 1, "Next");
        program(TvContract.WatchNextPrograms.CONTENT_URI, 5, 0, 0, "Hidden next");

        // channelId is passed as an int here but as the string "1" in openProgram, so the bridge
        // is called with both forms.
        JsonArray programs = json("programs", "getProgramsForChannel", "channelId", 1);
        assertEquals(1, programs.size());
        JsonObject shown = programs.get(0).getAsJsonObject();
        assertEquals(3, shown.get("id").getAsLong());
        assertEquals(1, shown.get("channelId").getAsLong());
        assertEquals("Shown", shown.get("title").getAsString());
        // The stored flattened rating com.android.tv/US_TV/US_TV_PG comes back as only its last
        // part, US_TV_PG.
        assertEquals("[\"US_TV_PG\"]", shown.get("contentRatings").toString());
        assertEquals("[\"MOVIES\",\"DRAMA\"]", shown.get("canonicalGenres").toString());
        assertEquals("[\"en\",\"fr\"]", shown.get("audioLanguages").toString());
        assertEquals(60000, shown.get("duration").getAsInt());
        assertEquals("content://art/3", shown.get("posterArtUri").getAsString());
        assertEquals("intent:#Intent;action=android.intent.action.VIEW;end", shown.get("intentUri").getAsString());

        JsonArray next = json("programs", "getWatchNextPrograms");
        assertEquals(1, next.size());
        assertEquals("Next", next.get(0).getAsJsonObject().get("title").getAsString());
        // lastEngagementTimeUtcMillis is read from the watch-next row, where program() stores the
        // fixed 1234.
        assertEquals(1234, next.get(0).getAsJsonObject().get("lastEngagementTimeUtcMillis").getAsLong());

        // Another channel's row comes first.
        assertEquals(true, dart.call(BRIDGE, "doesChannelHaveMedia", "channelId", 1));
        // Channel 8 has no rows in either table, so the expected answer is false.
        assertEquals(false, dart.call(BRIDGE, "doesChannelHaveMedia", "channelId", 8));
    }

    /**
     * This opens program 3 of channel 1, titled Shown, with a fixed start point of 20 and 10. It
     * returns the next activity started on the application, or null if the call started none.
     */
    private Intent openProgram(String packageName, String intentUri) {
        dart.call(BRIDGE, "openPreviewProgram", "channelId", "1", "programId", "3", "programTitle", "Shown",
                "intentUri", intentUri, "packageName", packageName, "left", 20, "top", 10);
        return shadowOf(app).getNextStartedActivity();
    }

    @Test
    public void opensProgramsRestrictedToTheirPackage() {
        program(TvContract.PreviewPrograms.CONTENT_URI, 3, 1, 1, "Shown");

        dart.call(BRIDGE, "openPreviewProgram", "channelId", "1", "programId", "3", "packageName", "com.example.tv", "left", 20, "top", 10);
        // The first call, with no intentUri or title, is recorded as a start-for-result with an
        // options bundle. The left and top arguments (20 and 10) must appear there as the
        // animation start point.
        Bundle options = shadowOf(app).getNextStartedActivityForResult().options;
        assertEquals(20, options.getInt("android:activity.animStartX"));
        assertEquals(10, options.getInt("android:activity.animStartY"));
        // This clears the first launch so that openProgram's getNextStartedActivity sees only the
        // launches that follow.
        shadowOf(app).clearNextStartedActivities();

        // With an empty intentUri, the expected launch is a VIEW intent limited to the given
        // package, with FLAG_ACTIVITY_NEW_TASK as its only flag.
        Intent byTitle = openProgram("com.example.tv", "");
        assertEquals(Intent.ACTION_VIEW, byTitle.getAction());
        assertEquals("com.example.tv", byTitle.getPackage());
        assertEquals(Intent.FLAG_ACTIVITY_NEW_TASK, byTitle.getFlags());

        // For the com.google.android.tvrecommendations package, the launch goes to the Play Store
        // page instead, opened in com.android.vending. The id in that page's URL is
        // com.example.game, which is the internal_provider_id with its ps:android_app: prefix
        // removed.
        Intent store = openProgram("com.google.android.tvrecommendations", "");
        assertEquals("http://play.google.com/store/apps/details?id=com.example.game", store.getDataString());
        assertEquals("com.android.vending", store.getPackage());

        // This app's own non-exported activity is refused.
        ComponentName secret = new ComponentName(app, "com.example.dispatch.Secret");
        // addActivityIfNotPresent returns the ActivityInfo it stored. Setting exported on that
        // object changes what the package manager reports for Secret.
        shadowOf(app.getPackageManager()).addActivityIfNotPresent(secret).exported = false;
        assertNull(openProgram(app.getPackageName(), "intent:#Intent;component=com.example.dispatch/.Secret;end"));
        // ComponentName(app, ...) uses the application's package name, so this matches the URI's
        // component only when that package is com.example.dispatch.
        assertEquals(new ComponentName(app, MainActivity.class),
                openProgram(app.getPackageName(), "intent:#Intent;component=com.example.dispatch/com.melnetix.dispatch.MainActivity;end").getComponent());
    }

    @Test
    public void broadcastsChannelChanges() {
        // observeAndroidTVListings answers null, and from then on changes to listings lead to
        // broadcasts.
        assertNull(dart.call(BRIDGE, "observeAndroidTVListings"));
        channel(6, "News", TvContract.Channels.TYPE_PREVIEW, 1);
        app.getContentResolver().notifyChange(Uri.parse("content://android.media.tv/channel/6/logo"), null);
        // This runs the work queued on the main looper, so the change callbacks have finished
        // before the broadcasts are read.
        shadowOf(Looper.getMainLooper()).idle();

        List<Intent> broadcasts = shadowOf(app).getBroadcastIntents();
        // Two changes follow the start of observation: the insert and the logo notify. The test
        // expects one broadcast for each, and the loop requires both to carry the same action and
        // channel.
        assertEquals(2, broadcasts.size());
        for (Intent broadcast : broadcasts) {
            assertEquals("RECEIVE_INTENT_ANDROID_TV_LISTING_UPDATE", broadcast.getAction());
            assertEquals("content://android.media.tv/channel/6", broadcast.getStringExtra("updated_channel"));
        }
    }

    @Test
    public void checksAndRequestsTheListingsPermission() {
        assertEquals(false, dart.call(BRIDGE, "checkChannelPermission"));
        // Without the permission, the request answers false and asks the activity for
        // READ_TV_LISTINGS, which Robolectric records as the last requested permission.
        assertEquals(false, dart.call(BRIDGE, "requestChannelPermission"));
        assertEquals(TvContract.PERMISSION_READ_TV_LISTINGS, shadowOf(activity).getLastRequestedPermission().requestedPermissions[0]);
        shadowOf(app).grantPermissions(TvContract.PERMISSION_READ_TV_LISTINGS);
        // After the grant, both the check and the request answer true.
        assertEquals(true, dart.call(BRIDGE, "checkChannelPermission"));
        assertEquals(true, dart.call(BRIDGE, "requestChannelPermission"));
    }

    /**
     * callConstructor reaches the TvInputInfo constructor whose 18 parameter types match these
     * ClassParameters in order, whatever its access. It throws if the platform class has no such
     * constructor. Only the id, type, label and service package are given real values; the rest
     * are defaults.
     */
    private static TvInputInfo input(String id, int type, String label) {
        ResolveInfo service = new ResolveInfo();
        service.serviceInfo = new android.content.pm.ServiceInfo();
        service.serviceInfo.packageName = "com.example.inputs";
        return ReflectionHelpers.callConstructor(TvInputInfo.class, ClassParameter.from(ResolveInfo.class, service),
                ClassParameter.from(String.class, id), ClassParameter.from(int.class, type), ClassParameter.from(boolean.class, true),
                ClassParameter.from(CharSequence.class, label), ClassParameter.from(int.class, 0),
                ClassParameter.from(android.graphics.drawable.Icon.class, null), ClassParameter.from(android.graphics.drawable.Icon.class, null),
                ClassParameter.from(android.graphics.drawable.Icon.class, null), ClassParameter.from(String.class, null),
                ClassParameter.from(boolean.class, false), ClassParameter.from(boolean.class, false), ClassParameter.from(int.class, 0),
                ClassParameter.from(android.hardware.hdmi.HdmiDeviceInfo.class, null), ClassParameter.from(boolean.class, false),
                ClassParameter.from(int.class, 0), ClassParameter.from(String.class, null), ClassParameter.from(Bundle.class, null));
    }

    @Test
    public void listsPassthroughInputsAndSwitchesToThem() {
        List<TvInputInfo> inputs = List.of(input("hdmi1", TvInputInfo.TYPE_HDMI, "HDMI 1"), input("tuner", TvInputInfo.TYPE_TUNER, "Tuner"));
        // This registers a dynamic proxy as the TV input service binder. getTvInputList returns
        // the two inputs, any method returning int gives 0, and every other method gives null.
        // That lets the input manager list inputs with no real service behind it.
        ShadowServiceManager.addBinderService(Context.TV_INPUT_SERVICE, ITvInputManager.class, (ITvInputManager) Proxy.newProxyInstance(
                getClass().getClassLoader(), new Class<?>[] {ITvInputManager.class}, (proxy, method, args) ->
                        method.getName().equals("getTvInputList") ? inputs : method.getReturnType() == int.class ? 0 : null));

        JsonArray found = json("inputs", "getTVInputs");
        assertEquals(1, found.size());
        // Only the HDMI input is expected, reported with type 1007 (TvInputInfo.TYPE_HDMI) and
        // isPassthroughInput true. The tuner is left out because TvInputInfo counts a TYPE_TUNER
        // input as not passthrough.
        assertEquals("{\"name\":\"HDMI 1\",\"inputID\":\"hdmi1\",\"type\":1007,\"isPassthroughInput\":true}", found.get(0).toString());

        Uri channel = TvContract.buildChannelUriForPassthroughInput("hdmi1");
        // switchTVInput answers true even while no activity handles the passthrough channel URI,
        // and in that case it starts nothing.
        assertEquals(true, dart.call(BRIDGE, "switchTVInput", "inputId", "hdmi1"));
        assertNull(shadowOf(app).getNextStartedActivity());
        ResolveInfo player = new ResolveInfo();
        player.activityInfo = new ActivityInfo();
        player.activityInfo.packageName = "com.example.player";
        player.activityInfo.name = "com.example.player.Play";
        // Once a player resolves VIEW on the hdmi1 passthrough channel URI, the same call must
        // start an activity whose data is that URI.
        shadowOf(app.getPackageManager()).addResolveInfoForIntent(new Intent(Intent.ACTION_VIEW, channel), player);
        dart.call(BRIDGE, "switchTVInput", "inputId", "hdmi1");
        assertEquals(channel, shadowOf(app).getNextStartedActivity().getData());
    }

    @Test
    public void givesThePackageLabel() {
        installApp("com.example.tv");
        assertEquals("{\"appName\":\"Label of com.example.tv\"}", dart.call(BRIDGE, "getAndroidPackageDetails", "packageName", "com.example.tv"));
        // For a package that is not installed, the reply is the JSON text "null", a string rather
        // than Java null.
        assertEquals("null", dart.call(BRIDGE, "getAndroidPackageDetails", "packageName", "com.example.missing"));
        installApp("com.example.styled");
        // A label set as a SpannedString with bold markup must come back as the plain text Styled.
        shadowOf(app.getPackageManager()).getInternalMutablePackageInfo("com.example.styled").applicationInfo.nonLocalizedLabel =
                new SpannedString(Html.fromHtml("<b>Styled</b>", Html.FROM_HTML_MODE_LEGACY));
        assertEquals("{\"appName\":\"Styled\"}", dart.call(BRIDGE, "getAndroidPackageDetails", "packageName", "com.example.styled"));
    }
}
