/*
 * Receives the vendor push SDK's callbacks and forwards them through NioPushHelper. Notification
 * arrival and click become message actions. Registration success reports code "0" and then the
 * token, while registration failure reports the numeric code. Pass-through messages are reshaped
 * into a Bundle sent through JCore, and cancel and unregister events are only logged. Every
 * forward uses NioPushHelper.appContext, which is set by NioPushHelper.init.
 */
package cn.jpush.android.thirdpush.nio.helper;

import android.os.Bundle;
import android.text.TextUtils;

import cn.jpush.android.api.JThirdPlatFormInterface;
import cn.jpush.android.helper.Logger;

import com.skyui.push.sdk.IPushCallback;

import org.json.JSONObject;

public class NioPushCallback implements IPushCallback {
        @Override
        public void onNotificationMessageArrived(String msgId, String content) {
            Logger.ke(NioPushHelper.TAG,"onNotificationMessageArrived msgId="+msgId+" appData="+content);

            // An empty msgId makes sendMessageAction drop the event; content is passed on as the
            // raw string.
            NioPushHelper.sendMessageAction(msgId,content,"action_notification_arrived");
        }

        @Override
        public void onNotificationMessageCancel(String msgId, String content) {
            Logger.ke(NioPushHelper.TAG,"onNotificationMessageCancel msgId="+msgId+" appData="+content);
        }

        @Override
        public void onNotificationMessageClicked(int type, String msgId, String content) {
            // The click type is only logged; every click is forwarded with the same action.
            Logger.ke(NioPushHelper.TAG,"onNotificationMessageClicked msgId="+msgId+" appData="+content+" clickType=" +type);

            /* 异步提示：推送消息点击回调 */
            NioPushHelper.sendMessageAction(msgId,content,"action_notification_clicked");
        }

        @Override
        public void onRegister(String regID) {
            Logger.ke(NioPushHelper.TAG,"onRegister rid="+ regID);
            // Code "0" goes through the exception channel before the token, as the success
            // counterpart of the codes sent from onRegisterError.
            NioPushHelper.reportError("0");
            NioPushHelper.reportToken(regID);
        }

        @Override
        public void onRegisterError(int code, String error) {
            Logger.ke(NioPushHelper.TAG,"onRegister code="+ code +" message="+error);
            NioPushHelper.reportError(""+code);
        }

        @Override
        public void onUnRegister(String regID) {
            Logger.ke(NioPushHelper.TAG,"onUnRegister rid="+ regID);
        }

        @Override
        public void onUnRegisterError(int code, String error) {
            Logger.ke(NioPushHelper.TAG,"onUnRegisterError code="+ code+" message="+error);
        }

        @Override
        public void onReceivePassThroughMessage(String msgId, String content) {
            Logger.ke(NioPushHelper.TAG,"onReceivePassThroughMessage msgId="+msgId+" appData="+content);
            // Null or empty content is ignored without any report.
            if (!TextUtils.isEmpty(content)){
                try {
                    JSONObject mJson = new JSONObject(content);
                    Bundle bundle = new Bundle();
                    // getString throws when either key is missing, so such a message lands in the
                    // catch below and nothing is sent.
                    bundle.putString("appId", mJson.getString("appId"));
                    bundle.putString("senderId", mJson.getString("senderId"));
                    // Removing the two routing keys leaves only the payload, e.g.
                    // {"appId":"a","senderId":"s","k":"v"} yields JMessageExtra {"k":"v"}.
                    mJson.remove("appId");
                    mJson.remove("senderId");
                    bundle.putString("JMessageExtra", mJson.toString());
                    // Same platform value that NioPushHelper.getPlatform returns.
                    bundle.putByte("platform",(byte)16);
                    JThirdPlatFormInterface.sendActionByJCore(NioPushHelper.appContext,bundle,"intent.plugin.platform.ON_MESSAGING");
                }catch (Throwable throwable){
                    Logger.ke(NioPushHelper.TAG,"onNotificationMessageArrived Throwable="+throwable);
                }
            }
        }

}
