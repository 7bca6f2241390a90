/*
 * Opens the masked camera through GybCameraModule on a UniHost and checks what the camera screen
 * produces. Robolectric gives the screen no real preview surface, so `open` calls the surface
 * listener itself with a chosen size. `capture` then feeds the host a scripted capture line. The
 * tests check the JPEG written to disk, the result screen, the log lines the host prints, and the
 * mask rectangle held by the Camera2Helper singleton. `setUp` clears that singleton and grants the
 * camera and storage permissions before any screen opens, so each test starts from a fresh helper
 * bound to its own host.
 */
package com.ixrizo.uniplugin.gyb_camera;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Rect;
import android.graphics.SurfaceTexture;
import android.hardware.camera2.CameraCharacteristics;
import android.hardware.camera2.CameraManager;
import android.util.Size;
import android.widget.ImageView;

import com.alibaba.fastjson.JSON;
import com.ixrizo.uniplugin.gyb_camera.camera.Camera2Helper;
import com.ixrizo.uniplugin.gyb_camera.ui.CameraActivity;
import com.ixrizo.uniplugin.gyb_camera.views.CameraSurfaceView;

import example.UniHost;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowCameraCharacteristics;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.shadows.StreamConfigurationMapBuilder;
import org.robolectric.util.ReflectionHelpers;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.PrintStream;
import java.nio.file.Files;

/** The masked camera through GybCameraModule, joined as the uni-app host joins it. */
@RunWith(RobolectricTestRunner.class)
public class CameraJobTest {
    /**
     * Collects every line the host prints, such as started and finished activities and fired
     * events, so the tests can search it afterwards.
     */
    private final ByteArrayOutputStream output = new ByteArrayOutputStream();
    private UniHost host;

    @Before
    public void setUp() throws Exception {
        // the helper is a process-wide singleton holding the application of its first caller
        ReflectionHelpers.setStaticField(Camera2Helper.class, "helper", null);
        // Autoflush is on, so the printed lines are already in the buffer when a test reads it.
        host = new UniHost(new PrintStream(output, true, "UTF-8"));
        shadowOf(host.app).grantPermissions(Manifest.permission.CAMERA, Manifest.permission.READ_EXTERNAL_STORAGE, Manifest.permission.WRITE_EXTERNAL_STORAGE);
    }

    /** Opens the camera screen with the mask, and its preview surface becomes available at the given size. */
    private CameraSurfaceView open(String mask, int width, int height) throws Exception {
        ((GybCameraModule) host.modules.get("GybCameraModule")).openMaskCamera(mask);
        // Lets the started camera activity run its lifecycle, so its layout exists before the view
        // is looked up.
        host.settle();
        CameraSurfaceView view = host.top().findViewById(R.id.id_photo);
        // The size passed here is the surface size that the helper's preview and mask calculations
        // start from.
        view.getSurfaceView().getSurfaceTextureListener().onSurfaceTextureAvailable(new SurfaceTexture(0), width, height);
        return view;
    }

    private Rect maskRect() {
        // Reads the private mask rectangle from the same singleton the activity used; `setUp`
        // cleared it, so this is the current test's instance.
        return ReflectionHelpers.getField(Camera2Helper.getInstance(host.app), "maskRect");
    }

    private void capture() throws Exception {
        // The capture goes in as a host line, so the activity receives it the same way the host
        // would deliver it.
        host.line(JSON.parseObject("{\"capture\":[640,480]}"));
    }

    @Test
    public void aConfirmedCaptureReachesJsAsEventGybCamera() throws Exception {
        CameraSurfaceView view = open("id_photo", 1080, 1920);
        CameraActivity camera = (CameraActivity) host.top();
        // The id_photo mask is shown turned by 90 degrees on this portrait surface.
        assertEquals(90, view.getMaskOrientation());
        capture();
        File photo = new File(camera.getExternalFilesDir(null), "camera-take.jpg");
        byte[] jpeg = Files.readAllBytes(photo.toPath());
        // 0xFF 0xD8 is the JPEG start-of-image marker, so the file really holds a JPEG.
        assertEquals((byte) 0xFF, jpeg[0]);
        assertEquals((byte) 0xD8, jpeg[1]);
        // The screen now on top carries the saved file's path in its "image" extra.
        assertEquals(photo.getAbsolutePath(), host.top().getIntent().getStringExtra("image"));
        assertNotNull(((ImageView) host.top().findViewById(R.id.img_result)).getDrawable());
        host.click("确定");
        host.settle();
        assertTrue(output.toString("UTF-8").contains("finished CameraActivity -1\nEvent_GybCamera {\"filePath\":\"file://" + photo.getAbsolutePath() + "?t="));
    }

    @Test
    public void retakeKeepsTheCameraOpen() throws Exception {
        open("bankcard", 1080, 1920);
        capture();
        host.click("重拍");
        host.settle();
        assertTrue(host.top() instanceof CameraActivity);
        assertFalse(host.top().isFinishing());
        // Retaking neither finishes the camera screen nor fires the event.
        assertFalse(output.toString("UTF-8").contains("Event_GybCamera"));
    }

    @Test
    public void leavingTheCameraWithBackFiresNothing() throws Exception {
        open("id_photo", 1080, 1920);
        // back finishes the screen with no result, as this does
        host.top().finish();
        host.settle();
        // Result code 0 is RESULT_CANCELED, and no event follows it.
        assertTrue(output.toString("UTF-8").contains("finished CameraActivity 0"));
        assertFalse(output.toString("UTF-8").contains("Event_GybCamera"));
    }

    @Test
    public void aFailedCaptureSaysSo() throws Exception {
        open("id_photo", 1080, 1920);
        ((CameraActivity) host.top()).onCaptureData(true, (Bitmap) null);
        assertEquals("拍照失败", ShadowToast.getTextOfLatestToast());
        assertTrue(host.top() instanceof CameraActivity);
    }

    @Test
    public void aPreviewOfTheViewsOrientationKeepsTheViewsWidth() throws Exception {
        // Registers one back camera whose only output size is 1920x1080, so the helper has exactly
        // one preview size to choose from.
        CameraCharacteristics back = ShadowCameraCharacteristics.newCameraCharacteristics();
        shadowOf(back).set(CameraCharacteristics.LENS_FACING, CameraCharacteristics.LENS_FACING_BACK);
        shadowOf(back).set(CameraCharacteristics.SCALER_STREAM_CONFIGURATION_MAP, StreamConfigurationMapBuilder.newBuilder().addOutputSize(new Size(1920, 1080)).build());
        shadowOf((CameraManager) host.app.getSystemService(Context.CAMERA_SERVICE)).addCamera("0", back);
        open("bankcard", 1200, 1000);
        Camera2Helper helper = Camera2Helper.getInstance(host.app);
        assertEquals(1200, (int) ReflectionHelpers.getField(helper, "surfaceWidth"));
        // The surface is 1200x1000. The width is kept at 1200, and the height follows the 16:9
        // preview: 1200 * 1080 / 1920 = 675.
        assertEquals(675, (int) ReflectionHelpers.getField(helper, "surfaceHeight"));
    }

    @Test
    public void theMaskFitsTheSurfaceWithASixteenthMargin() throws Exception {
        open("driver_qualification", 1080, 1920);
        // On 1080x1920 the margin is 1080 / 16 = 67.5, truncated to 67. The mask is 1080 - 2 * 67
        // = 946 wide and 1591 - 329 = 1262 tall, centred vertically because (1920 - 1262) / 2 =
        // 329.
        assertEquals(new Rect(67, 329, 1013, 1591), maskRect());
    }

    @Test
    public void aLandscapeMaskTurnsOnAPortraitSurface() throws Exception {
        open("id_photo", 1080, 1920);
        // Turned to portrait, the id_photo mask keeps the 946 width but grows to 1712 - 208 = 1504
        // tall, centred because (1920 - 1504) / 2 = 208.
        assertEquals(new Rect(67, 208, 1013, 1712), maskRect());
    }
}
