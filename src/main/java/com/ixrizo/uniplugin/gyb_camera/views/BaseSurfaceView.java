/*
 * Camera preview container that stacks a SurfaceView and a translucent mask overlay, and fits a
 * document frame to the preview size. setMaskBitmap decodes the mask and must run before the
 * surface first reports a size, because updateSize reads the mask bitmap and its ratio. Each
 * surfaceChanged call rotates the mask to match the surface's orientation, works out the centred
 * frame rectangle in the shared outer fields, and passes the surface size and the frame to
 * Camera2Helper. MaskView reads those same fields to draw the mask inside the frame and darken
 * everything around it.
 */
package com.ixrizo.uniplugin.gyb_camera.views;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Matrix;
import android.graphics.Paint;
import android.graphics.PixelFormat;
import android.graphics.Rect;
import android.util.AttributeSet;
import android.view.SurfaceHolder;
import android.view.SurfaceView;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;

import com.ixrizo.uniplugin.gyb_camera.camera.Camera2Helper;
import com.ixrizo.uniplugin.gyb_camera.utils.Utils;

/**
 * The surface is added first and the mask view second, so the mask is drawn on top of the preview.
 */
public class BaseSurfaceView extends FrameLayout {
    private Context mContext;
    private MSurfaceView surfaceView;
    private MaskView maskView;
    private int screenWidth;   //屏幕(控件)宽度
    private int screenHeight;  //屏幕(控件)高度

    private Bitmap maskBitmap;//蒙版
    private float maskRate;//蒙版宽高比
    private int maskWidth;//蒙版宽度
    private int maskHeight;//蒙版高度
    private float surfaceRate;//控件宽高比
    private int surfaceWidth;//控件宽度
    private int surfaceHeight;//控件高度
    /**
     * Frame rectangle in surface pixels, written by updateSize and read both by MaskView and by
     * the rectangle handed to Camera2Helper.
     */
    private int maskLeft;
    private int maskTop;
    private int maskRight;
    private int maskBottom;

    public BaseSurfaceView(Context context, AttributeSet attrs) {
        super(context, attrs);
        this.mContext = context;
        surfaceView = new MSurfaceView(context);
        maskView = new MaskView(context);
        addView(surfaceView, ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT);
        addView(maskView, ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT);
        screenHeight = Utils.getHeight(mContext);
        screenWidth = Utils.getWidth(mContext);
    }

    /**
     * Fixes the inner surface at an explicit size instead of its measured size.
     */
    public void resize(int width, int height) {
        surfaceView.resize(width, height);
    }

    /**
     * 设置蒙版（用于显示用户的裁剪尺寸）资源
     *
     * @param resId 资源id
     */
    public void setMaskBitmap(int resId) {
        maskBitmap = BitmapFactory.decodeResource(getResources(), resId);
        maskWidth = maskBitmap.getWidth();
        maskHeight = maskBitmap.getHeight();
        // Width over height of the decoded mask; for example, a 856x540 mask gives about 1.585.
        maskRate = (float) maskWidth / maskHeight;
    }

    private class MaskView extends View {
        private Paint linePaint;
        private Paint rectPaint;
        private Paint bitmapPaint;

        public MaskView(Context context) {
            super(context);
            linePaint = new Paint(Paint.ANTI_ALIAS_FLAG);
            linePaint.setColor(Color.WHITE);
            linePaint.setStyle(Paint.Style.STROKE);
            linePaint.setAntiAlias(true);
            linePaint.setStrokeWidth(5);

            rectPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
            rectPaint.setColor(Color.BLACK);
            rectPaint.setStyle(Paint.Style.FILL);
            rectPaint.setAlpha(180);

            // The mask bitmap is drawn with this paint at alpha 220, while the surrounding bands
            // use rectPaint at alpha 180.
            bitmapPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
            bitmapPaint.setColor(Color.BLACK);
            bitmapPaint.setStyle(Paint.Style.FILL);
            bitmapPaint.setAlpha(220);
        }

        @Override
        protected void onDraw(Canvas canvas) {
            // Nothing is drawn until a mask has been decoded and its size recorded.
            if (maskHeight == 0 && maskWidth == 0) return;
            // The whole bitmap is scaled into the frame rectangle, so its aspect follows the frame
            // that updateSize computed.
            Rect rect = new Rect(0, 0, maskWidth, maskHeight);
            Rect frameRect = new Rect(maskLeft, maskTop, maskRight, maskBottom);
            // 绘制蒙版
            canvas.drawBitmap(maskBitmap, rect, frameRect, bitmapPaint);
            // 取中间 画布 矩形
            canvas.drawRect(0, 0, surfaceWidth, maskTop, rectPaint);
            // Together with the top band above, these three bands (right of the frame, below it,
            // and left of it) cover the whole area outside the frame with translucent black.
            canvas.drawRect(maskRight, maskTop, surfaceWidth, maskBottom, rectPaint);
            canvas.drawRect(0, maskBottom, surfaceWidth, surfaceHeight, rectPaint);
            canvas.drawRect(0, maskTop, maskLeft, maskBottom, rectPaint);

            super.onDraw(canvas);
        }
    }

    private class MSurfaceView extends SurfaceView implements SurfaceHolder.Callback {
        /**
         * A value of -1 means no explicit size has been set, and onMeasure then falls back to
         * normal measuring.
         */
        private int mWidth = -1;
        private int mHeight = -1;
        //控制用户界面的层
        private SurfaceHolder holder;

        public MSurfaceView(Context context) {
            super(context);
            holder = getHolder();
            /* 透明 */
            holder.setFormat(PixelFormat.TRANSPARENT);
            holder.setType(SurfaceHolder.SURFACE_TYPE_PUSH_BUFFERS);
            holder.addCallback(this);
        }

        @Override
        protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
            // After resize, the measured size ignores the parent's measure specs.
            if (-1 != mWidth && -1 != mHeight) {
                setMeasuredDimension(mWidth, mHeight);
            } else {
                super.onMeasure(widthMeasureSpec, heightMeasureSpec);
            }
        }

        @Override
        public void surfaceCreated(SurfaceHolder holder) {

        }

        @Override
        public void surfaceChanged(SurfaceHolder holder, int format, int width, int height) {
            // updateSize runs first so that the frame passed on to the helper matches this surface
            // size.
            updateSize(width, height);
            Camera2Helper.getInstance(mContext).setMaskSurfaceSize(width, height);
            Camera2Helper.getInstance(mContext).setMaskRect(new Rect(maskLeft, maskTop, maskRight, maskBottom));
        }

        @Override
        public void surfaceDestroyed(SurfaceHolder holder) {
            // Destroying the surface releases the camera through the shared helper.
            Camera2Helper.getInstance(mContext).releaseCamera();
        }

        public void resize(int w, int h) {
            mWidth = w;
            mHeight = h;
            updateSize(mWidth, mHeight);
            // SurfaceView的宽高
            this.getHolder().setFixedSize(w, h);
            requestLayout();
            invalidate();
        }

        public void updateSize(int width, int height) {
            surfaceWidth = width;
            surfaceHeight = height;
            surfaceRate = (float) width / height;
            // mask bitmap init size
            if (surfaceHeight > surfaceWidth && maskHeight < maskWidth || surfaceHeight < surfaceWidth && maskHeight > maskWidth) {
                // Runs when the surface and the mask disagree in orientation; for example, a
                // portrait 1080x1920 surface with an 856x540 mask gives a 540x856 bitmap with its
                // width and height swapped, and after that they agree, so later calls don't rotate
                // again.
                Matrix matrix = new Matrix();
                matrix.reset();
                matrix.setRotate(90);
                maskBitmap = Bitmap.createBitmap(maskBitmap, 0, 0, maskWidth, maskHeight, matrix, true);
                int temp = maskHeight;
                maskHeight = maskWidth;
                maskWidth = temp;
                maskRate = (float) maskWidth / maskHeight;
            }

            // 计算真实的蒙版区域
            if (surfaceRate > maskRate) {
                // Surface wider than the mask: a margin of 1/16 of the height above and below, a
                // frame width from the mask ratio, centred across; for example, 1920x1080 with an
                // 856x540 mask gives maskTop 67, width (int)(946*1.585)=1499 and maskLeft
                // (1920-1499)/2=210.
                maskTop = height / 16;
                maskLeft = (width - (int) ((height - maskTop * 2) * maskRate)) / 2;
            } else {
                // Surface narrower than or equal to the mask: a margin of 1/16 of the width on
                // each side, a height from the ratio, centred vertically; for example, 1080x1920
                // with the rotated 540x856 mask gives maskLeft 67, height 1499 and maskTop 210.
                maskLeft = width / 16;
                maskTop = (height - (int) ((width - maskLeft * 2) / maskRate)) / 2;
            }
            // Right and bottom mirror left and top, so the frame is always centred in the surface.
            maskRight = width - maskLeft;
            maskBottom = height - maskTop;
        }
    }

    public SurfaceView getSurfaceView() {
        // Returns the inner preview surface, the one whose size changes drive the mask geometry.
        return surfaceView;
    }
}
