/*
 * Full-screen capture screen that lays a document-shaped mask over the camera preview and sends
 * each shot to ResultActivity. onCreate reads the "mask" extra and asks for permissions, but the
 * layout and camera are set up only once the camera permission is held, either at once or from the
 * permission result. The shared Camera2Helper singleton follows this activity's lifecycle for
 * preview, capture and release, and reports back through the TakePhotoCallback methods. Image and
 * Bitmap captures are written to one file and opened in ResultActivity for a result, and a result
 * code of 0 from there ends this screen with that data.
 */
package com.ixrizo.uniplugin.gyb_camera.ui;

import android.Manifest;
import android.app.Activity;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.hardware.camera2.CameraManager;
import android.media.Image;
import android.os.Build;
import android.os.Bundle;
import android.view.MotionEvent;
import android.view.View;
import android.view.Window;
import android.view.WindowManager;
import android.widget.ImageButton;
import android.widget.Toast;

import androidx.core.app.ActivityCompat;

import com.ixrizo.uniplugin.gyb_camera.R;
import com.ixrizo.uniplugin.gyb_camera.camera.Camera2Helper;
import com.ixrizo.uniplugin.gyb_camera.camera.TakePhotoCallback;
import com.ixrizo.uniplugin.gyb_camera.utils.PermisionUtils;
import com.ixrizo.uniplugin.gyb_camera.views.CameraSurfaceView;

import java.io.BufferedOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.nio.ByteBuffer;
import java.util.HashMap;
import java.util.Map;

public class CameraActivity extends Activity implements TakePhotoCallback {
    private CameraSurfaceView surfaceView;
    private String maskType;
    private ImageButton imgPhoto;
    /**
     * Request code used both for the permission request and for the switch in
     * onRequestPermissionsResult; only this value leads to camera setup.
     */
    private static final int PERMISSIONS_CODE = 656;
    /**
     * Drawable resource for each mask key, looked up with the "mask" extra.
     */
    private Map<String, Integer> maskMap;
    /**
     * Value for each mask key that is passed on to the surface view's setMaskOrientation: 90 for
     * most keys and 0 for the two driver_qualification keys.
     */
    private Map<String, Integer> maskOrientation;
    /**
     * Request code for the ResultActivity launches in onCaptureData; onActivityResult ignores
     * results that carry any other code.
     */
    private Integer RESULT_REQUEST_CODE = 203;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        //透明状态栏
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
            // Translucent status bar
            Window window = getWindow();
            // LAYOUT_FULLSCREEN with LAYOUT_STABLE lets content draw under the status bar, and the
            // translucent flag must be cleared with system bar backgrounds enabled for the
            // transparent status bar colour to take effect.
            int flags = View.SYSTEM_UI_FLAG_LAYOUT_FULLSCREEN | View.SYSTEM_UI_FLAG_LAYOUT_STABLE;
            window.clearFlags(WindowManager.LayoutParams.FLAG_TRANSLUCENT_STATUS);
            window.getDecorView().setSystemUiVisibility(flags);
            window.addFlags(WindowManager.LayoutParams.FLAG_DRAWS_SYSTEM_BAR_BACKGROUNDS);
            window.setStatusBarColor(Color.TRANSPARENT);
        }else if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.KITKAT) {
            // KitKat has no status bar colour API, so only the translucent flag is set.
            getWindow().addFlags( WindowManager.LayoutParams.FLAG_TRANSLUCENT_STATUS);
        }
        //全屏
        getWindow().setFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN, WindowManager.LayoutParams.FLAG_FULLSCREEN);
        Intent intent = getIntent();
        // Null when the extra is absent; it must match a key in both maps, because the Integers
        // looked up in initCamera are unboxed into initView's int parameters.
        maskType = intent.getStringExtra("mask");
        initMaskMap();
        // request permissions
        PermisionUtils.CheckPermissions(this, PERMISSIONS_CODE, new String[]{
                Manifest.permission.READ_EXTERNAL_STORAGE,
                Manifest.permission.WRITE_EXTERNAL_STORAGE,
                Manifest.permission.CAMERA
        });
        // Camera setup waits only for the camera permission, and the storage permissions are not
        // needed here; if the camera permission is not yet granted, initCamera runs later from
        // onRequestPermissionsResult.
        if (ActivityCompat.checkSelfPermission(this, Manifest.permission.CAMERA) == PackageManager.PERMISSION_GRANTED) {
            initCamera();
        }
    }


    /**
     * 打开相机
     */
    private void initCamera() {
        // The layout is inflated here rather than in onCreate, so it exists only once the camera
        // permission is held; the findViewById calls in initView depend on it.
        setContentView(R.layout.activity_id_photo);
        // Gives the singleton helper the system camera service before the surface view and mask
        // are configured.
        Camera2Helper.getInstance(this).setCameraManager((CameraManager) this.getSystemService(CAMERA_SERVICE));
        initView(maskMap.get(maskType), maskOrientation.get(maskType));
    }

    // mask Map
    private void initMaskMap() {
        this.maskMap = new HashMap<>();
        this.maskMap.put("id_photo", R.drawable.id_photo);
        this.maskMap.put("id_emblem", R.drawable.id_emblem);
        this.maskMap.put("driver_main", R.drawable.driver_main);
        this.maskMap.put("driver_second", R.drawable.driver_second);
        this.maskMap.put("driver_qualification", R.drawable.driver_qualification);
        this.maskMap.put("driver_qualification_second", R.drawable.driver_qualification_second);
        this.maskMap.put("vehicle_main", R.drawable.vehicle_main);
        this.maskMap.put("vehicle_second", R.drawable.vehicle_second);
        this.maskMap.put("vehicle_inspect", R.drawable.vehicle_inspect);
        this.maskMap.put("business_license", R.drawable.business_license);
        this.maskMap.put("transport_license", R.drawable.transport_license);
        this.maskMap.put("transport_certificate", R.drawable.transport_certificate);
        this.maskMap.put("transport_certificate_second", R.drawable.transport_certificate_second);
        this.maskMap.put("bankcard", R.drawable.bankcard);

        this.maskOrientation = new HashMap<>();
        this.maskOrientation.put("id_photo", 90);
        this.maskOrientation.put("id_emblem", 90);
        this.maskOrientation.put("driver_main", 90);
        this.maskOrientation.put("driver_second", 90);
        this.maskOrientation.put("driver_qualification", 0);
        this.maskOrientation.put("driver_qualification_second", 0);
        this.maskOrientation.put("vehicle_main", 90);
        this.maskOrientation.put("vehicle_second", 90);
        this.maskOrientation.put("vehicle_inspect", 90);
        this.maskOrientation.put("business_license", 90);
        this.maskOrientation.put("transport_license", 90);
        this.maskOrientation.put("transport_certificate", 90);
        this.maskOrientation.put("transport_certificate_second", 90);
        this.maskOrientation.put("bankcard", 90);
    }

    /**
     * 设置control事件
     */
    private void initView(final int maskResource, int orientation) {
        this.surfaceView = findViewById(R.id.id_photo);
        this.surfaceView.setMaskBitmap(maskResource);
        this.surfaceView.setMaskOrientation(orientation);
        this.imgPhoto = this.findViewById(R.id.img_photo);
        // Swaps the button image by touch state: ACTION_DOWN shows the selector image and every
        // other action, including MOVE and UP, shows the normal one; returning false lets the view
        // handle the touch itself, so the click listener below still fires.
        this.imgPhoto.setOnTouchListener(new View.OnTouchListener() {
            @Override
            public boolean onTouch(View v, MotionEvent event) {
                if (event.getAction() == MotionEvent.ACTION_DOWN) {
                    imgPhoto.setImageResource(R.mipmap.img_photo_selector);
                } else {
                    imgPhoto.setImageResource(R.mipmap.img_photo_nomal);
                }
                return false;
            }
        });
        this.imgPhoto.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // The capture runs in the helper, which reports back through onCapture or one of
                // the onCaptureData overloads on this activity.
                Camera2Helper.getInstance(CameraActivity.this).takePicture(CameraActivity.this);
            }
        });
    }

    @Override
    protected void onPause() {
        super.onPause();
        // Preview stops whenever the activity leaves the foreground and restarts in onResume
        // through the same singleton.
        Camera2Helper.getInstance(this).stopPreview();
    }

    @Override
    protected void onResume() {
        super.onResume();
        Camera2Helper.getInstance(this).rePreview();
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        Camera2Helper.getInstance(this).releaseCamera();
        // the helper outlives this screen: it keeps no view of it
        Camera2Helper.getInstance(this).setMaskSurfaceView(null);
    }

    /*权限校验*/
    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        super.onRequestPermissionsResult(requestCode, permissions, grantResults);
        switch (requestCode) {
            case PERMISSIONS_CODE://判断相机权限
                // Only the CAMERA entry matters here; results for the storage permissions are not
                // acted on.
                for (int i = 0; i < permissions.length; i++) {
                    if (permissions[i].equals(Manifest.permission.CAMERA)) {
                        if (grantResults[i] == PackageManager.PERMISSION_GRANTED) {
                            initCamera();
                        }
                    }
                }
                break;
        }
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // Results from other request codes, and results with no data, are dropped.
        if(requestCode != this.RESULT_REQUEST_CODE || data == null) return;
        // Result code 0 is forwarded with the same data as this activity's RESULT_OK result, and
        // the camera closes. Any other code keeps the camera open for another shot.
        if(resultCode == 0){
            setResult(RESULT_OK, data);
            finish();
        }
    }

    @Override
    public void onCapture(boolean isSuccess, String savePath) {
        // On success, ResultActivity is started without waiting for a result and this screen
        // finishes, unlike the onCaptureData paths, which keep it open; on failure only a toast is
        // shown and the camera stays up.
        if(isSuccess){
            // 拍照成功，跳转结果页面
            Intent intent = new Intent(this, ResultActivity.class);
            intent.putExtra("image", savePath);
            startActivity(intent);
            finish();
        }else{
            Toast.makeText(this, "拍照失败", Toast.LENGTH_SHORT).show();
        }
    }

    /**
     * Byte-array captures are ignored.
     */
    @Override
    public void onCaptureData(boolean isSuccess, byte[] data) {

    }

    @Override
    public void onCaptureData(boolean isSuccess, Image image) {
        // The file name is fixed, so each capture overwrites the previous one in the app-specific
        // external files directory.
        File file = new File(getExternalFilesDir(null), "camera-take"+".jpg");
        try {
            FileOutputStream fileOutputStream = new FileOutputStream(file);
            BufferedOutputStream bufferedOutputStream = new BufferedOutputStream(fileOutputStream);
            // The remaining bytes of the first plane are copied into the .jpg file unchanged, with
            // no re-encoding.
            ByteBuffer byteBuffer = image.getPlanes()[0].getBuffer();
            byte [] arr = new byte[byteBuffer.remaining()];
            byteBuffer.get(arr);
            fileOutputStream.write(arr, 0, arr.length);
            fileOutputStream.close();
            bufferedOutputStream.flush();
            bufferedOutputStream.close();
            String imagePath = file.getAbsolutePath();
            // 拍照成功，跳转结果页面
            Intent intent = new Intent(this, ResultActivity.class);
            intent.putExtra("image", imagePath);
            // This activity stays open; onActivityResult decides from the returned code whether to
            // finish.
            startActivityForResult(intent, RESULT_REQUEST_CODE);
        } catch (Exception e) {
            // Any exception while writing or launching ends in a toast and no navigation.
            Toast.makeText(this, "拍照失败", Toast.LENGTH_SHORT).show();
        }
    }

    @Override
    public void onCaptureData(boolean isSuccess, Bitmap bitmap) {
        File file = new File(getExternalFilesDir(null), "camera-take"+".jpg");
        FileOutputStream fileOutputStream = null;
        BufferedOutputStream bufferedOutputStream = null;
        try {
            fileOutputStream = new FileOutputStream(file);
            bufferedOutputStream = new BufferedOutputStream(fileOutputStream);
            // Encodes the bitmap as JPEG at quality 100; the streams are flushed and closed before
            // the path is passed on, so ResultActivity gets the complete file.
            bitmap.compress(Bitmap.CompressFormat.JPEG,100,bufferedOutputStream);
            bufferedOutputStream.flush();
            bufferedOutputStream.close();
            fileOutputStream.close();
            String imagePath = file.getAbsolutePath();
            // 拍照成功，跳转结果页面
            Intent intent = new Intent(this, ResultActivity.class);
            intent.putExtra("image", imagePath);
            startActivityForResult(intent, RESULT_REQUEST_CODE);
        }catch (Exception e){
            Toast.makeText(this, "拍照失败", Toast.LENGTH_SHORT).show();
        }
    }
}
