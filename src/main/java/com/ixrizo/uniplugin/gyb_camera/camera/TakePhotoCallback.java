/*
 * Receives a photo's outcome as bytes, a bitmap, an Image or a path; Camera2Helper delivers only
 * the bitmap form.
 */
package com.ixrizo.uniplugin.gyb_camera.camera;

import android.graphics.Bitmap;
import android.media.Image;

public interface TakePhotoCallback {
    void onCaptureData(boolean shotSuccess,byte[] bytes);
    void onCaptureData(boolean shotSuccess,Bitmap bitmap);
    void onCaptureData(boolean shotSuccess, Image image);
    void onCapture(boolean shotSuccess,String path);
}
