// Stand-in for QRCodeReaderView (not served by any registry reachable here). The camera is not
// rebuilt: whoever plays the camera hands frames to onFrame(), and each frame is decoded with
// zxing while the view is started. See README.md, "Stand-ins".
package com.dlazaro66.qrcodereaderview;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.PointF;
import android.util.AttributeSet;
import android.view.View;

import com.google.zxing.BinaryBitmap;
import com.google.zxing.DecodeHintType;
import com.google.zxing.ReaderException;
import com.google.zxing.Result;
import com.google.zxing.ResultPoint;
import com.google.zxing.RGBLuminanceSource;
import com.google.zxing.common.HybridBinarizer;
import com.google.zxing.qrcode.QRCodeReader;

import java.util.Collections;

public class QRCodeReaderView extends View {

    public interface OnQRCodeReadListener {
        void onQRCodeRead(String text, PointF[] points);
    }

    private OnQRCodeReadListener listener;
    private boolean started;

    public QRCodeReaderView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public void setOnQRCodeReadListener(OnQRCodeReadListener listener) {
        this.listener = listener;
    }

    // starts the delivery of camera frames
    public void startCamera() {
        started = true;
    }

    /**
     * The interval is ignored in this stub, while the library's view passes it on to its camera's
     * autofocus.
     */
    public void setAutofocusInterval(long intervalMillis) {
    }

    public void onFrame(Bitmap frame) {
        if (!started || listener == null) {
            return;
        }
        int width = frame.getWidth();
        int height = frame.getHeight();
        int[] pixels = new int[width * height];
        frame.getPixels(pixels, 0, width, 0, 0, width, height);
        BinaryBitmap image = new BinaryBitmap(new HybridBinarizer(new RGBLuminanceSource(width, height, pixels)));
        try {
            Result result;
            try {
                result = new QRCodeReader().decode(image);
            } catch (ReaderException ex) {
                // a frame that holds the code alone
                result = new QRCodeReader().decode(image, Collections.singletonMap(DecodeHintType.PURE_BARCODE, Boolean.TRUE));
            }
            ResultPoint[] found = result.getResultPoints();
            PointF[] points = new PointF[found.length];
            for (int i = 0; i < found.length; i++) {
                points[i] = new PointF(found[i].getX(), found[i].getY());
            }
            // The listener is called at once on the frame's thread, while the library decodes in a
            // background task and reports on the main thread.
            listener.onQRCodeRead(result.getText(), points);
        } catch (ReaderException ex) {
            // no QR code in this frame
        }
    }
}
