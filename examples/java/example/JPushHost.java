package example;

import android.app.Application;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Bundle;
import android.os.Looper;

import com.alibaba.fastjson.JSONObject;

import cn.jpush.android.thirdpush.nio.helper.NioPushHelper;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.Shadows;
import org.robolectric.shadows.ShadowBuild;

/**
 * Plays JPush's part for the NIO helper under Robolectric, and no more: on a NIO phone it calls
 * register2 with the app id of -Dnio.appid (as JPush's config bundle), lets NIO's push service
 * deliver, and prints the actions that JPush receives.
 */
@RunWith(RobolectricTestRunner.class)
public class JPushHost {
    @Test
    public void run() {
        Application app = RuntimeEnvironment.getApplication();
        ShadowBuild.setManufacturer("NIO");
        IntentFilter actions = new IntentFilter();
        for (String action : new String[]{"action_send_exception", "action_register_token", "action_notification_arrived", "action_notification_clicked", "intent.plugin.platform.ON_MESSAGING"}) {
            actions.addAction(action);
        }
        app.registerReceiver(new BroadcastReceiver() {
            @Override
            public void onReceive(Context context, Intent intent) {
                JSONObject extras = new JSONObject();
                for (String key : intent.getExtras().keySet()) {
                    extras.put(key, intent.getExtras().get(key));
                }
                System.out.println(intent.getAction() + " " + extras);
            }
        }, actions);

        Bundle config = new Bundle();
        config.putString("nio_push_app_id", System.getProperty("nio.appid", "appid=10086"));
        NioPushHelper.register2(app, config);
        Shadows.shadowOf(Looper.getMainLooper()).idle();
        System.out.println("getRid2 " + NioPushHelper.getRid2(app));
    }
}
