package cn.jpush.android.api;

import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.text.TextUtils;

import java.math.BigInteger;
import java.nio.charset.StandardCharsets;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;

/**
 * Stand-in for JPush's interface to its vendor plug-ins. An action that a plug-in hands to JPush
 * goes out as a broadcast within the app: the action's name as the intent's action, its bundle
 * as the extras.
 */
public class JThirdPlatFormInterface {
    public static void doAction(Context context, String action, Bundle bundle) {
        context.sendBroadcast(new Intent(action).setPackage(context.getPackageName()).putExtras(bundle));
    }

    public static void sendActionByJCore(Context context, Bundle bundle, String action) {
        doAction(context, action, bundle);
    }

    /** SHA-256 of the text, in hex. */
    public static String toHash(String text) {
        try {
            byte[] digest = MessageDigest.getInstance("SHA-256").digest(text.getBytes(StandardCharsets.UTF_8));
            return String.format("%064x", new BigInteger(1, digest));
        } catch (NoSuchAlgorithmException e) {
            return "";
        }
    }

    /** The same id for the same msgId; defaultId when there is no msgId. */
    public static int getNofiticationID(String msgId, int defaultId) {
        return TextUtils.isEmpty(msgId) ? defaultId : msgId.hashCode() & Integer.MAX_VALUE;
    }
}
