/*
 * Opens the camera while the activity is resumed, sends its preview to a SurfaceView, and runs a
 * ZXing QR reader on every preview frame. Once a frame decodes, it finishes with RESULT_OK and the
 * text in the "result" extra. The camera and the surface come and go independently, so
 * setPreviewDisplay is called from both onResume and surfaceCreated and acts only when both exist.
 * releaseCamera undoes onResume on pause and destroy; the back button finishes with
 * RESULT_CANCELED.
 */
package com.welvidex.qrcode.activity;

import android.app.Activity;
import android.content.Intent;
import android.hardware.Camera;
import android.os.Bundle;
import android.view.SurfaceHolder;
import android.view.SurfaceView;
import android.view.View;

import com.google.zxing.BinaryBitmap;
import com.google.zxing.PlanarYUVLuminanceSource;
import com.google.zxing.ReaderException;
import com.google.zxing.common.HybridBinarizer;
import com.google.zxing.qrcode.QRCodeReader;
import com.welvidex.qrcode.R;

import java.io.IOException;

/**
 * 扫描二维码：预览相机画面并逐帧解码，读到二维码后以 RESULT_OK 返回文本（extra "result"）。
 */
public class QRCodeCaptureActivity extends Activity implements SurfaceHolder.Callback,
        Camera.PreviewCallback, View.OnClickListener {
    private Camera mCamera;
    private SurfaceHolder mHolder;
    /**
     * One reader serves every frame; it is reset after each decode attempt.
     */
    private QRCodeReader mReader = new QRCodeReader();

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_qrcode_capture);
        ((SurfaceView) findViewById(R.id.preview_view)).getHolder().addCallback(this);
        findViewById(R.id.button_back).setOnClickListener(this);
    }

    @Override
    protected void onResume() {
        super.onResume();
        // Opens the first back-facing camera; this happens on every resume because onPause
        // releases it.
        mCamera = Camera.open();
        setPreviewDisplay();
        mCamera.setPreviewCallback(this);
        mCamera.startPreview();
    }

    @Override
    protected void onPause() {
        releaseCamera();
        super.onPause();
    }

    @Override
    protected void onDestroy() {
        releaseCamera();
        super.onDestroy();
    }

    private void releaseCamera() {
        if (mCamera != null) {
            // The callback is removed before stopping so that no frame is delivered afterwards.
            // mCamera is then nulled, so a second call, from onDestroy after onPause, does
            // nothing.
            mCamera.setPreviewCallback(null);
            mCamera.stopPreview();
            mCamera.release();
            mCamera = null;
        }
    }

    /** The preview goes to the surface once both the camera and the surface exist. */
    private void setPreviewDisplay() {
        if (mCamera != null && mHolder != null) {
            try {
                mCamera.setPreviewDisplay(mHolder);
            } catch (IOException e) {
                // Rethrown unchecked, since the lifecycle callbacks that call this cannot declare
                // IOException.
                throw new RuntimeException(e);
            }
        }
    }

    @Override
    public void surfaceCreated(SurfaceHolder holder) {
        mHolder = holder;
        setPreviewDisplay();
    }

    @Override
    public void surfaceChanged(SurfaceHolder holder, int format, int width, int height) {
    }

    @Override
    public void surfaceDestroyed(SurfaceHolder holder) {
        // Forgets the surface; a later surfaceCreated sets the preview display again.
        mHolder = null;
    }

    @Override
    public void onPreviewFrame(byte[] data, Camera camera) {
        // PlanarYUVLuminanceSource reads the leading width*height luminance bytes of the frame:
        // here the whole frame, with no crop and no mirroring.
        Camera.Size size = camera.getParameters().getPreviewSize();
        PlanarYUVLuminanceSource source = new PlanarYUVLuminanceSource(data, size.width,
                size.height, 0, 0, size.width, size.height, false);
        try {
            // decode throws a ReaderException when the frame holds no readable QR code.
            String text = mReader.decode(new BinaryBitmap(new HybridBinarizer(source))).getText();
            setResult(RESULT_OK, new Intent().putExtra("result", text));
            finish();
        } catch (ReaderException e) {
            // 本帧没有可读的二维码，继续预览
        } finally {
            // Reset in finally, so nothing from this attempt carries into the next frame.
            mReader.reset();
        }
    }

    @Override
    public void onClick(View v) {
        setResult(RESULT_CANCELED);
        finish();
    }
}
