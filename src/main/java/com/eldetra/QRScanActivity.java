package com.eldetra;

import android.content.Intent;
import android.hardware.Camera;
import android.os.Bundle;
import android.view.SurfaceHolder;
import android.view.SurfaceView;
import android.view.View;

import com.eldetra.base.BaseActivity;
import com.eldetra.utils.T;
import com.google.zxing.BinaryBitmap;
import com.google.zxing.PlanarYUVLuminanceSource;
import com.google.zxing.ReaderException;
import com.google.zxing.common.HybridBinarizer;
import com.google.zxing.qrcode.QRCodeReader;

import java.io.IOException;
import java.util.List;

/**
 * Shows the camera preview and decodes its frames until one holds a QR code. The first text found
 * goes back to AddDeviceActivity (request 10) as the "scanID" extra. Back leaves without a result.
 */
public class QRScanActivity extends BaseActivity implements SurfaceHolder.Callback, Camera.PreviewCallback {
	SurfaceView surface_view;
	Camera mCamera;
	int previewWidth;
	int previewHeight;
	boolean isFound;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_qr_scan);
	}

	@Override
	protected void initView() {
		surface_view = (SurfaceView) findViewById(R.id.surface_view);
		// The camera is opened when the surface exists and released when it goes away.
		surface_view.getHolder().addCallback(this);
	}

	@Override
	public void onClick(View v) {
	}

	@Override
	public void surfaceCreated(SurfaceHolder holder) {
		try {
			mCamera = Camera.open();
		} catch (RuntimeException e) {
			mCamera = null;
		}
		// No back camera, or the camera is in use elsewhere.
		if (mCamera == null) {
			T.showShort(mContext, R.string.camera_open_failed);
			finish();
			return;
		}
		try {
			mCamera.setPreviewDisplay(holder);
		} catch (IOException e) {
			releaseCamera();
			T.showShort(mContext, R.string.camera_open_failed);
			finish();
			return;
		}
		mCamera.setDisplayOrientation(90);
		Camera.Parameters parameters = mCamera.getParameters();
		List<String> focusModes = parameters.getSupportedFocusModes();
		if (focusModes != null && focusModes.contains(Camera.Parameters.FOCUS_MODE_CONTINUOUS_PICTURE)) {
			parameters.setFocusMode(Camera.Parameters.FOCUS_MODE_CONTINUOUS_PICTURE);
			mCamera.setParameters(parameters);
		}
		Camera.Size size = mCamera.getParameters().getPreviewSize();
		previewWidth = size.width;
		previewHeight = size.height;
		mCamera.setPreviewCallback(this);
		mCamera.startPreview();
	}

	@Override
	public void surfaceChanged(SurfaceHolder holder, int format, int width, int height) {
	}

	@Override
	public void surfaceDestroyed(SurfaceHolder holder) {
		releaseCamera();
	}

	@Override
	public void onPreviewFrame(byte[] data, Camera camera) {
		if (isFound) {
			return;
		}
		String text = decode(data, previewWidth, previewHeight);
		if (text != null) {
			isFound = true;
			Intent intent = new Intent();
			intent.putExtra("scanID", text);
			setResult(RESULT_OK, intent);
			finish();
		}
	}

	/**
	 * Decodes one preview frame (NV21/YUV, the luminance plane first). Returns the text of the QR
	 * code in it, or null when the frame holds none.
	 */
	public static String decode(byte[] data, int width, int height) {
		PlanarYUVLuminanceSource source = new PlanarYUVLuminanceSource(data, width, height, 0, 0, width, height, false);
		BinaryBitmap bitmap = new BinaryBitmap(new HybridBinarizer(source));
		try {
			return new QRCodeReader().decode(bitmap).getText();
		} catch (ReaderException e) {
			return null;
		}
	}

	private void releaseCamera() {
		if (mCamera != null) {
			mCamera.setPreviewCallback(null);
			mCamera.stopPreview();
			mCamera.release();
			mCamera = null;
		}
	}

	@Override
	public void onDestroy() {
		super.onDestroy();
		releaseCamera();
	}
}
