/*
 * Renders a barcode as a bitmap. ZXing's MultiFormatWriter encodes the contents in the given
 * format into a BitMatrix. Each set module becomes a black pixel and every other one white, stored
 * row by row. The bitmap takes its size from the matrix, not from the requested width and height.
 */
package fx.dev.memento.helper;

import android.graphics.Bitmap;
import android.graphics.Color;

import com.google.zxing.BarcodeFormat;
import com.google.zxing.MultiFormatWriter;
import com.google.zxing.WriterException;
import com.google.zxing.common.BitMatrix;

/**
 * Draws a barcode as a black on white bitmap.
 */
public class QRCodeEncoder {

    public static Bitmap encodeAsBitmap(String contents, BarcodeFormat format, int width, int height) throws WriterException {
        BitMatrix matrix = new MultiFormatWriter().encode(contents, format, width, height);
        int matrixWidth = matrix.getWidth();
        int matrixHeight = matrix.getHeight();
        int[] pixels = new int[matrixWidth * matrixHeight];
        for (int y = 0; y < matrixHeight; y++) {
            for (int x = 0; x < matrixWidth; x++) {
                // Row-major index: in a matrix 3 wide, (x=2, y=1) lands at 1*3+2 = 5.
                pixels[y * matrixWidth + x] = matrix.get(x, y) ? Color.BLACK : Color.WHITE;
            }
        }
        Bitmap bitmap = Bitmap.createBitmap(matrixWidth, matrixHeight, Bitmap.Config.ARGB_8888);
        // The stride equals the matrix width, because the pixel rows are packed with no gap.
        bitmap.setPixels(pixels, 0, matrixWidth, 0, 0, matrixWidth, matrixHeight);
        return bitmap;
    }
}
