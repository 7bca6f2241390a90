/*
 * Opens the first camera that does not face front, shows its preview on a SurfaceTexture and takes
 * stills that are cropped to a mask rectangle. openCamera picks a preview size with
 * getOptimalSize, shrinks the mask view to that size's aspect ratio in surfaceResize, builds a
 * JPEG ImageReader and then asks the CameraManager to open the device. stateCallback.onOpened runs
 * startPreview, which builds one session that feeds both the texture and the reader. takePicture
 * sends one preview-style frame, and its completion starts a still capture. The reader's listener
 * crops that still, rotates it when needed and passes the bitmap to the stored callback. The
 * manager, mask size, mask rect and mask view setters must run before openCamera, because its
 * steps and the listener read those fields.
 */
package com.ixrizo.uniplugin.gyb_camera.camera;

import android.Manifest;
import android.annotation.SuppressLint;
import android.content.Context;
import android.content.pm.PackageManager;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.ImageFormat;
import android.graphics.Matrix;
import android.graphics.Rect;
import android.graphics.SurfaceTexture;
import android.hardware.camera2.CameraAccessException;
import android.hardware.camera2.CameraCaptureSession;
import android.hardware.camera2.CameraCharacteristics;
import android.hardware.camera2.CameraDevice;
import android.hardware.camera2.CameraManager;
import android.hardware.camera2.CameraMetadata;
import android.hardware.camera2.CaptureRequest;
import android.hardware.camera2.TotalCaptureResult;
import android.hardware.camera2.params.StreamConfigurationMap;
import android.media.Image;
import android.media.ImageReader;
import android.media.ToneGenerator;
import android.util.Size;
import android.util.SparseIntArray;
import android.view.Surface;
import android.widget.Toast;

import androidx.annotation.NonNull;
import androidx.core.app.ActivityCompat;

import com.ixrizo.uniplugin.gyb_camera.views.CameraSurfaceView;

import java.nio.ByteBuffer;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

public class Camera2Helper {

    private final String TAG = Camera2Helper.class.getSimpleName();

    /**
     * 预览宽高
     */
    private Size previewSize;

    /**
     * ImageReader
     */
    private ImageReader imageReader;

    /**
     * 相机管理器
     */
    private CameraManager cameraManager;

    /**
     * 相机设备
     */
    private CameraDevice cameraDevice;
    /**
     * Id of the camera chosen in openCamera, stored before the manager is asked to open it.
     */
    private String cameraId;

    /**
     * 预览会话对象
     */
    private CameraCaptureSession previewSession;

    /**
     * 预览采集请求对象
     */
    private CaptureRequest previewRequest;
    private CaptureRequest.Builder previewRequestBuilder;

    private boolean isPreview;

    private ToneGenerator tone;
    private Context mContext;

    /**
     * Private, so the only instance comes from getInstance.
     */
    private Camera2Helper(Context context) {
        mContext = context;
    }

    public void setCameraManager(CameraManager cameraManager) {
        this.cameraManager = cameraManager;
    }

    private static Camera2Helper helper;

    /**
     * Builds one shared instance lazily with double-checked locking and keeps the application
     * context rather than the caller's. Once the instance exists, the context argument of later
     * calls is ignored.
     */
    public static Camera2Helper getInstance(Context context) {
        if (helper == null) {
            synchronized (Camera2Helper.class) {
                if (helper == null) {
                    helper = new Camera2Helper(context.getApplicationContext());
                }
            }
        }
        return helper;
    }

    public Camera2Helper setFlashState(Flashlight state) {
        return helper;
    }

    /**
     * Stores the mask view size in pixels; surfaceResize later overwrites both values with the
     * ratio-adjusted size, and the image listener scales mask coordinates by them.
     */
    public Camera2Helper setMaskSurfaceSize(int width, int height) {
        surfaceHeight = height;
        surfaceWidth = width;
        return helper;
    }

    private int surfaceWidth;
    private int surfaceHeight;

    /**
     * 设置取景框
     */
    public Camera2Helper setMaskRect(Rect rect) {
        // The rect's left and top are read as margins when a photo is cropped.
        maskRect = rect;
        return helper;
    }

    /**
     * 取景框
     */
    private Rect maskRect;

    /**
     * 取景框视图
     */
    private CameraSurfaceView surfaceView;

    public Camera2Helper setMaskSurfaceView(CameraSurfaceView mask) {
        surfaceView = mask;
        return helper;
    }

    /**
     * 打开相机
     *
     * @param width        预览宽
     * @param height       预览高
     */
    @SuppressLint("MissingPermission")
    public void openCamera(final SurfaceTexture texture, final int width, final int height, final int picmaxwidth, final int picmaxheight) {
        // A device that is already open is released first, so a repeat call starts again with a
        // new session and reader.
        try {
            if (cameraDevice != null) {
                releaseCamera();
            }
            // Without camera permission the method returns before opening anything; the lint
            // suppression on this method relies on this check.
            if (ActivityCompat.checkSelfPermission(mContext, Manifest.permission.CAMERA) != PackageManager.PERMISSION_GRANTED) {
                return;
            }
            String[] cameraIdList = cameraManager.getCameraIdList();
            for (String camid : cameraIdList) {
                CameraCharacteristics characteristics = cameraManager.getCameraCharacteristics(camid);
                //后置摄像头
                int facing = characteristics.get(CameraCharacteristics.LENS_FACING);
                // Front lenses are skipped; the loop breaks after the first other camera, so only
                // one device is opened.
                if (facing == CameraCharacteristics.LENS_FACING_FRONT) {
                    continue;
                }
                StreamConfigurationMap map = characteristics.get(CameraCharacteristics.SCALER_STREAM_CONFIGURATION_MAP);
                Size[] sizes = map.getOutputSizes(SurfaceTexture.class);

                previewSize = getOptimalSize(sizes, width, height);
                Toast.makeText(mContext, String.format("预览尺寸：%d * %d", previewSize.getWidth(), previewSize.getHeight()), Toast.LENGTH_LONG).show();
                cameraId = camid;

                // Runs after previewSize is set, because it reads the chosen preview ratio.
                surfaceResize();

                // The reader must exist before the device opens, since startPreview adds its
                // surface to the session.
                setupImageReader();

                // Opening is asynchronous; the device arrives in stateCallback.onOpened, which
                // starts the preview.
                cameraManager.openCamera(cameraId, stateCallback, null);
                break;
            }

        } catch (CameraAccessException e) {
            e.printStackTrace();
        }
        // The texture is stored here for startPreview. This direct call returns at once while no
        // device is open.
        surfaceTexture = texture;
        startPreview();
    }

    public void takePicture(TakePhotoCallback callback) {
        // The callback is kept for the image listener, which delivers the cropped bitmap once the
        // still arrives.
        this.takePhotoCallback = callback;
        lockFocus();
    }




    /**
     * 当预览尺寸与视图尺寸不匹配时，需要调整预览图
     * 原理：
     * 判断视图方向与预览图方向是否一致，如果不一致
     * 是否需要交换视图宽高，如果需要交换
     */
    private Boolean surfaceRotation = false;

    /**
     * Shrinks the mask size so it matches the preview ratio, with that ratio inverted first when
     * the two orientations differ. Example: mask 1080x2000 (0.54) and preview 1440x1080 (1.33)
     * differ, so the ratio becomes 0.75 and surfaceRotation is true; 0.54 is below 0.75, so the
     * height becomes 1080/0.75 = 1440 and the view is resized to 1080x1440.
     */
    private void surfaceResize() {

        surfaceRotation = false;

        // Needs the mask size from setMaskSurfaceSize and the preview size from openCamera.
        float surface = (float) surfaceWidth / surfaceHeight;
        float ratio = (float) previewSize.getWidth() / previewSize.getHeight();

        if (surface > 1 && ratio < 1 || (surface < 1 && ratio > 1)) {
            ratio = 1 / ratio;
            surfaceRotation = true;
        }
        // Only the side that is too long for the ratio is cut, so the new size always fits inside
        // the old one.
        if (surface > ratio) {
            surfaceWidth = (int) (surfaceHeight * ratio);
        } else {
            surfaceHeight = (int) (surfaceWidth / ratio);
        }
        surfaceView.resize(surfaceWidth, surfaceHeight);
    }


    /**
     * Closes the session, then the device, then the reader, and nulls each one, so a second call
     * does nothing and startPreview sees no device.
     */
    public void releaseCamera() {
        if (previewSession != null) {
            previewSession.close();
            previewSession = null;
        }
        if (cameraDevice != null) {
            cameraDevice.close();
            cameraDevice = null;
        }
        if (imageReader != null) {
            imageReader.close();
            imageReader = null;
        }
    }

    /**
     * Halts the repeating preview but keeps the session, so rePreview can resume it.
     */
    public void stopPreview() {
        if (previewSession != null) {
            try {
                previewSession.stopRepeating();
            } catch (CameraAccessException e) {
                e.printStackTrace();
            }
        }
    }


    /**
     * Resumes the preview with the saved request; it does nothing until a session has been
     * configured.
     */
    public void rePreview(){
        if (previewSession!=null && previewRequest!=null){
            try {
                previewSession.setRepeatingRequest(previewRequest, null, null);
            } catch (CameraAccessException e) {
                e.printStackTrace();
            }
        }
    }
    private SurfaceTexture surfaceTexture;

    /**
     * 开始预览画面
     */
    public void startPreview() {
        // Before the device opens this returns, and onOpened calls it again.
        if (cameraDevice == null) {
            return;
        }
        // The texture buffer is set to the chosen preview size so camera frames arrive at that
        // size.
        surfaceTexture.setDefaultBufferSize(previewSize.getWidth(), previewSize.getHeight());
        Surface surface = new Surface(surfaceTexture);
        try {
            //创建预览请求
            previewRequestBuilder = cameraDevice.createCaptureRequest(CameraDevice.TEMPLATE_PREVIEW);

            //FLASH_MODE_TORCH预览状态下打开闪关灯。
            previewRequestBuilder.set(CaptureRequest.FLASH_MODE, CameraMetadata.FLASH_MODE_OFF);
            previewRequestBuilder.set(CaptureRequest.CONTROL_AE_MODE, CaptureRequest.CONTROL_AE_MODE_ON_AUTO_FLASH);

            previewRequestBuilder.addTarget(surface);

            // Both surfaces go into one session, so stills can target the reader without a new
            // session. Configuration is asynchronous.
            cameraDevice.createCaptureSession(Arrays.asList(surface, imageReader.getSurface()), new CameraCaptureSession.StateCallback() {
                @Override
                public void onConfigured(@NonNull CameraCaptureSession session) {
                    try {
                        //创建预览请求
                        previewRequest = previewRequestBuilder.build();
                        previewSession = session;
                        previewSession.setRepeatingRequest(previewRequest, null, null);
                    } catch (CameraAccessException e) {
                        e.printStackTrace();
                    }
                }

                @Override
                public void onConfigureFailed(@NonNull CameraCaptureSession session) {

                }
            }, null);
        } catch (CameraAccessException e) {
            e.printStackTrace();
        }

    }


    /**
     * Sends one still-quality frame to the reader only. The repeating preview is stopped first, so
     * the preview stays frozen until rePreview is called.
     */
    private void capture() {
        try {
            CaptureRequest.Builder builder = cameraDevice.createCaptureRequest(CameraDevice.TEMPLATE_STILL_CAPTURE);
            builder.set(CaptureRequest.CONTROL_AE_MODE, CaptureRequest.CONTROL_AE_MODE_ON_AUTO_FLASH);
            builder.addTarget(imageReader.getSurface());
            CameraCaptureSession.CaptureCallback callback = new CameraCaptureSession.CaptureCallback() {
                @Override
                public void onCaptureCompleted(@NonNull CameraCaptureSession session, @NonNull CaptureRequest request, @NonNull TotalCaptureResult result) {
                }
            };
            previewSession.stopRepeating();
            previewSession.capture(builder.build(), callback, null);
        } catch (CameraAccessException e) {
            e.printStackTrace();
        }
    }


    /**
     * Fires when the single frame sent by lockFocus completes, and then starts the still capture.
     */
    private CameraCaptureSession.CaptureCallback captureCallback = new CameraCaptureSession.CaptureCallback() {
        @Override
        public void onCaptureCompleted(@NonNull CameraCaptureSession session, @NonNull CaptureRequest request, @NonNull TotalCaptureResult result) {
            super.onCaptureCompleted(session, request, result);
            capture();
        }
    };


    /**
     * Sends one frame with the preview settings to the texture; needs a configured session from
     * startPreview.
     */
    private void lockFocus() {
        try {
            previewSession.capture(previewRequestBuilder.build(), captureCallback, null);
        } catch (CameraAccessException e) {
            e.printStackTrace();
        }
    }


    /**
     * Picks the size whose short-to-long side ratio is closest to the target's. Example: target
     * 1080x1920 gives 0.5625; 1920x1080 scores 0 and 1440x1080 scores 0.1875, so 1920x1080 wins.
     * If no candidate qualifies, the first listed size is returned.
     */
    private Size getOptimalSize(Size[] sizeList, int width, int height) {

        //先筛选符合条件的尺寸
        List<Size> optional = new ArrayList<>();

        int minheight = 1000;
        int minwidth = 1000;
        for (Size size : sizeList) {
            // A size is kept when either side exceeds 1000 pixels.
            if (size.getWidth() > minwidth || size.getHeight() > minheight) {
                optional.add(size);
            }
        }
        //根据比例值取差值最小的对象来设置预览尺寸
        float min = 100000000;
        Size realSize = null;

        // Each ratio is folded to at most 1, so portrait and landscape sizes compare alike.
        float target = (float) width / height;
        if (target > 1) {
            target = 1 / target;
        }

        for (Size size : optional) {

            // Sizes with a side of 3000 or more are skipped.
            if (size.getWidth() >= 3000 || size.getHeight() >= 3000) {
                continue;
            }

            float ratio = (float) size.getWidth() / size.getHeight();
            if (ratio > 1) {
                ratio = 1 / ratio;
            }

            float raw = Math.abs(ratio - target);

            if (raw < min) {
                min = raw;
                realSize = size;
            } else if (raw == min) {
                // When two sizes score the same, the wider one is kept.
                if (realSize != null && size.getWidth() > realSize.getWidth()) {
                    realSize = size;
                }
            }
        }
        return realSize == null ? sizeList[0] : realSize;
    }

    private void setupImageReader() {
        // The reader holds JPEG images at the preview size and keeps at most two at once.
        imageReader = ImageReader.newInstance(
                previewSize.getWidth(),
                previewSize.getHeight(),
                ImageFormat.JPEG,2);
        imageReader.setOnImageAvailableListener(new ImageReader.OnImageAvailableListener() {
            @Override
            public void onImageAvailable(ImageReader reader) {
                Image image = reader.acquireLatestImage();
                // JPEG data comes in a single plane, which is copied into an array for decoding.
                ByteBuffer buffer = image.getPlanes()[0].getBuffer();
                int length = buffer.remaining();

                byte[] b = new byte[length];
                buffer.get(b);

                Bitmap bitmap = BitmapFactory.decodeByteArray(b, 0, b.length);
                Toast.makeText(mContext,String.format("照片尺寸：%d * %d",bitmap.getWidth(),bitmap.getHeight()),Toast.LENGTH_LONG).show();
                int leftX = 0;
                int topY = 0;
                // A landscape preview yields a bitmap whose axes are swapped relative to the view,
                // so mask top maps to bitmap x. Example: bitmap 1920x1080, view 1080x1920, mask
                // left 100, top 300 gives leftX 300 and topY 100.
                if (previewSize.getWidth() > previewSize.getHeight()){
                    leftX = (int) ((float) bitmap.getWidth()*maskRect.top/surfaceHeight);
                    topY = (int) ((float) bitmap.getHeight()*maskRect.left / surfaceWidth);
                }else{
                    // In portrait the mask margins scale straight across. Example: bitmap
                    // 1080x1440, view 1080x1440, left 90 and top 120 give leftX 90 and topY 120.
                    leftX = (int) ((float) bitmap.getWidth()*maskRect.left/surfaceWidth);
                    topY = (int) ((float) bitmap.getHeight()*maskRect.top / surfaceHeight);
                }
                // The same margin is removed from each pair of opposite sides, so the kept area is
                // centred; the example above keeps 900x1200.
                Bitmap cropped = Bitmap.createBitmap(bitmap,leftX,topY,bitmap.getWidth()-2*leftX,bitmap.getHeight()-2*topY);
                // Rotates by 90 degrees when the crop is landscape and the mask orientation is 0,
                // or portrait and the orientation is 90.
                if ((cropped.getWidth() > cropped.getHeight()&&surfaceView.getMaskOrientation() == 0) ||(cropped.getWidth() < cropped.getHeight()&&surfaceView.getMaskOrientation() == 90)){
                    Matrix mat = new Matrix();
                    mat.reset();
                    mat.setRotate(90);
                    cropped = Bitmap.createBitmap(cropped,0,0,cropped.getWidth(),cropped.getHeight(),mat,true);
                }
                takePhotoCallback.onCaptureData(true,cropped);
                // The image is closed after delivery, which frees one of the reader's two slots.
                image.close();
            }
        }, null);
    }

    private TakePhotoCallback takePhotoCallback;

    private int picQuality = 100;

    //相机状态监听
    private final CameraDevice.StateCallback stateCallback = new CameraDevice.StateCallback() {

        // Saves the opened device and starts the preview with the stored texture.
        @Override
        public void onOpened(@NonNull CameraDevice camera) {
            Camera2Helper.this.cameraDevice = camera;
            startPreview();
        }

        @Override
        public void onDisconnected(@NonNull CameraDevice camera) {
            // On disconnect or error the device is closed and cleared, so startPreview and
            // openCamera treat it as not open.
            camera.close();
            cameraDevice = null;
        }

        @Override
        public void onError(@NonNull CameraDevice camera, int i) {
            camera.close();
            cameraDevice = null;
        }
    };

    //屏幕方向和角度的数组
    private static final SparseIntArray ORIENTATION = new SparseIntArray();

    static {
        // Maps each display rotation to a degree value: 0 to 90, 90 to 0, 180 to 270 and 270 to
        // 180.
        ORIENTATION.append(Surface.ROTATION_0, 90);
        ORIENTATION.append(Surface.ROTATION_90, 0);
        ORIENTATION.append(Surface.ROTATION_180, 270);
        ORIENTATION.append(Surface.ROTATION_270, 180);
    }

    public enum Flashlight {
        AUTO,
        /**
         * 开闪光灯
         */
        ON,
        OFF,
    }
}
