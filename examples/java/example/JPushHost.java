/*
 * Drives the NIO push helper from a script of one JSON object per line under Robolectric, and
 * prints what JPush would receive. run registers a single receiver for the five JPush actions
 * before it reads any line, so broadcasts sent while a line runs are printed with all their
 * extras. Each script line is echoed and handed to line, which picks the manufacturer, app-key,
 * helper-call or callback branch. The main looper is then idled, so queued broadcasts are
 * delivered before the next line is read. A nio line needs the callback that an earlier register2
 * line left on the push agent, so the order of lines matters.
 */
package example;

import android.app.Application;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Bundle;
import android.os.Looper;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONArray;
import com.alibaba.fastjson.JSONObject;
import com.skyui.push.sdk.IPushCallback;
import com.skyui.push.sdk.SkyPushAgent;

import cn.jpush.android.thirdpush.nio.helper.NioPushHelper;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.Shadows;
import org.robolectric.shadows.ShadowBuild;

import java.lang.reflect.Method;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Paths;

/**
 * Plays JPush's part for the NIO helper under Robolectric, and no more: it runs the file named by
 * -Dcalls (one JSON object a line): set-up lines for the phone's maker and JPush's app key, JPush's
 * calls to NioPushHelper with what they return, and NIO's push service calling the callback that
 * register2 registered. It prints the actions that JPush receives.
 */
@RunWith(RobolectricTestRunner.class)
public class JPushHost {
    private final Application app = RuntimeEnvironment.getApplication();

    @Test
    public void run() throws Exception {
        IntentFilter actions = new IntentFilter();
        // Only these actions reach the receiver, so a broadcast under any other action is never
        // printed.
        for (String action : new String[]{"action_send_exception", "action_register_token", "action_notification_arrived", "action_notification_clicked", "intent.plugin.platform.ON_MESSAGING"}) {
            actions.addAction(action);
        }
        app.registerReceiver(new BroadcastReceiver() {
            @Override
            public void onReceive(Context context, Intent intent) {
                JSONObject extras = new JSONObject();
                // Every extra is copied into one JSON object, so a single printed line holds the
                // action and all its extras, e.g. action_send_exception {"code":"0"}.
                for (String key : intent.getExtras().keySet()) {
                    extras.put(key, intent.getExtras().get(key));
                }
                System.out.println(intent.getAction() + " " + extras);
            }
        }, actions);
        // Blank lines and lines starting with # are skipped without being echoed; every other line
        // must parse as one JSON object.
        for (String line : Files.readAllLines(Paths.get(System.getProperty("calls")), StandardCharsets.UTF_8)) {
            if (!line.isBlank() && !line.startsWith("#")) {
                System.out.println("> " + line);
                line(JSON.parseObject(line));
                // Idling after each line delivers the broadcasts that line queued, so their output
                // appears under the echoed line that caused them.
                Shadows.shadowOf(Looper.getMainLooper()).idle();
            }
        }
    }

    /** One line of a calls file. */
    private void line(JSONObject line) throws Exception {
        // The first key present decides the branch, checked in the order manufacturer, appkey,
        // jpush, nio; a line with none of them throws.
        if (line.containsKey("manufacturer")) {
            ShadowBuild.setManufacturer(line.getString("manufacturer"));
        } else if (line.containsKey("appkey")) {
            Shadows.shadowOf(app.getPackageManager()).getInternalMutablePackageInfo(app.getPackageName()).applicationInfo.metaData.putString("JPUSH_APPKEY", line.getString("appkey"));
        } else if (line.containsKey("jpush")) {
            // register2 takes JPush's config bundle; the queries take only the context
            JSONObject values = line.getJSONObject("config");
            Bundle config = new Bundle();
            if (values != null) {
                values.keySet().forEach(key -> config.putString(key, values.getString(key)));
            }
            // A config object selects the (Context, Bundle) overload and its absence selects
            // (Context), e.g. {"jpush":"register2","config":{"nio_push_app_id":"appid=10086"}}
            // calls register2(app, bundle), while {"jpush":"getRid2"} calls getRid2(app); every
            // config value is put as a string.
            Method method = values == null ? NioPushHelper.class.getMethod(line.getString("jpush"), Context.class) : NioPushHelper.class.getMethod(line.getString("jpush"), Context.class, Bundle.class);
            // The null target means only static helper methods can be called this way.
            Object result = values == null ? method.invoke(null, app) : method.invoke(null, app, config);
            // Void methods print nothing; any other method prints its name and result, e.g.
            // getRid2 null before a token exists.
            if (method.getReturnType() != void.class) {
                System.out.println(method.getName() + " " + result);
            }
        } else if (line.containsKey("nio")) {
            IPushCallback callback = SkyPushAgent.getPushService().getPushCallback();
            if (callback == null) {
                throw new IllegalStateException("no callback registered: register2 first");
            }
            JSONArray args = line.getJSONArray("args");
            for (Method method : IPushCallback.class.getMethods()) {
                // The first public callback method with this name and argument count is used, and
                // each JSON argument is converted to that method's declared parameter type, e.g.
                // [1001, "text"] against (int, String) gives 1001 and "text".
                if (method.getName().equals(line.getString("nio")) && method.getParameterCount() == args.size()) {
                    Object[] values = new Object[args.size()];
                    for (int i = 0; i < values.length; i++) {
                        values[i] = args.getObject(i, method.getParameterTypes()[i]);
                    }
                    method.invoke(callback, values);
                    return;
                }
            }
            throw new IllegalArgumentException("no callback method " + line.getString("nio") + " with " + args.size() + " arguments");
        } else {
            throw new IllegalArgumentException("unknown line " + line);
        }
    }
}
