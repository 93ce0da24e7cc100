/*
 * Robolectric shadows for screen capture: a consent result gives a projection, creating a virtual
 * display posts one image-available callback to the main looper for the reader that owns the
 * surface, and each acquire returns a solid FRAME_COLOR image of the reader's size.
 */
package com.bs.smarttouch.stubs;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.graphics.Color;
import android.graphics.PixelFormat;
import android.hardware.display.DisplayManager;
import android.hardware.display.VirtualDisplay;
import android.media.Image;
import android.media.ImageReader;
import android.media.projection.IMediaProjection;
import android.media.projection.MediaProjection;
import android.media.projection.MediaProjectionManager;
import android.os.Handler;
import android.os.Looper;
import android.view.Surface;

import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.annotation.RealObject;

import java.nio.ByteBuffer;
import java.util.HashMap;
import java.util.Map;

/**
 * Stand-in for the device's screen capture, which Robolectric does not carry through: a granted
 * consent hands the app a MediaProjection; its virtual display, once created on an ImageReader's
 * surface, shows one frame whose every pixel is FRAME_COLOR, and the reader hands that frame out.
 * Tests use it with {@code @Config(shadows = {ScreenCaptureStandIn.Manager.class,
 * ScreenCaptureStandIn.Projection.class, ScreenCaptureStandIn.Reader.class})}.
 */
public final class ScreenCaptureStandIn {

    public static final int FRAME_COLOR = Color.rgb(200, 60, 200);

    private static final Map<Surface, Reader> READERS = new HashMap<>();

    private ScreenCaptureStandIn() {
    }

    @Implements(MediaProjectionManager.class)
    public static class Manager {

        @Implementation
        protected MediaProjection getMediaProjection(int resultCode, Intent resultData) {
            if (resultCode != Activity.RESULT_OK || resultData == null) {
                return null;
            }
            // Any RESULT_OK with non-null data yields a projection here; the platform obtains it
            // from the system's projection service.
            return new MediaProjection(RuntimeEnvironment.getApplication(), null);
        }
    }

    @Implements(MediaProjection.class)
    public static class Projection {

        @Implementation
        protected void __constructor__(Context context, IMediaProjection impl, DisplayManager displayManager) {
        }

        /** The display shows its first frame on the main looper, as a real one does later. */
        @Implementation
        protected VirtualDisplay createVirtualDisplay(String name, int width, int height, int dpi, int flags,
                Surface surface, VirtualDisplay.Callback callback, Handler handler) {
            final Reader reader = READERS.get(surface);
            new Handler(Looper.getMainLooper()).post(new Runnable() {
                @Override
                public void run() {
                    if (reader.listener != null) {
                        reader.listener.onImageAvailable(reader.realReader);
                    }
                }
            });
            // Returns null, where the platform returns the created VirtualDisplay.
            return null;
        }

        @Implementation
        protected void stop() {
        }
    }

    /** The app's ImageReader: the surface it hands to the display, and the frames it hands out. */
    @Implements(ImageReader.class)
    public static class Reader {

        @RealObject
        private ImageReader realReader;
        private int width;
        private int height;
        private final Surface surface = new Surface();
        private ImageReader.OnImageAvailableListener listener;

        @Implementation
        protected static void __staticInitializer__() {
        }

        @Implementation
        protected void initializeImageReader(int width, int height, int imageFormat, int maxImages, long usage,
                int hardwareBufferFormat, int dataSpace) {
            this.width = width;
            this.height = height;
            READERS.put(surface, this);
        }

        @Implementation
        protected Surface getSurface() {
            return surface;
        }

        @Implementation
        protected void setOnImageAvailableListener(ImageReader.OnImageAvailableListener listener, Handler handler) {
            this.listener = listener;
        }

        @Implementation
        protected Image acquireLatestImage() {
            // Never null and never waits for a frame, unlike the platform, which returns null when
            // no new image is available.
            return new Frame(width, height);
        }

        @Implementation
        protected void close() {
        }
    }

    /** One RGBA_8888 frame of FRAME_COLOR. */
    private static class Frame extends Image {

        private final int width;
        private final int height;
        private final ByteBuffer pixels;

        Frame(int width, int height) {
            this.width = width;
            this.height = height;
            pixels = ByteBuffer.allocate(width * height * 4);
            while (pixels.hasRemaining()) {
                pixels.put((byte) Color.red(FRAME_COLOR)).put((byte) Color.green(FRAME_COLOR))
                        .put((byte) Color.blue(FRAME_COLOR)).put((byte) 255);
            }
            pixels.rewind();
        }

        @Override
        public int getFormat() {
            return PixelFormat.RGBA_8888;
        }

        @Override
        public int getWidth() {
            return width;
        }

        @Override
        public int getHeight() {
            return height;
        }

        @Override
        public long getTimestamp() {
            return 0;
        }

        @Override
        public int getTransform() {
            return 0;
        }

        @Override
        public int getScalingMode() {
            return 0;
        }

        @Override
        public Plane[] getPlanes() {
            return new Plane[]{new Plane() {
                @Override
                public int getRowStride() {
                    return width * 4;
                }

                @Override
                public int getPixelStride() {
                    return 4;
                }

                @Override
                public ByteBuffer getBuffer() {
                    return pixels;
                }
            }};
        }

        @Override
        public void close() {
        }
    }
}
