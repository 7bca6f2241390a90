package com.ixrizo.uniplugin.gyb_camera;

import android.app.Activity;
import android.content.Intent;
import android.util.Log;

import com.ixrizo.uniplugin.gyb_camera.ui.CameraActivity;

import io.dcloud.feature.uniapp.annotation.UniJSMethod;
import io.dcloud.feature.uniapp.common.UniModule;

import java.util.Date;
import java.util.HashMap;
import java.util.Map;

/**
 * 带遮罩相机的原生Uni模块
 */
public class GybCameraModule extends UniModule {
    String TAG="GybCameraModule";
    /**
     * onActivityResult recognizes the camera result by this code and RESULT_OK.
     */
    public static int REQUEST_CODE=1000;
    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        // Only a confirmed capture comes back with RESULT_OK and the filePath extra; leaving the
        // camera with back or cancel fires nothing.
        if(requestCode == REQUEST_CODE && resultCode == Activity.RESULT_OK){
            String filePath = data.getStringExtra("filePath");
            Date date = new Date();
            Map<String,Object> mapData = new HashMap<>();
            String uri="file://"+filePath+"?t="+date.getTime();
            mapData.put("filePath",uri);
            mWXSDKInstance.fireGlobalEventCallback("Event_GybCamera",mapData);
            Log.e("TestModule", "原生页面返回:"+uri);
        }else {
            super.onActivityResult(requestCode, resultCode, data);
        }
    }
    /**
     * JS调用：打开带遮罩的相机页面
     * @param mask 传给相机页面的遮罩参数
     */
    @UniJSMethod(uiThread = true)
    public void openMaskCamera(String mask) {
        // Nothing starts, and no event ever fires, unless the instance context is an Activity.
        if(mUniSDKInstance != null && mUniSDKInstance.getContext() instanceof Activity){
            Intent intent= new Intent(mUniSDKInstance.getContext(),CameraActivity.class);
            intent.putExtra("mask",mask);
            ((Activity) mUniSDKInstance.getContext()).startActivityForResult(intent,REQUEST_CODE);
        }
    }
}
