// Stand-in for the device camera that the AR engine (libTGXEngine) drives, which is not rebuilt
// here: a Robolectric shadow of CameraFrameScanner's natives. Each scanNextFrame hands the
// registered YUV and bar-code callbacks one NV21 frame made from the image file named by the
// system property "camera.image" (no frame while it is unset), at about ten frames a second.
package com.lorlevik.stubs.engine;

import com.lorlevik.thingx.cordova.plugin.scanner.CameraFrameScanner;
import com.lorlevik.thingx.cordova.plugin.vuforia.PixelFormat;

import java.awt.image.BufferedImage;
import java.io.File;
import java.lang.reflect.Method;
import java.util.Arrays;

import javax.imageio.ImageIO;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;

@Implements(CameraFrameScanner.class)
public class ShadowCameraFrameScanner {
    public static final String CAMERA_IMAGE_PROPERTY = "camera.image";
    private static final long FRAME_INTERVAL_MS = 100;

    private Object yuvCallback;
    private Method yuvMethod;
    private Object barCodeCallback;
    private Method barCodeMethod;

    @Implementation
    protected synchronized void setYuvNativeCallback(Object callback, String methodName) {
        yuvCallback = callback;
        yuvMethod = find(callback, methodName);
    }

    @Implementation
    protected synchronized void setBarCodeNativeCallback(Object callback, String methodName) {
        barCodeCallback = callback;
        barCodeMethod = find(callback, methodName);
    }

    @Implementation
    protected void scanNextFrame() throws Exception {
        Thread.sleep(FRAME_INTERVAL_MS);
        String path = System.getProperty(CAMERA_IMAGE_PROPERTY);
        BufferedImage image = path == null ? null : ImageIO.read(new File(path));
        if (image == null) {
            return;
        }
        int width = image.getWidth();
        int height = image.getHeight();
        byte[] frame = toNv21(image);
        Object yuv, barCode;
        Method onYuv, onBarCode;
        synchronized (this) {
            yuv = yuvCallback;
            onYuv = yuvMethod;
            barCode = barCodeCallback;
            onBarCode = barCodeMethod;
        }
        if (barCode != null) {
            onBarCode.invoke(barCode, frame.clone(), width, width, height);
        }
        if (yuv != null) {
            onYuv.invoke(yuv, frame.clone(), width, height, pixelFormatCode(PixelFormat.NV21));
        }
    }

    /** The luma plane from the picture, then neutral chroma at half resolution. */
    private static byte[] toNv21(BufferedImage image) {
        int width = image.getWidth();
        int height = image.getHeight();
        byte[] frame = new byte[width * height + 2 * ((width + 1) / 2) * ((height + 1) / 2)];
        for (int y = 0; y < height; y++) {
            for (int x = 0; x < width; x++) {
                int rgb = image.getRGB(x, y);
                int luma = (299 * ((rgb >> 16) & 0xff) + 587 * ((rgb >> 8) & 0xff) + 114 * (rgb & 0xff)) / 1000;
                frame[y * width + x] = (byte) luma;
            }
        }
        Arrays.fill(frame, width * height, frame.length, (byte) 128);
        return frame;
    }

    private static int pixelFormatCode(PixelFormat format) {
        for (int code = 1; code != 0; code <<= 1) {
            if (PixelFormat.getPixelFormat(code) == format) {
                return code;
            }
        }
        throw new IllegalArgumentException(format.name());
    }

    private static Method find(Object callback, String methodName) {
        if (callback == null) {
            return null;
        }
        for (Method method : callback.getClass().getDeclaredMethods()) {
            if (method.getName().equals(methodName)) {
                method.setAccessible(true);
                return method;
            }
        }
        throw new IllegalArgumentException("No callback method " + methodName);
    }
}
