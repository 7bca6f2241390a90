package com.oblazo.wlhy;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;

import com.alibaba.fastjson.JSONObject;

import io.dcloud.PandoraEntryActivity;
import io.dcloud.feature.uniapp.UniSDKInstance;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

import java.util.ArrayList;
import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class PermissionJobsTest {
    @Test
    public void hasNormalLocationPermAnswersFromForegroundPermission() {
        PandoraEntryActivity activity = Robolectric.setupActivity(PandoraEntryActivity.class);
        GybNativeModule module = new GybNativeModule();
        module.mUniSDKInstance = module.mWXSDKInstance = new UniSDKInstance(activity);
        List<Object> answers = new ArrayList<>();
        module.hasNormalLocationPerm(new JSONObject(), answers::add);
        shadowOf(activity.getApplication()).grantPermissions(Manifest.permission.ACCESS_FINE_LOCATION);
        module.hasNormalLocationPerm(new JSONObject(), answers::add);
        assertEquals(List.of(false, true), answers);
    }
}
