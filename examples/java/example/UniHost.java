/*
 * Runs a calls script against the two uni-app modules and acts as the Android system around them.
 * line dispatches each JSON object to one handler: a JS call, a permission answer, a tap, an
 * alarm, a GPS fix, the collect-location server, a camera capture or a WeChat launch. It then
 * calls settle, which loops over idling the main looper, joining the code's own threads, launching
 * started activities, finishing them with result delivery and running services, until a round
 * changes nothing. Each launched activity's controller, requester and request code sit in maps
 * keyed by the activity, filled together in launchActivities and emptied together in
 * finishActivities. All output goes to the one PrintStream.
 */
package example;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlarmManager;
import android.app.AlertDialog;
import android.app.Application;
import android.app.Service;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.location.Location;
import android.location.LocationManager;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.TextView;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONArray;
import com.alibaba.fastjson.JSONObject;
import com.ixrizo.uniplugin.gyb_camera.GybCameraModule;
import com.ixrizo.uniplugin.gyb_camera.camera.TakePhotoCallback;
import com.oblazo.server.CollectLocationServer;
import com.oblazo.wlhy.GybNativeModule;
import com.oblazo.wlhy.wxapi.WXEntryActivity;
import com.tencent.mm.opensdk.modelmsg.ShowMessageFromWX;

import io.dcloud.PandoraEntryActivity;
import io.dcloud.feature.uniapp.UniSDKInstance;
import io.dcloud.feature.uniapp.annotation.UniJSMethod;
import io.dcloud.feature.uniapp.bridge.UniJSCallback;
import io.dcloud.feature.uniapp.common.UniModule;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowAlarmManager;
import org.robolectric.shadows.ShadowAlertDialog;

import java.io.PrintStream;
import java.lang.reflect.Field;
import java.lang.reflect.Method;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

/**
 * Plays the uni-app runtime's part under Robolectric, and no more: it creates the runtime's
 * activity, the instance and both modules, calls their JS methods on the main thread, prints the
 * callbacks and global events, and does what Android would do: it launches the activities the
 * code starts and hands their results back to the activity that asked, opens the app as WeChat
 * does, creates the services it starts, fires its alarms, and answers as a person would
 * (permissions, an alert's or a screen's buttons).
 */
public class UniHost {
    public final Application app = RuntimeEnvironment.getApplication();
    /**
     * Built and taken through its start-up lifecycle when the host is constructed; it stays at the
     * bottom of the stack, receives results on behalf of the modules, and is top() when no other
     * screen is open.
     */
    public final PandoraEntryActivity activity = Robolectric.setupActivity(PandoraEntryActivity.class);
    public final UniSDKInstance instance = new UniSDKInstance(activity);
    /**
     * Keyed by simple class name, GybNativeModule or GybCameraModule, which is the value a line's
     * module field must hold.
     */
    public final Map<String, UniModule> modules = new LinkedHashMap<>();
    /**
     * Holds at most one controller per service class; runServices reuses it for repeated starts
     * and drops it once the service stops itself.
     */
    public final Map<Class<?>, ServiceController<? extends Service>> services = new HashMap<>();
    /**
     * Null until a server line runs; settle prints its received points, and RunCalls stops it at
     * the end.
     */
    public CollectLocationServer server;

    private final PrintStream out;
    /**
     * Launched activities in start order, newest last; the runtime's own activity is never in this
     * list.
     */
    private final List<Activity> activities = new ArrayList<>();
    private final Map<Activity, ActivityController<? extends Activity>> controllers = new HashMap<>();
    /**
     * Maps each launched activity to the activity that started it, which is the one that receives
     * its result.
     */
    private final Map<Activity, Activity> requesters = new HashMap<>();
    /**
     * A negative code marks a plain startActivity, whose finish delivers no result.
     */
    private final Map<Activity, Integer> requestCodes = new HashMap<>();
    /**
     * Requests already answered, because the shadow keeps reporting the same request as the latest
     * one after it has been answered.
     */
    private final List<Object> answered = new ArrayList<>();
    /**
     * The alert printed last, so settle prints each alert only once.
     */
    private AlertDialog shownAlert;
    /**
     * Incremented before each onStartCommand, so the first start gets id 1.
     */
    private int startId = 0;
    /**
     * Count of server points already printed; settle prints only the points after it.
     */
    private int printedPoints = 0;

    public UniHost(PrintStream out) {
        this.out = out;
        // Each global event prints as its name followed by its params as JSON.
        instance.addGlobalEventListener((name, params) -> out.println(name + " " + JSON.toJSONString(params)));
        for (UniModule module : new UniModule[]{new GybNativeModule(), new GybCameraModule()}) {
            // Both instance fields point at the one runtime instance, so a module reaches the same
            // activity and listeners whichever field it reads.
            module.mUniSDKInstance = module.mWXSDKInstance = instance;
            modules.put(module.getClass().getSimpleName(), module);
        }
    }

    /** One line of a calls file. */
    public void line(JSONObject line) throws Exception {
        // A line with none of the keys throws before settle; every other branch is followed by
        // settle.
        if (line.containsKey("module")) {
            call(line.getString("module"), line.getString("method"), line.getJSONArray("args"));
        } else if (line.containsKey("permissions")) {
            answerPermissions("grant".equals(line.getString("permissions")));
        } else if (line.containsKey("click")) {
            click(line.getString("click"));
        } else if (line.containsKey("alarm")) {
            ShadowAlarmManager alarms = shadowOf((AlarmManager) app.getSystemService(Context.ALARM_SERVICE));
            // Fires only the next scheduled alarm, so one line fires exactly one alarm.
            alarms.fireAlarm(alarms.peekNextScheduledAlarm());
        } else if (line.containsKey("location")) {
            location(line.getJSONArray("location").getDoubleValue(0), line.getJSONArray("location").getDoubleValue(1));
        } else if (line.containsKey("server")) {
            // The server value is read as the status map; fenceThreshold is optional and comes
            // through as null when the line omits it.
            startServer(line.getJSONObject("server").toJavaObject(Map.class), line.getFloat("fenceThreshold"));
        } else if (line.containsKey("capture")) {
            // capture is [width, height]; a plain grey bitmap of that size is handed to the top
            // screen, which must implement TakePhotoCallback, as a successful shot.
            Bitmap photo = Bitmap.createBitmap(line.getJSONArray("capture").getIntValue(0), line.getJSONArray("capture").getIntValue(1), Bitmap.Config.ARGB_8888);
            photo.eraseColor(Color.GRAY);
            ((TakePhotoCallback) top()).onCaptureData(true, photo);
        } else if (line.containsKey("wechat")) {
            // NEW_TASK is needed to start an activity from the application context; the line's
            // string becomes the message's ext info, and settle then builds the started
            // WXEntryActivity.
            app.startActivity(new Intent(app, WXEntryActivity.class).addFlags(Intent.FLAG_ACTIVITY_NEW_TASK)
                    .putExtra(ShowMessageFromWX.EXTRA_COMMAND, ShowMessageFromWX.COMMAND).putExtra(ShowMessageFromWX.EXTRA_MESSAGE_EXT, line.getString("wechat")));
        } else {
            throw new IllegalArgumentException("unknown line " + line);
        }
        // Settling after every line means a line's effects are run and printed before the next
        // line is read.
        settle();
    }

    /** A JS call: the arguments as JSON; where the method takes a JS function, a callback that prints its name and what it gets. */
    public void call(String module, String method, JSONArray args) throws Exception {
        UniModule target = modules.get(module);
        for (Method m : target.getClass().getMethods()) {
            // Only methods carrying the JS-method annotation count, matched by name and argument
            // count; the first match in getMethods order is invoked.
            if (m.getName().equals(method) && m.isAnnotationPresent(UniJSMethod.class) && m.getParameterCount() == args.size()) {
                Object[] values = new Object[args.size()];
                for (int i = 0; i < values.length; i++) {
                    Object name = args.get(i);
                    Class<?> type = m.getParameterTypes()[i];
                    // For a callback parameter the JSON argument is only a label: args ["done"]
                    // against m(UniJSCallback) print done followed by the callback data as JSON.
                    // Any other argument is converted to its parameter type.
                    values[i] = type == UniJSCallback.class ? (UniJSCallback) data -> out.println(name + " " + JSON.toJSONString(data)) : args.getObject(i, type);
                }
                m.invoke(target, values);
                return;
            }
        }
        throw new IllegalArgumentException("no JS method " + module + "." + method + " with " + args.size() + " arguments");
    }

    /** The person grants or denies the latest permission request, and the answer goes where Android sends it. */
    public void answerPermissions(boolean grant) {
        // Searches from the newest launched activity down to the runtime's activity and answers
        // only the first request not yet answered.
        for (Activity requester : stack()) {
            ShadowActivity.PermissionsRequest request = shadowOf(requester).getLastRequestedPermission();
            if (request == null || answered.contains(request)) {
                continue;
            }
            answered.add(request);
            // Every requested permission in the request gets the same answer.
            int[] results = new int[request.requestedPermissions.length];
            for (int i = 0; i < results.length; i++) {
                results[i] = grant ? PackageManager.PERMISSION_GRANTED : PackageManager.PERMISSION_DENIED;
            }
            if (grant) {
                // Updating the application's permission state lets later permission checks, such
                // as those in LocationUtils, see the answer.
                shadowOf(app).grantPermissions(request.requestedPermissions);
            } else {
                shadowOf(app).denyPermissions(request.requestedPermissions);
            }
            out.println((grant ? "granted " : "denied ") + String.join(",", request.requestedPermissions));
            // A request from the runtime's activity goes to every module in turn; a launched
            // activity receives its own answer directly.
            if (requester == activity) {
                modules.values().forEach(m -> m.onRequestPermissionsResult(request.requestCode, request.requestedPermissions, results));
            } else {
                requester.onRequestPermissionsResult(request.requestCode, request.requestedPermissions, results);
            }
            return;
        }
        throw new IllegalStateException("no permission request to answer");
    }

    /** The person taps the button with this text: in the shown alert, else on the top screen. */
    public void click(String text) {
        // A showing alert is tried first, through its positive, negative and neutral buttons only;
        // when none has this text, the search moves on to the top screen.
        AlertDialog alert = ShadowAlertDialog.getLatestAlertDialog();
        if (alert != null && alert.isShowing()) {
            for (int which : new int[]{AlertDialog.BUTTON_POSITIVE, AlertDialog.BUTTON_NEGATIVE, AlertDialog.BUTTON_NEUTRAL}) {
                Button button = alert.getButton(which);
                if (button != null && text.contentEquals(button.getText())) {
                    button.performClick();
                    return;
                }
            }
        }
        // Depth-first search of the top screen's view tree for an exact match on text or content
        // description.
        View view = find(top().getWindow().getDecorView(), text);
        if (view == null) {
            throw new IllegalStateException("no button " + text);
        }
        view.performClick();
    }

    /** The phone's GPS reports a fix. */
    public void location(double latitude, double longitude) {
        Location location = new Location(LocationManager.GPS_PROVIDER);
        location.setLatitude(latitude);
        location.setLongitude(longitude);
        location.setTime(System.currentTimeMillis());
        // The fix goes to the location manager's shadow, which reports it to the code's location
        // listeners.
        shadowOf((LocationManager) app.getSystemService(Context.LOCATION_SERVICE)).simulateLocation(location);
    }

    /** Starts the collect-location server stand-in and points the app's GYB_API_HOST setting at it. */
    public CollectLocationServer startServer(Map<String, Integer> statuses, Float fenceThreshold) throws Exception {
        server = new CollectLocationServer(statuses, fenceThreshold);
        shadowOf(app.getPackageManager()).getInternalMutablePackageInfo(app.getPackageName()).applicationInfo.metaData.putString("GYB_API_HOST", server.getUrl());
        out.println("server " + server.getUrl());
        return server;
    }

    /** Runs what is pending until nothing more happens: main-looper work, the code's own threads, activity starts and results, service starts and stops. */
    public void settle() throws Exception {
        boolean busy = true;
        while (busy) {
            // Idling first runs the posted work, which may start threads, activities or services
            // for the other steps in this round.
            shadowOf(Looper.getMainLooper()).idle();
            // The non-short-circuit | makes all four steps run every round; the loop ends after a
            // round in which none of them did anything.
            busy = joinThreads() | launchActivities() | finishActivities() | runServices();
        }
        // Only the latest alert is checked, and only once the loop is quiet, so an alert replaced
        // within one settle is never printed.
        AlertDialog alert = ShadowAlertDialog.getLatestAlertDialog();
        if (alert != null && alert.isShowing() && alert != shownAlert) {
            shownAlert = alert;
            out.println("alert " + shadowOf(alert).getTitle() + ": " + shadowOf(alert).getMessage());
        }
        if (server != null) {
            // Prints each point the server received since the last settle, paired with the token
            // at the same index.
            for (; printedPoints < server.points.size(); printedPoints++) {
                out.println("POST " + server.tokens.get(printedPoints) + " " + server.points.get(printedPoints));
            }
        }
    }

    public Activity top() {
        return activities.isEmpty() ? activity : activities.get(activities.size() - 1);
    }

    /**
     * Newest launched activity first and the runtime's activity last: the order in which
     * permission answers and requester lookup search.
     */
    private List<Activity> stack() {
        List<Activity> stack = new ArrayList<>(activities);
        Collections.reverse(stack);
        stack.add(activity);
        return stack;
    }

    /** Waits for the threads the code started itself (new Thread). */
    private boolean joinThreads() throws InterruptedException {
        boolean joined = false;
        for (Thread thread : Thread.getAllStackTraces().keySet()) {
            // Only threads with the default Thread-N names, i.e. those created without a name, are
            // joined, for up to 10 s each; named threads are left alone.
            if (thread.getName().matches("Thread-\\d+")) {
                thread.join(10000);
                // True once any such thread has ended, so settle runs another round to handle what
                // it posted.
                joined |= !thread.isAlive();
            }
        }
        return joined;
    }

    private boolean launchActivities() {
        // Takes one started activity per call, so a round launches at most one; settle's loop
        // picks up the rest.
        ShadowActivity.IntentForResult started = shadowOf(app).getNextStartedActivityForResult();
        if (started == null) {
            return false;
        }
        // The stream stops at the first activity whose started-for-result flag is set and clears
        // only the flags it has checked; when no flag is set, the top screen becomes the
        // requester.
        Activity requester = stack().stream().filter(UniHost::startedForResult).findFirst().orElse(top());
        // An implicit intent is not launched, only printed, except for the permission request,
        // which stays silent for answerPermissions.
        if (started.intent.getComponent() == null) {
            // the system's own screens: the permission dialog (answered by answerPermissions), settings
            if (!PackageManager.ACTION_REQUEST_PERMISSIONS.equals(started.intent.getAction())) {
                out.println("opens " + started.intent.getAction() + " " + started.intent.getData());
            }
            return true;
        }
        out.println("activity " + classOf(started.intent).getSimpleName());
        // setup runs the full start-up lifecycle with the started intent, so the new screen's
        // getIntent() carries the caller's extras.
        ActivityController<? extends Activity> controller = Robolectric.buildActivity(classOf(started.intent), started.intent).setup();
        controllers.put(controller.get(), controller);
        requesters.put(controller.get(), requester);
        requestCodes.put(controller.get(), started.requestCode);
        activities.add(controller.get());
        return true;
    }

    private boolean finishActivities() {
        // Iterates over a copy, because finished activities are removed from the list during the
        // loop.
        for (Activity finished : new ArrayList<>(activities)) {
            if (!finished.isFinishing()) {
                continue;
            }
            activities.remove(finished);
            // The finished activity is taken through pause, stop and destroy before its result is
            // handed on.
            controllers.remove(finished).pause().stop().destroy();
            Activity requester = requesters.remove(finished);
            int requestCode = requestCodes.remove(finished);
            int code = shadowOf(finished).getResultCode();
            Intent data = shadowOf(finished).getResultIntent();
            out.println("finished " + finished.getClass().getSimpleName() + " " + code);
            // A plain start finishes without delivering a result, and the scan goes on to the next
            // finished activity.
            if (requestCode < 0) {
                continue;
            }
            if (requester == activity) {
                modules.values().forEach(m -> m.onActivityResult(requestCode, code, data));
            } else {
                // A launched requester gets the result through its shadow's receiveResult, keyed
                // by the intent the finished activity was started with.
                shadowOf(requester).receiveResult(finished.getIntent(), code, data);
            }
            // Returns after one delivered result, so the next round idles the looper before
            // another result is delivered.
            return true;
        }
        return false;
    }

    private boolean runServices() {
        boolean busy = false;
        for (Map.Entry<Class<?>, ServiceController<? extends Service>> entry : new ArrayList<>(services.entrySet())) {
            // A service that stopped itself is destroyed and forgotten, so a later start creates a
            // fresh instance.
            if (shadowOf(entry.getValue().get()).isStoppedBySelf()) {
                entry.getValue().destroy();
                services.remove(entry.getKey());
                out.println("stopped " + entry.getKey().getSimpleName());
                busy = true;
            }
        }
        // Takes one started service per call, as launchActivities does for activities.
        Intent start = shadowOf(app).getNextStartedService();
        if (start == null) {
            return busy;
        }
        Class<? extends Service> type = classOf(start);
        ServiceController<? extends Service> controller = services.get(type);
        if (controller == null) {
            controller = Robolectric.buildService(type, start).create();
            services.put(type, controller);
            out.println("service " + type.getSimpleName() + " " + start.getExtras());
        }
        // Every start, first or repeated, delivers onStartCommand with that start's intent and the
        // next start id.
        controller.withIntent(start).startCommand(0, ++startId);
        return true;
    }

    /** Whether the activity called startActivityForResult since last asked: Android's own flag for it, cleared here. */
    private static boolean startedForResult(Activity activity) {
        try {
            // A private field of Activity reached by reflection; resetting it to false stops one
            // start from being credited to the same activity twice.
            Field started = Activity.class.getDeclaredField("mStartedActivity");
            started.setAccessible(true);
            boolean was = started.getBoolean(activity);
            started.setBoolean(activity, false);
            return was;
        } catch (ReflectiveOperationException e) {
            throw new IllegalStateException(e);
        }
    }

    private View find(View view, String text) {
        // A TextView, which includes Button, matches on its text; any other view matches on its
        // content description, with a missing description treated as empty.
        if (text.contentEquals(view instanceof TextView ? ((TextView) view).getText() : view.getContentDescription() == null ? "" : view.getContentDescription())) {
            return view;
        }
        // Children are searched in index order, so the first match in depth-first order wins.
        for (int i = 0; view instanceof ViewGroup && i < ((ViewGroup) view).getChildCount(); i++) {
            View found = find(((ViewGroup) view).getChildAt(i), text);
            if (found != null) {
                return found;
            }
        }
        return null;
    }

    @SuppressWarnings("unchecked")
    private static <T> Class<T> classOf(Intent intent) {
        try {
            // The intent must name a component; its class name is loaded as is.
            return (Class<T>) Class.forName(intent.getComponent().getClassName());
        } catch (ClassNotFoundException e) {
            throw new IllegalStateException(e);
        }
    }
}
