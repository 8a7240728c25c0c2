/*
 * Turns bitmaps and text into black-and-white images and packs them into ESC/POS GS v 0 raster
 * commands for a thermal printer. The raster builders share one pipeline: scale to a width that is
 * a multiple of 8, composite transparent images onto white, then either dither to pure black and
 * white or threshold each pixel. Each output row is an 8-byte command header followed by width/8
 * bytes, one bit per dot with the leftmost dot in the high bit. prepareBitmap applies scaling,
 * brightening and dithering to a bitmap without packing it, and textToBitmap renders wrapped black
 * text on white.
 */
package printer.support.util;

import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Matrix;
import android.graphics.Paint;
import android.graphics.Rect;
import android.os.Build;
import android.text.Layout;
import android.text.StaticLayout;
import android.text.TextPaint;

/**
 * @description 图片处理工具类
 */
public class BitmapUtils {

    /**
     * 判断灰度值
     *
     * @param x      Bitmap的x值
     * @param y      Bitmap的y值
     * @param bitmap 待处理的位图
     * @return 0 或 1
     */
    public static byte pixelIsDark(int x, int y, Bitmap bitmap) {
        // Alpha is ignored; only the RGB channels are unpacked, converted by toGray and tested
        // against the threshold.
        int pixel = bitmap.getPixel(x, y);

        int red0xFF = (pixel & 0x00ff0000) >> 16;
        int green0xFF = (pixel & 0x0000ff00) >> 8;
        int blue0xFF = (pixel & 0x000000ff);

        int i = toGray(red0xFF, green0xFF, blue0xFF);
        // Gray 128 or less counts as a printed dot. ditherBitmap sends exactly 128 to white, so
        // the two paths disagree at that single value.
        if (i <= 128) {
            return 1;
        } else {
            return 0;
        }
    }

    public static int toGray(int red, int green, int blue) {
        // Weighted luminance, truncated toward zero: pure red 255 gives 76, pure green gives 150
        // and white gives 255.
        return (int) (red * 0.3 + green * 0.59 + blue * 0.11);
    }

    /**
     * Bitmap 缩放处理
     *
     * @param bitmapOrg 待缩放的源bitmap
     * @param newWidth  最终宽度
     * @param newHeight 最终高度
     * @return 缩放后的bitmap
     */
    public static Bitmap scaleBitmap(Bitmap bitmapOrg, int newWidth, int newHeight) {
        int width = bitmapOrg.getWidth();
        int height = bitmapOrg.getHeight();
        // calculate the scale
        float scaleWidth = ((float) newWidth) / width;
        float scaleHeight = ((float) newHeight) / height;
        // create a matrix for the manipulation
        Matrix matrix = new Matrix();
        // resize the bit map
        matrix.postScale(scaleWidth, scaleHeight);
        // Scales the whole source rectangle by independent x and y factors with filtering, so
        // aspect ratio is kept only if the caller's sizes keep it.
        return Bitmap.createBitmap(bitmapOrg, 0, 0, width, height, matrix, true);
    }

    /**
     * 文字生成Bitmap
     *
     * @param size     根据实际需要定义 注意行间距
     * @param str      内容文字
     * @param maxWidth 图片最大宽度
     * @param maxLong  内容最大行数
     * @return 生成的Bitmap
     */
    public static Bitmap textToBitmap(float size, String str, int maxWidth, int maxLong) {
        // The canvas is 92% of maxWidth, truncated, and maxLong line heights tall; for maxWidth
        // 384 that is 384 - 30.72, giving 353 pixels. Text past maxLong lines falls outside the
        // canvas.
        TextPaint textPaint = new TextPaint();
        //设置景字体大小，最好根据实际需求设置
        textPaint.setTextSize(size);
        //设置画笔对齐方式
        textPaint.setTextAlign(Paint.Align.LEFT);
        textPaint.setColor(Color.BLACK);
        //行高
        Paint.FontMetricsInt fm = textPaint.getFontMetricsInt();

        //构建一个画布
        Bitmap bitmap = Bitmap.createBitmap((int) (maxWidth - maxWidth * 0.08), (fm.descent - fm.ascent) * maxLong, Bitmap.Config.RGB_565);
        //创建一个画笔
        Paint p = new Paint();
        //设置背景颜色和图片大小
        p.setColor(Color.WHITE);

        //生成画布
        Canvas canvas = new Canvas(bitmap);
        //给画布矩阵填充背景色
        canvas.drawRect(0, 0, bitmap.getWidth(), bitmap.getHeight(), p);
        //给画布填充背景
        canvas.drawBitmap(bitmap, 0, 0, p);

        // StaticLayout.Builder exists only from API 23, so older releases use the deprecated
        // constructor with spacing multiplier 1 and extra spacing 0; both wrap to the canvas
        // width.
        if (Build.VERSION.SDK_INT > Build.VERSION_CODES.LOLLIPOP_MR1) {
            StaticLayout.Builder.obtain(str, 0, str.length(), textPaint, canvas.getWidth()).build().draw(canvas);
        } else {
            new StaticLayout(str, textPaint, canvas.getWidth(), Layout.Alignment.ALIGN_NORMAL, 1, 0, false).draw(canvas);
        }

        //保存画布
        canvas.save();
        // Stretches the result back to maxWidth. For 384 and 353, w is 31/384, about 0.081, so the
        // height grows by the same 8.1% and the text keeps its proportions.
        if (maxWidth > bitmap.getWidth()) {
            //缩放图片
            float w = (float) (maxWidth - bitmap.getWidth()) / maxWidth;
            bitmap = scaleBitmap(bitmap, maxWidth, (int) (bitmap.getHeight() * (w + 1)));
        }
        return bitmap;
    }

    public static Bitmap fillWhiteBackground(Bitmap originalBitmap) {
        int imageHeight = originalBitmap.getHeight();
        int imageWidth = originalBitmap.getWidth();

        // 获取原始图像的像素数据
        int[] pixels = new int[imageWidth * imageHeight];
        originalBitmap.getPixels(pixels, 0, imageWidth, 0, 0, imageWidth, imageHeight);

        // 判断原图是否为透明背景: any fully transparent pixel counts
        boolean isTransparent = false;
        for (int pixel : pixels) {
            // Only a fully transparent pixel (alpha 0) triggers compositing; partly transparent
            // pixels alone leave the bitmap untouched.
            if ((pixel & 0xFF000000) == 0) {
                isTransparent = true;
                break;
            }
        }

        // When no fully transparent pixel is found, the same instance is returned, not a copy.
        Bitmap toPrintBitmap = originalBitmap;
        if (isTransparent) {
            // 创建一个新的Bitmap对象
            Bitmap newBitmap = Bitmap.createBitmap(imageWidth, imageHeight, Bitmap.Config.RGB_565);
            // 创建一个新的Canvas对象，并将背景填充为白色
            Canvas canvas = new Canvas(newBitmap);
            // The white fill must come before drawing the original so transparent areas end up
            // white instead of black in the opaque RGB_565 result.
            canvas.drawColor(Color.WHITE);

            // 将原始图像绘制在新的Canvas对象上
            Rect dstRect = new Rect(0, 0, imageWidth, imageHeight);
            Rect srcRect = new Rect(0, 0, imageWidth, imageHeight);
            canvas.drawBitmap(originalBitmap, srcRect, dstRect, null);

            toPrintBitmap = newBitmap;
        }
        return toPrintBitmap;
    }

    public static Bitmap ditherBitmap(Bitmap bitmap) {
        int width = bitmap.getWidth();
        int height = bitmap.getHeight();
        int[] pixels = new int[width * height];
        bitmap.getPixels(pixels, 0, width, 0, 0, width, height);

        // 转换为灰度值
        int[] greyPixels = new int[width * height];
        for (int y = 0; y < height; y++) {
            for (int x = 0; x < width; x++) {
                int pixel = pixels[y * width + x];
                int red0xFF = (pixel & 0x00ff0000) >> 16;
                int green0xFF = (pixel & 0x0000ff00) >> 8;
                int blue0xFF = (pixel & 0x000000ff);
                // Same weights as toGray, computed in bulk from one getPixels array so the
                // per-pixel getPixel call is avoided.
                greyPixels[y * width + x] = (int) (red0xFF * 0.3 + green0xFF * 0.59 + blue0xFF * 0.11);
            }
        }

        // 使用误差扩散进行抖动处理
        for (int y = 0; y < height; y++) {
            for (int x = 0; x < width; x++) {
                int oldPixel = greyPixels[y * width + x];
                // Thresholding uses the gray value after earlier diffused error has been added, so
                // values can be below 0 or above 255 here.
                int newPixel = oldPixel >= 128 ? 255 : 0;
                pixels[y * width + x] = newPixel == 255 ? Color.WHITE : Color.BLACK;
                int error = oldPixel - newPixel;
                // Error diffusion: 3/8 to the right, 3/8 below and 1/4 diagonally down-right,
                // truncated toward zero. For gray 100 the error is 100, giving +37, +37 and +25;
                // for gray 200 it is -55, giving -20, -20 and -13.
                if (x < width - 1 && y < height - 1) {
                    greyPixels[y * width + x + 1] += error * 3 / 8;
                    greyPixels[(y + 1) * width + x] += error * 3 / 8;
                    greyPixels[(y + 1) * width + x + 1] += error / 4;
                } else if (x == width - 1 && y < height - 1) {
                    greyPixels[(y + 1) * width + x] += error * 3 / 8;
                } else if (x < width - 1 && y == height - 1) {
                    greyPixels[y * width + x + 1] += error / 4;
                }
            }
        }

        // 将抖动处理后的像素数组转换为 Bitmap
        Bitmap result = Bitmap.createBitmap(width, height, Bitmap.Config.RGB_565);
        // The output holds only Color.WHITE and Color.BLACK, which the raster packers rely on when
        // they compare against white.
        result.setPixels(pixels, 0, width, 0, 0, width, height);
        return result;
    }

    public static boolean isGrayscale(Bitmap bitmap) {
        int width = bitmap.getWidth();
        int height = bitmap.getHeight();
        for (int y = 0; y < height; y++) {
            for (int x = 0; x < width; x++) {
                int pixel = bitmap.getPixel(x, y);
                int red0xFF = (pixel & 0x00ff0000) >> 16;
                int green0xFF = (pixel & 0x0000ff00) >> 8;
                int blue0xFF = (pixel & 0x000000ff);
                // Returns at the first pixel whose three channels differ; alpha is not checked.
                if (red0xFF != green0xFF || green0xFF != blue0xFF) {
                    return false;
                }
            }
        }
        return true;
    }

    public static Bitmap adjustBrightness(Bitmap originalBitmap) {
        int width = originalBitmap.getWidth();
        int height = originalBitmap.getHeight();
        // Writes into a mutable RGB_565 copy while reading from the original, so every pixel is
        // brightened from its own unmodified value.
        Bitmap newBitmap = originalBitmap.copy(Bitmap.Config.RGB_565, true);
        for (int x = 0; x < width; x++) {
            for (int y = 0; y < height; y++) {
                int pixel = originalBitmap.getPixel(x, y);
                int alpha = 0xFF000000 & pixel;

                int red = Color.red(pixel);
                int green = Color.green(pixel);
                int blue = Color.blue(pixel);

                double coef = 1.1; //1.1的倍数提升亮度
                int step = 50; //提升50亮度

                // 使用简单的线性变换来增加亮度
                red = (int) (red * coef + step);
                green = (int) (green * coef + step);
                blue = (int) (blue * coef + step);

                // Each channel becomes c * 1.1 + 50, capped at 255: 100 becomes 160, and 200 would
                // be 270, so it is capped.
                red = red >= 255 ? 255 : red;
                green = green >= 255 ? 255 : green;
                blue = blue >= 255 ? 255 : blue;

                // 保留原始透明度并设置新的颜色值
                int newPixel = alpha | red << 16 | green << 8 | blue;
                newBitmap.setPixel(x, y, newPixel);
            }
        }
        return newBitmap;
    }

    public static Bitmap prepareBitmap(Bitmap origin, int width) {

        // 调整图片宽度为指定宽度
        int originWidth = origin.getWidth();
        int originHeight = origin.getHeight();
        int targetWidth = originWidth;
        int targetHeight = originHeight;
        // Only shrinks, keeping the aspect ratio. A 1000x500 image at width 384 becomes 384x192;
        // smaller images keep their size.
        if (originWidth > width) {
            targetHeight = (int) (originHeight * ((double) width / originWidth));
            targetWidth = width;
        }

        // Rounds the width down to a multiple of 8 so every row packs into whole bytes, e.g. 390
        // becomes 384; the height is not adjusted, so the ratio drifts slightly.
        if (targetWidth % 8 != 0) {
            targetWidth -= targetWidth % 8;
        }
        // Order matters: brightening runs before dithering so fewer mid-tones become black dots;
        // there is no white fill, so transparent areas are not composited onto white.
        return ditherBitmap(adjustBrightness(scaleBitmap(origin, targetWidth, targetHeight)));
    }

    /**
     * 返回图片数据
     *
     * @param bitmap    待处理的图片
     * @param pageWidth 打印宽度
     * @param height    打印高度
     * @return 处理后的字节数组
     */
    public static byte[] toRasterBytes(Bitmap bitmap, final int pageWidth, final int height) {
        // Returns null for a missing bitmap or a non-positive size; the size given is the target
        // print size, not the bitmap's own.
        if (bitmap == null || pageWidth <= 0 || height <=0) {
            return null;
        }
        return toRasterBytesClamped(bitmap, pageWidth, height);
    }

    public static byte[] toRasterBytesNoDither(Bitmap bitmap, int paperWidth) {
        // 调整图片宽度为指定宽度
        int originWidth = bitmap.getWidth();
        int originHeight = bitmap.getHeight();
        int targetWidth = originWidth;
        int targetHeight = originHeight;
        if (originWidth > paperWidth) {
            targetHeight = (int) (originHeight * ((double) paperWidth / originWidth));
            targetWidth = paperWidth;
        }

        if (targetWidth % 8 != 0) {
            targetWidth -= targetWidth % 8;
        }
        bitmap = fillWhiteBackground(scaleBitmap(bitmap, targetWidth, targetHeight));
        int width = bitmap.getWidth();
        int height = bitmap.getHeight();
        int blackPixel;
        int rowOffset = width / 8;
        // Each row uses 8 header bytes plus width/8 data bytes; data bytes start at zero, so bits
        // are only ever ORed in.
        byte[] rasterBytes = new byte[rowOffset * height + height * 8];
        int out = 0;
        for (int h = 0; h < height; h++) {

            // 每行一个 GS v 0 光栅位图命令头
            rasterBytes[out++] = 29;
            rasterBytes[out++] = 118;
            rasterBytes[out++] = 48;
            rasterBytes[out++] = 0;

            rasterBytes[out++] = (byte) (rowOffset % 256); // low length
            rasterBytes[out++] = (byte) (rowOffset / 256); // high length

            // The row count as low and high bytes is 1, so every command prints a single dot line.
            rasterBytes[out++] = 1;
            rasterBytes[out++] = 0;

            for (int w = 0; w < rowOffset; w++) {
                for (int b = 0; b < 8; b++) {
                    blackPixel = pixelIsDark(w * 8 + b, h, bitmap);
                    // Dot b of byte w is pixel x = w*8 + b and sets bit 7 - b; dark pixels at b =
                    // 0 and b = 7 give 0x81.
                    rasterBytes[out] |= (byte) (blackPixel << (7 - b));
                }
                out++;
            }
        }
        return rasterBytes;
    }

    public static byte[] toRasterBytesDitheredChecked(Bitmap bitmap, int paperWidth) {
        if (bitmap == null || paperWidth <= 0) {
            // Bad input yields the ASCII bytes of the text "null" and a newline, not raster data.
            return "null\n".getBytes();
        }
        return toRasterBytesDithered(bitmap, paperWidth);
    }

    public static byte[] toRasterBytesDithered(Bitmap bitmap, int paperWidth) {
        // 调整图片宽度为指定宽度
        int originWidth = bitmap.getWidth();
        int originHeight = bitmap.getHeight();
        int targetWidth = originWidth;
        int targetHeight = originHeight;
        if (originWidth > paperWidth) {
            targetHeight = (int) (originHeight * ((double) paperWidth / originWidth));
            targetWidth = paperWidth;
        }

        if (targetWidth % 8 != 0) {
            targetWidth -= targetWidth % 8;
        }
        // Unlike prepareBitmap, there is no brightening step, and the white fill runs before
        // dithering so transparent areas dither as white.
        bitmap = ditherBitmap(fillWhiteBackground(scaleBitmap(bitmap, targetWidth, targetHeight)));

        int width = bitmap.getWidth();
        int height = bitmap.getHeight();
        int rowOffset = width / 8;
        byte[] rasterBytes = new byte[rowOffset * height + height * 8];
        int out = 0;
        for (int h = 0; h < height; h++) {

            // 每行一个 GS v 0 光栅位图命令头
            rasterBytes[out++] = 29;
            rasterBytes[out++] = 118;
            rasterBytes[out++] = 48;
            rasterBytes[out++] = 0;

            rasterBytes[out++] = (byte) (rowOffset % 256); // low length
            rasterBytes[out++] = (byte) (rowOffset / 256); // high length

            rasterBytes[out++] = 1;
            rasterBytes[out++] = 0;

            for (int w = 0; w < rowOffset; w++) {
                for (int b = 0; b < 8; b++) {
                    int pixel = bitmap.getPixel(w * 8 + b, h);
                    // 白色像素为非打印点，其余像素为打印点
                    int blackPixel = pixel == Color.WHITE ? 0 : 1;
                    rasterBytes[out] |= (byte) (blackPixel << (7 - b));
                }
                out++;
            }
        }
        return rasterBytes;
    }

    public static byte[] toRasterBytesClamped(Bitmap origin, int pageWidth, int pageHeight) {
        // 宽度超过 576 点时按比例缩小
        int targetWidth = pageWidth;
        int targetHeight = pageHeight;
        // Caps the width at 576 dots and scales the height to match: 800x600 becomes 576x432. The
        // bitmap is stretched to these sizes whatever its own dimensions are.
        if (targetWidth > 576) {
            targetHeight = (int) (targetHeight * (576.0 / targetWidth));
            targetWidth = 576;
        }

        if (targetWidth % 8 != 0) {
            targetWidth -= targetWidth % 8;
        }
        Bitmap bitmap = ditherBitmap(fillWhiteBackground(scaleBitmap(origin, targetWidth, targetHeight)));

        int width = bitmap.getWidth();
        int height = bitmap.getHeight();
        int rowOffset = width / 8;
        byte[] rasterBytes = new byte[rowOffset * height + height * 8];
        int out = 0;
        for (int h = 0; h < height; h++) {

            // 每行一个 GS v 0 光栅位图命令头
            rasterBytes[out++] = 29;
            rasterBytes[out++] = 118;
            rasterBytes[out++] = 48;
            rasterBytes[out++] = 0;

            // The byte cast keeps only the low 8 bits, the same value as rowOffset % 256 in the
            // other packers.
            rasterBytes[out++] = (byte) (rowOffset); // low length
            rasterBytes[out++] = (byte) (rowOffset / 256); // high length

            rasterBytes[out++] = 1;
            rasterBytes[out++] = 0;

            for (int w = 0; w < rowOffset; w++) {
                for (int b = 0; b < 8; b++) {
                    int pixel = bitmap.getPixel(w * 8 + b, h);
                    // 白色像素为非打印点，其余像素为打印点
                    int blackPixel = pixel == Color.WHITE ? 0 : 1;
                    rasterBytes[out] |= (byte) (blackPixel << (7 - b));
                }
                out++;
            }
        }
        return rasterBytes;
    }

}
