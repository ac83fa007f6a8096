/*
 * Decodes an image file into a Bitmap sized for the player screen. setPlayerSize stores a shared
 * static scale measured against a 1920x1080 frame. decodeBitmap reads that scale to pick a
 * subsampling step, then decodes the image in one of two ways: a raw .aai pixel file is read by
 * hand, and any other format goes through BitmapFactory. It then resizes the result to the exact
 * target size. An OutOfMemoryError leads to one more attempt with a coarser step, and any other
 * failure returns null, so the scale must be set before decoding.
 */
package zendatix.android.dunemediacontroller.connection;

import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.util.Log;

import zendatix.android.dunemediacontroller.files.DuneFile;
import zendatix.android.dunemediacontroller.helper.Logger;
import zendatix.android.dunemediacontroller.helper.Utils;

import java.io.DataInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.nio.IntBuffer;

public class BitmapLoader {
    /**
     * Ratio of the player screen to a 1920x1080 frame. setPlayerSize writes it, and decodeBitmap
     * and getScale read it; it is shared by every caller of this class.
     */
    private static double scale;

    public static Bitmap decodeBitmap(DuneFile duneFile)
    {
        Bitmap result = null;
        int retryCount = 0;
        // Read by the first attempt and kept for the retry.
        int outWidth = 0;
        int outHeight = 0;
        // At most two passes: the first, and one retry after an OutOfMemoryError. The break after
        // a success, or a retry count of 2 set by any other error, ends the loop early.
        while (result == null && retryCount < 2) {
            InputStream inputStream = null;
            Bitmap bitmap = null;
            try {
                inputStream = duneFile.getInputStream();

                // Step between kept pixels: 1/scale plus 0.2, truncated, at least 1. Scale 0.5
                // gives 2.2, so 2; scale 0.26 gives 4.05, so 4; scale 0.75 gives 1.53, so 1, and
                // the final resize does the rest of the shrinking.
                int sampleSize = (int)Math.max((1.0  / scale) + 0.2, 1.0);

                if (duneFile.getPath().endsWith(".aai")) {
                    DataInputStream aaiInput = new DataInputStream(inputStream);
                    // The header is two little-endian 32-bit ints, width then height. It is parsed
                    // only on the first pass.
                    if (retryCount == 0) {
                        byte[] buffer = new byte[8];
                        aaiInput.readFully(buffer);
                        ByteBuffer dimGrabber = ByteBuffer.wrap(buffer);
                        dimGrabber.order(ByteOrder.LITTLE_ENDIAN);
                        IntBuffer intDimGrabber = dimGrabber.asIntBuffer();
                        outWidth = intDimGrabber.get();
                        outHeight = intDimGrabber.get();
                        // Rejects a size that would overflow bytesPerLine or the pixel array, or
                        // that needs more 4-byte pixels than the file holds after the 8-byte
                        // header. The IOException reaches the generic catch, so decoding ends with
                        // null.
                        if (outWidth <= 0 || outHeight <= 0
                                || (long) outWidth * 4 > Integer.MAX_VALUE
                                || (long) outWidth * outHeight > Integer.MAX_VALUE
                                || (long) outWidth * outHeight > (duneFile.length() - buffer.length) / 4) {
                            throw new IOException("Invalid image dimensions " + outWidth + "x" + outHeight);
                        }
                    }
                    else {
                        // The reopened stream starts with the header again.
                        aaiInput.skipBytes(8);
                        // The retry keeps the first pass's width and height and only coarsens the
                        // step.
                        sampleSize += 1;
                    }
                    if (Logger.isExtendedLogging()) {
                        Log.d("DuneBitmap", "Decoding " + duneFile.getPath() + " sample size " + sampleSize);
                    }
                    // Each source pixel takes 4 bytes, so a 1000-pixel row is 4000 bytes.
                    int bytesPerLine = outWidth * 4;
                    int bmpWidth = Utils.ceilDiv(outWidth, sampleSize);
                    int bmpHeight = Utils.ceilDiv(outHeight, sampleSize);
                    int[] pixels = new int[bmpWidth * bmpHeight];
                    byte[] buffer = new byte[bytesPerLine];
                    ByteBuffer lineReader = ByteBuffer.wrap(buffer);
                    lineReader.order(ByteOrder.LITTLE_ENDIAN);
                    IntBuffer intLineGrabber = lineReader.asIntBuffer();
                    // Bytes of the sampleSize-1 rows dropped after each kept row; this is 0 when
                    // sampleSize is 1.
                    int skipLength = bytesPerLine * (sampleSize - 1);
                    int idx = 0;
                    for(int line = 0; line < bmpHeight; line += 1) {
                        // here we read line as byte array
                        aaiInput.readFully(buffer);
                        // Keeps columns 0, s, 2s and so on. For example, width 5 at sample 2 keeps
                        // x=0,2,4, which is three pixels, and that count must equal bmpWidth so
                        // idx fills pixels exactly.
                        for (int x = 0; x < outWidth; x += sampleSize) {
                            // The little-endian int view makes the file's byte order blue, green,
                            // red, alpha come out as one ARGB int, as createBitmap expects.
                            pixels[idx] = intLineGrabber.get(x);
                            idx += 1;
                        }
                        // Near the bottom this skip can reach past the end of the file; skipBytes
                        // then skips fewer bytes and does not throw.
                        aaiInput.skipBytes(skipLength);
                    }
                    bitmap = Bitmap.createBitmap(pixels, bmpWidth, bmpHeight, Bitmap.Config.ARGB_8888);
                }
                else {
                    BitmapFactory.Options options = new BitmapFactory.Options();
                    // Reading only the bounds still consumes the stream, which is why it is closed
                    // here and opened again below.
                    if (retryCount == 0) {
                        options.inJustDecodeBounds = true;
                        BitmapFactory.decodeStream(inputStream, null, options);
                        inputStream.close();
                        inputStream = null;
                        outWidth = options.outWidth;
                        outHeight = options.outHeight;
                    }
                    else {
                        sampleSize += 1;
                    }
                    if (Logger.isExtendedLogging()) {
                        Log.d("DuneBitmap", "Decoding " + duneFile.getPath() + " sample size " + sampleSize);
                    }
                    inputStream = duneFile.getInputStream();
                    options.inJustDecodeBounds = false;
                    options.inSampleSize = sampleSize;
                    bitmap = BitmapFactory.decodeStream(inputStream, null, options);
                    // A null bitmap means the stream decode failed. The whole file is then read
                    // into a byte array and decoded from memory with the same options.
                    if (bitmap == null) {
                        if (Logger.isExtendedLogging()) {
                            Log.d("DuneBitmap", "Decoding from stream failed, starting decode from memory");
                        }
                        // The failed decode has consumed the stream, so the file is opened again.
                        inputStream.close();
                        inputStream = duneFile.getInputStream();
                        byte[] fileBytes = new byte[(int) duneFile.length()];
                        new DataInputStream(inputStream).readFully(fileBytes);
                        bitmap = BitmapFactory.decodeByteArray(fileBytes, 0, fileBytes.length, options);
                        // Raised as OutOfMemoryError so the catch below retries with a larger
                        // sample size, or gives up when this was the second pass.
                        if (bitmap == null) {
                            throw new OutOfMemoryError();
                        }
                    }
                }
                inputStream.close();
                inputStream = null;

                // The exact target comes from the original size and is at least 1x1. For example,
                // 3840x2160 at scale 0.6667 decodes at full size with sampleSize 1 and is resized
                // here to 2560x1440.
                int targetWidth = Math.max((int)(outWidth * scale), 1);
                int targetHeight = Math.max((int)(outHeight * scale), 1);
                if (targetWidth != bitmap.getWidth() || targetHeight != bitmap.getHeight()) {
                    if (Logger.isExtendedLogging()) {
                        Log.d("DuneBitmap", "Scaling " + duneFile.getPath() + " from " + bitmap.getWidth() + "x" + bitmap.getHeight() + " to " + targetWidth + "x" + targetHeight);
                    }
                    result = Bitmap.createScaledBitmap(bitmap, targetWidth, targetHeight, true);                    
                    // createScaledBitmap may return its input unchanged, so the source is recycled
                    // only when a distinct bitmap came back.
                    if (result != bitmap) {
                        bitmap.recycle();
                        bitmap = null;
                    }
                }
                else {
                    result = bitmap;
                }
                break;
            }
            catch (OutOfMemoryError e) {
                retryCount += 1;
                if (Logger.isDebugEnabled()) {
                    Log.e("DuneBitmap", "Out of memory error while retrieving " + duneFile.getPath());
                }
                // Frees any partial bitmaps before the retry so the next pass has memory to work
                // with.
                if (bitmap != null) {
                    bitmap.recycle();
                    bitmap = null;
                }
                if (result != null) {
                    result.recycle();
                    result = null;
                }

                System.gc();
                System.gc();
            }
            catch (Throwable e) {
                // any other failure ends the retries without a bitmap
                retryCount = 2;
                result = null;
            }
            finally {
                // Closes a stream left open by any failure path; an error while closing is
                // ignored.
                if (inputStream != null) {
                    // noinspection EmptyCatchBlock
                    try {
                        inputStream.close();
                    } catch (IOException e) {}
                }
            }
        }
        return result;
    }

    public static void setPlayerSize(int width, int height) {
        if (Logger.isExtendedLogging()) {
            Log.d("DuneBitmap", "Player dimensions " + width + "x" + height);
        }
        // The longer side is compared with 1920 and the shorter with 1080, and the smaller ratio
        // is kept. Orientation therefore doesn't matter: 1280x720 and 720x1280 both give 0.667.
        if (width > height) {
            scale = Math.min((double) width / 1920.0, (double) height / 1080.0);
        }
        else {
            scale = Math.min((double) height / 1920.0, (double) width / 1080.0);
        }
    }

    public static double getScale() { return scale; }
}
