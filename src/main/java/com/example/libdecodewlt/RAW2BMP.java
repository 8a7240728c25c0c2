/*
 * Builds a BMP image in a buffer the caller supplies. It copies the 54-byte bmpHeader, swaps the
 * first and third byte of every 3-byte pixel in the raw input, and lays the pixels out as 126 rows
 * of 306 bytes on a 308-byte stride. It can then write the buffer to a file through saveFile. The
 * static block loads two native libraries when the class is first initialised, and HS_RAW2BMP
 * relies on them.
 */
package com.example.libdecodewlt;

import java.io.File;
import java.io.FileOutputStream;

public class RAW2BMP {

    public static byte bmpHeader[] = {0x42, 0x4d, (byte)0xCE, (byte)0x97, 0x00, 0x00, 0x00, 0x00,
                                    0x00, 0x00, 0x36, 0x00, 0x00, 0x00, 0x28, 0x00,
                                    0x00, 0x00, 0x66, 0x00, 0x00 ,0x00, 0x7e, 0x00,
                                    0x00 ,0x00 ,0x01 ,0x00, 0x18, 0x00, 0x00, 0x00,
                                    0x00, 0x00, 0x00, 0x00, 0x00, 0x00, 0x00, 0x00,
                                    0x00, 0x00, 0x00, 0x00, 0x00, 0x00, 0x00, 0x00,
                                    0x00, 0x00, 0x00, 0x00, 0x00, 0x00
                                    };

    static {
        System.loadLibrary("HSRAW2BMP");
        System.loadLibrary("wlt2bmp");
    }

    public static native int HS_RAW2BMP(byte[] wltIn, byte[] bmpOut, int width);     //HSRAW2BMP库原生转换

    /**
     * bgrRaw needs at least 38556 bytes (126 × 306), and bmpOut needs at least 38860 (54 + 125 ×
     * 308 + 306). The 2 bytes after each row in bmpOut are never written, so they keep whatever
     * the caller's array held.
     */
    public static void convertBgrToBmp(byte[] bgrRaw,byte[] bmpOut, String strSavePath){         //将RAW数据处理成BMP数据

        for( int index = 0 ; index < 54; index++){
            bmpOut[index] = bmpHeader[index];
        }

        byte[] bytebgr = new byte[38556];
        for( int index = 0 ; index < 38556; index += 3){
            bytebgr[index] = bgrRaw[index+2];
            bytebgr[index+2] = bgrRaw[index];
            bytebgr[index+1] = bgrRaw[index+1];
        }

        for( int index = 0 ; index < 126; index++){
            System.arraycopy(bytebgr, index * 306, bmpOut, index * 308 + 54, 306);
        }

        if (!"".equals(strSavePath)){
            saveFile(bmpOut,  strSavePath);
        }

    }

    /**
     * Failures are only printed, so a caller cannot tell whether the file was written.
     */
    public static void saveFile(byte[] Buf, String strSavePath) {            //生成BMP文件

        try {
            File file = new File(strSavePath);

            try (FileOutputStream iOut = new FileOutputStream(file)) {
                iOut.write(Buf, 0, Buf.length);
                iOut.flush();
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
    }
}
