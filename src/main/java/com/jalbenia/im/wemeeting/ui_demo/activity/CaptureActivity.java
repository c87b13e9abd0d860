/*
 * Scans QR codes and acts on the first one found. The camera opens once both the CAMERA permission
 * and a valid preview surface exist, from whichever of onResume, surfaceCreated or the permission
 * result comes last, and it closes in onPause and surfaceDestroyed. Preview frames are requested
 * one at a time and decoded on background threads, while gallery images are decoded on the main
 * thread, both through one shared reader. Every source ends in handleResult, whose handled flag
 * lets only the first result through until the next onResume.
 */
package com.jalbenia.im.wemeeting.ui_demo.activity;

import android.Manifest;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.hardware.Camera;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.support.v4.app.ActivityCompat;
import android.text.TextUtils;
import android.util.Log;
import android.view.SurfaceHolder;
import android.view.SurfaceView;
import android.view.View;
import android.widget.EditText;

import com.google.zxing.BarcodeFormat;
import com.google.zxing.BinaryBitmap;
import com.google.zxing.DecodeHintType;
import com.google.zxing.LuminanceSource;
import com.google.zxing.MultiFormatReader;
import com.google.zxing.PlanarYUVLuminanceSource;
import com.google.zxing.RGBLuminanceSource;
import com.google.zxing.Result;
import com.google.zxing.common.HybridBinarizer;
import com.jalbenia.im.appInternet.callback.WMEntityCallback;
import com.jalbenia.im.appInternet.exception.WMResponseException;
import com.jalbenia.im.core.utils.Toaster;
import com.jalbenia.im.server.auth.WMAuth;
import com.jalbenia.im.wemeeting.R;
import com.jalbenia.im.wemeeting.auth.activity.QRLoginConfirmActivity;
import com.jalbenia.im.wemeeting.core.activity.SwipeBackBaseActivity;
import com.liuguangqiang.swipeback.SwipeBackLayout;

import java.io.InputStream;
import java.util.Collections;
import java.util.EnumMap;
import java.util.Map;

/**
 * 扫一扫: reads a QR code from the camera preview, from a picture picked from the gallery, or from
 * text pasted into the box. A user's card code (…?wid=id, see ShowMyQRCodeActivity) opens that
 * user's profile; any other code is reported as a sign-in key and, when the server accepts it,
 * opens QRLoginConfirmActivity.
 */
public class CaptureActivity extends SwipeBackBaseActivity implements SurfaceHolder.Callback {
    private static final String TAG = CaptureActivity.class.getSimpleName();
    private static final int REQUEST_CAMERA_PERMISSION = 1001;
    private static final int REQUEST_PICK_IMAGE = 1002;
    /**
     * Text after this marker, up to the end of the string, is taken as the user id of a card code.
     */
    private static final String CARD_KEY = "wid=";

    private SurfaceHolder surfaceHolder;
    private Camera camera;
    /**
     * Set by the first handled result. It stops the frame loop and drops later results, and it is
     * reset in onResume so that returning to this screen scans again.
     */
    private boolean handled = false;
    /**
     * Decoded frame results are posted here, so that handleResult and the next frame request run
     * on the main thread.
     */
    private final Handler mainHandler = new Handler(Looper.getMainLooper());
    /**
     * One reader serves all sources. decode is synchronized because background frame threads and
     * the main-thread gallery decode can use the reader at the same time.
     */
    private final MultiFormatReader reader = new MultiFormatReader();

    public static void start(Context context) {
        context.startActivity(new Intent(context, CaptureActivity.class));
    }

    @Override
    public void onViewPositionChanged(float fractionAnchor, float fractionScreen) {
        super.onViewPositionChanged(fractionAnchor, fractionScreen);
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_capture);
        setDragEdge(SwipeBackLayout.DragEdge.LEFT);
        // The reader looks only for QR codes and decodes their bytes as UTF-8.
        Map<DecodeHintType, Object> hints = new EnumMap<>(DecodeHintType.class);
        hints.put(DecodeHintType.POSSIBLE_FORMATS, Collections.singletonList(BarcodeFormat.QR_CODE));
        hints.put(DecodeHintType.CHARACTER_SET, "UTF-8");
        reader.setHints(hints);

        initTitle("扫一扫", true);
        setRightTitle("相册", new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                Intent intent = new Intent(Intent.ACTION_PICK);
                intent.setType("image/*");
                startActivityForResult(intent, REQUEST_PICK_IMAGE);
            }
        });
        SurfaceView surfaceView = _findViewById(R.id.preview_view);
        surfaceHolder = surfaceView.getHolder();
        surfaceHolder.addCallback(this);

        final EditText editCode = _findViewById(R.id.edit_qr_text);
        _findViewById(R.id.button_qr_confirm).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                String text = editCode.getText().toString().trim();
                if (TextUtils.isEmpty(text)) {
                    Toaster.shortToast("请输入二维码内容");
                } else {
                    handleResult(text);
                }
            }
        });
        // Without the permission the camera stays closed here; onRequestPermissionsResult opens it
        // once the permission is granted.
        if (ActivityCompat.checkSelfPermission(this, Manifest.permission.CAMERA) != PackageManager.PERMISSION_GRANTED) {
            ActivityCompat.requestPermissions(this, new String[]{Manifest.permission.CAMERA}, REQUEST_CAMERA_PERMISSION);
        }
    }

    @Override
    protected void onResume() {
        super.onResume();
        handled = false;
        // If the surface is not ready yet, surfaceCreated opens the camera later.
        if (surfaceHolder.getSurface() != null && surfaceHolder.getSurface().isValid()) {
            openCamera();
        }
    }

    @Override
    protected void onPause() {
        // The camera is released on every pause, and onResume opens it again.
        closeCamera();
        super.onPause();
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        super.onRequestPermissionsResult(requestCode, permissions, grantResults);
        // Only the first grant result is checked, since the camera permission is the only one
        // requested.
        if (requestCode == REQUEST_CAMERA_PERMISSION && grantResults.length > 0
                && grantResults[0] == PackageManager.PERMISSION_GRANTED
                && surfaceHolder.getSurface() != null && surfaceHolder.getSurface().isValid()) {
            openCamera();
        }
    }

    @Override
    public void surfaceCreated(SurfaceHolder holder) {
        openCamera();
    }

    @Override
    public void surfaceChanged(SurfaceHolder holder, int format, int width, int height) {
    }

    @Override
    public void surfaceDestroyed(SurfaceHolder holder) {
        closeCamera();
    }

    private void openCamera() {
        // The camera != null check stops repeat calls from the three open paths from opening a
        // second camera.
        if (camera != null || ActivityCompat.checkSelfPermission(this, Manifest.permission.CAMERA) != PackageManager.PERMISSION_GRANTED) {
            return;
        }
        try {
            // Camera.open() with no id opens the first back-facing camera, and returns null when
            // the device has none.
            camera = Camera.open();
            if (camera == null) {
                return;
            }
            camera.setPreviewDisplay(surfaceHolder);
            camera.startPreview();
            requestFrame();
        } catch (Exception e) {
            Log.e(TAG, "camera unavailable: " + e);
            // Releases a camera that opened but failed to start its preview.
            closeCamera();
        }
    }

    private void closeCamera() {
        if (camera != null) {
            // The frame callback is cleared before the preview stops and the camera is released.
            camera.setPreviewCallback(null);
            camera.stopPreview();
            camera.release();
            camera = null;
        }
    }

    /**
     * Asks for one preview frame. Each frame is decoded off the main thread; when it holds no code
     * the next frame is asked for.
     */
    private void requestFrame() {
        if (camera == null || handled) {
            return;
        }
        // A one-shot callback delivers a single frame, so each failed decode must request again.
        // As a result, at most one frame is in flight at a time.
        camera.setOneShotPreviewCallback(new Camera.PreviewCallback() {
            @Override
            public void onPreviewFrame(final byte[] data, Camera cam) {
                // camera is null when the camera was closed after the frame was requested.
                if (data == null || camera == null) {
                    return;
                }
                // The preview size is read here, on the callback thread, before the worker thread
                // starts.
                final Camera.Size size = cam.getParameters().getPreviewSize();
                new Thread(new Runnable() {
                    @Override
                    public void run() {
                        // The whole frame is the scan area: offsets 0 and 0, the full preview
                        // width and height, and no mirroring.
                        final String text = decode(new PlanarYUVLuminanceSource(data, size.width, size.height,
                                0, 0, size.width, size.height, false));
                        mainHandler.post(new Runnable() {
                            @Override
                            public void run() {
                                if (text != null) {
                                    handleResult(text);
                                } else {
                                    requestFrame();
                                }
                            }
                        });
                    }
                }).start();
            }
        });
    }

    /**
     * Any decode failure, including no code found, gives null. The reset in finally clears the
     * state kept by decodeWithState before the next call.
     */
    private synchronized String decode(LuminanceSource source) {
        try {
            Result result = reader.decodeWithState(new BinaryBitmap(new HybridBinarizer(source)));
            return result.getText();
        } catch (Exception e) {
            return null;
        } finally {
            reader.reset();
        }
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // Only a successful pick that carries an image URI is decoded.
        if (requestCode == REQUEST_PICK_IMAGE && resultCode == RESULT_OK && data != null && data.getData() != null) {
            String text = decodeImage(data.getData());
            if (text != null) {
                handleResult(text);
            } else {
                Toaster.shortToast("未发现二维码");
            }
        }
    }

    private String decodeImage(Uri uri) {
        Bitmap bitmap = null;
        try {
            // If opening or decoding throws, the bitmap stays null and null is returned.
            InputStream in = getContentResolver().openInputStream(uri);
            bitmap = BitmapFactory.decodeStream(in);
            if (in != null) {
                in.close();
            }
        } catch (Exception e) {
            Log.e(TAG, "cannot read " + uri + ": " + e);
        }
        if (bitmap == null) {
            return null;
        }
        int width = bitmap.getWidth();
        int height = bitmap.getHeight();
        // Uses one int per pixel, so a 4000 by 3000 picture needs 12,000,000 ints, about 48 MB.
        int[] pixels = new int[width * height];
        bitmap.getPixels(pixels, 0, width, 0, 0, width, height);
        return decode(new RGBLuminanceSource(width, height, pixels));
    }

    private void handleResult(final String text) {
        if (handled) {
            return;
        }
        handled = true;
        // Example: "page?wid=42" gives the id "42", while "wid=42&x=1" gives "42&x=1", because the
        // rest of the text is kept.
        int index = text.indexOf(CARD_KEY);
        if (index >= 0) {
            // A user's card: "…introduction.html?wid=<user id>".
            UserInfoActivity.start(this, text.substring(index + CARD_KEY.length()));
            finish();
            return;
        }
        // Any other text goes to WMAuth.scanQRCode. Success opens QRLoginConfirmActivity with the
        // same text, and an error opens WrongQrCodeActivity. Either way this screen finishes, and
        // handled stays true until it does.
        WMAuth.scanQRCode(text, new WMEntityCallback() {
            @Override
            public void onSuccess(Object result, Bundle params) {
                QRLoginConfirmActivity.start(CaptureActivity.this, text);
                finish();
            }

            @Override
            public void onError(WMResponseException e, Bundle params) {
                Log.e(TAG, "scanQRCode: " + e.getMessage());
                WrongQrCodeActivity.start(CaptureActivity.this);
                finish();
            }
        });
    }

    @Override
    protected View getSnackbarAnchorView() {
        // This screen gives no snackbar anchor.
        return null;
    }

    @Override
    public void onSessionCreated(boolean success) {

    }
}
