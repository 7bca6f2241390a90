/*
 * Shows a camera preview in a TextureView with a semi-transparent mask template image laid over a
 * centred rectangle and darkened bands around it. When the preview surface gets or changes its
 * size, updateSize rotates the template if its orientation doesn't match the surface, fits the
 * mask rectangle inside it, and stores that rectangle in fields shared with the overlay view. The
 * same rectangle and surface size are handed to the Camera2Helper singleton, and the camera is
 * opened only once the surface first becomes available. setMaskBitmap should run before the
 * surface appears, or no mask is drawn.
 */
package com.ixrizo.uniplugin.gyb_camera.views;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Matrix;
import android.graphics.Paint;
import android.graphics.Rect;
import android.graphics.SurfaceTexture;
import android.util.AttributeSet;
import android.view.TextureView;
import android.view.View;
import android.widget.FrameLayout;

import com.ixrizo.uniplugin.gyb_camera.camera.Camera2Helper;
import com.ixrizo.uniplugin.gyb_camera.utils.Utils;

public class CameraSurfaceView extends FrameLayout {
    private Bitmap maskBitmap;
    private int maskWidth;
    private int maskHeight;
    private float maskRate;
    private int maskOrientation;

    private int maskTop;
    private int maskLeft;
    private int maskRight;
    private int maskBottom;

    private int surfaceWidth;
    private int surfaceHeight;
    private float surfaceRate;

    private int screenHeight;
    private int screenWidth;

    private Context mContext;
    private MSurfaceView surfaceView;
    private MaskView maskView;


    public CameraSurfaceView(Context context, AttributeSet attrs) {
        super(context, attrs);
        mContext = context;
        surfaceView = new MSurfaceView(context);
        maskView = new MaskView(context);
        // The mask view is added after the preview so it covers it.
        this.addView(surfaceView, LayoutParams.MATCH_PARENT, LayoutParams.MATCH_PARENT);
        this.addView(maskView, LayoutParams.MATCH_PARENT, LayoutParams.MATCH_PARENT);

        // These values come from Utils and are kept only to be passed to openCamera once the
        // surface is available.
        screenHeight = Utils.getHeight(mContext);
        screenWidth = Utils.getWidth(mContext);
        // Registers this view with the shared Camera2Helper instance so the helper can reach it
        // later.
        Camera2Helper.getInstance(mContext).setMaskSurfaceView(this);
    }

    public void resize(int width, int height) {
        surfaceView.resize(width, height);
    }

    /**
     * Decoding replaces any earlier bitmap and resets its size and ratio to the unrotated image;
     * updateSize rotates it again if needed.
     */
    public void setMaskBitmap(int resourceId) {
        maskBitmap = BitmapFactory.decodeResource(getResources(), resourceId); //遮罩模板图
        maskWidth = maskBitmap.getWidth();
        maskHeight = maskBitmap.getHeight();
        maskRate = (float) maskWidth / maskHeight;
    }

    /**
     * Only stored here for getMaskOrientation; the layout in updateSize does not read it.
     */
    public void setMaskOrientation(int orientation) {
        maskOrientation = orientation;
    }

    public int getMaskOrientation() {
        return maskOrientation;
    }

    public TextureView getSurfaceView() {
        return surfaceView;
    }

    private class MSurfaceView extends TextureView implements TextureView.SurfaceTextureListener {
        /**
         * The value -1 means no explicit size yet, so onMeasure defers to the normal measurement.
         */
        private int mWidth = -1;
        private int mHeight = -1;

        public MSurfaceView(Context context) {
            super(context);
            this.setSurfaceTextureListener(this);
        }

        @Override
        protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
            if (-1 == mWidth || -1 == mHeight) {
                super.onMeasure(widthMeasureSpec, heightMeasureSpec);
                return;
            }
            // Once resize has run, the parent's measure specs are ignored and the view takes
            // exactly the requested size.
            setMeasuredDimension(mWidth, mHeight);
        }

        /**
         * Forces a fixed preview size and recomputes the mask rectangle right away; the surface
         * callbacks recompute it again with the real texture size.
         */
        public void resize(int width, int height) {
            mWidth = width;
            mHeight = height;
            updateSize(mWidth, mHeight);

            // requestLayout makes onMeasure run with the new size, and invalidate redraws.
            requestLayout();
            invalidate();
        }

        public void updateSize(int width, int height) {
            surfaceWidth = width;
            surfaceHeight = height;
            surfaceRate = (float) width / height;

            // 初始化遮罩模板区域拉伸方向，如屏幕和模板不匹配，旋转模板90°
            if ((surfaceHeight > surfaceWidth && maskHeight < maskWidth) || (surfaceHeight < surfaceWidth && maskHeight > maskWidth)) {
                // 顺时针旋转90°
                Matrix matrix = new Matrix();
                matrix.reset();
                matrix.setRotate(90);
                // The 90° rotation swaps the bitmap's width and height, so the stored sizes and
                // ratio are swapped below to match.
                maskBitmap = Bitmap.createBitmap(maskBitmap, 0, 0, maskWidth, maskHeight, matrix, true);

                int temp = maskHeight;
                maskHeight = maskWidth;
                maskWidth = temp;
                maskRate = (float) maskWidth / maskHeight;
            }

            // The side that limits the template gets a margin of 1/16, and the other side is
            // centred. Example: template 800x400 rotated to 400x800 (rate 0.5), surface 1080x1920
            // (rate 0.5625 > 0.5): maskTop = 120, maskLeft = (1080 - (int)(1680*0.5))/2 = 120,
            // which gives the rectangle 120,120 to 960,1800.
            if (surfaceRate > maskRate) {
                maskTop = height / 16;
                maskLeft = (width - (int) ((height - (maskTop * 2)) * maskRate)) / 2;
            } else {
                maskLeft = width / 16;
                maskTop = (height - (int) ((width - (maskLeft * 2)) / maskRate)) / 2;
            }
            // The margins are symmetric, so the rectangle is centred on both axes.
            maskRight = width - maskLeft;
            maskBottom = height - maskTop;
        }

        @Override
        public void onSurfaceTextureAvailable(SurfaceTexture surfaceTexture, int width, int height) {
            // The mask rectangle is computed and given to the helper before openCamera, so the
            // helper already has it when the camera starts.
            updateSize(width, height);
            Camera2Helper.getInstance(mContext).setMaskSurfaceSize(width, height);
            Camera2Helper.getInstance(mContext).setMaskRect(new Rect(maskLeft, maskTop, maskRight, maskBottom));
            Camera2Helper.getInstance(mContext).openCamera(surfaceTexture, width, height, screenWidth, screenHeight);
        }

        @Override
        public void onSurfaceTextureSizeChanged(SurfaceTexture surfaceTexture, int width, int height) {
            // A size change only refreshes the mask geometry; the camera is not reopened.
            updateSize(width, height);
            Camera2Helper.getInstance(mContext).setMaskSurfaceSize(width, height);
            Camera2Helper.getInstance(mContext).setMaskRect(new Rect(maskLeft, maskTop, maskRight, maskBottom));
        }

        @Override
        public boolean onSurfaceTextureDestroyed(SurfaceTexture surfaceTexture) {
            // Returning false tells TextureView not to release the SurfaceTexture itself.
            return false;
        }

        @Override
        public void onSurfaceTextureUpdated(SurfaceTexture surfaceTexture) {

        }
    }


    private class MaskView extends View {

        private Paint linePaint = new Paint(Paint.ANTI_ALIAS_FLAG);
        private Paint rectPaint;
        private Paint bitmapPaint;


        public MaskView(Context context) {
            super(context);

            //角标
            linePaint.setColor(Color.WHITE);
            linePaint.setStyle(Paint.Style.STROKE);
            linePaint.setAntiAlias(true);
            linePaint.setStrokeWidth(5);

            //遮罩
            rectPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
            rectPaint.setColor(Color.BLACK);
            rectPaint.setStyle(Paint.Style.FILL);
            // An alpha of 180 out of 255 darkens the area outside the mask while the preview still
            // shows through.
            rectPaint.setAlpha(180);

            //模板
            bitmapPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
            bitmapPaint.setColor(Color.BLACK);
            bitmapPaint.setStyle(Paint.Style.FILL);
            bitmapPaint.setAlpha(220);
        }

        @Override
        protected void onDraw(Canvas canvas) {
            // Both sizes stay 0 until setMaskBitmap runs, so nothing is drawn and the null bitmap
            // is never touched.
            if (maskHeight == 0 && maskWidth == 0) return;
            // The whole template is scaled into the mask rectangle.
            canvas.drawBitmap(maskBitmap, new Rect(0, 0, maskWidth, maskHeight), new Rect(maskLeft, maskTop, maskRight, maskBottom), bitmapPaint);

            // The top and bottom bands span the full width, and the side bands cover only maskTop
            // to maskBottom, so no area is darkened twice and the mask rectangle stays clear.
            canvas.drawRect(0, 0, surfaceWidth, maskTop, rectPaint);
            canvas.drawRect(maskRight, maskTop, surfaceWidth, maskBottom, rectPaint);
            canvas.drawRect(0, maskBottom, surfaceWidth, surfaceHeight, rectPaint);
            canvas.drawRect(0, maskTop, maskLeft, maskBottom, rectPaint);

            super.onDraw(canvas);
        }
    }
}
