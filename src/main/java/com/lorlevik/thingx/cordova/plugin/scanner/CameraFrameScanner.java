/*
 * Runs a background thread that asks native code for camera frames and routes them to at most one
 * YUV listener, which gets NV21 YuvImages, and one bar code listener, which gets text decoded with
 * ZXing. Setting a listener hands native code a Java callback object plus the name of the method
 * to call on it, then starts or unpauses the worker. Clearing both listeners pauses the worker,
 * and destroy ends it. The multi-callback listeners at the end turn one frame or one bar code into
 * a single Cordova result for every request queued before it arrives, then detach themselves.
 */
package com.lorlevik.thingx.cordova.plugin.scanner;

import android.graphics.ImageFormat;
import android.graphics.Rect;
import android.graphics.YuvImage;
import android.util.Log;

import com.google.zxing.BinaryBitmap;
import com.google.zxing.ChecksumException;
import com.google.zxing.DecodeHintType;
import com.google.zxing.FormatException;
import com.google.zxing.LuminanceSource;
import com.google.zxing.MultiFormatReader;
import com.google.zxing.NotFoundException;
import com.google.zxing.PlanarYUVLuminanceSource;
import com.google.zxing.Reader;
import com.google.zxing.Result;
import com.google.zxing.common.HybridBinarizer;
import com.google.zxing.pdf417.PDF417Reader;
import com.google.zxing.qrcode.QRCodeReader;
import com.lorlevik.thingx.cordova.plugin.core.CrashlyticsWrapper;
import com.lorlevik.thingx.cordova.plugin.core.TGXLogger;
import com.lorlevik.thingx.cordova.plugin.core.TGXUtils;
import com.lorlevik.thingx.cordova.plugin.core.TGXUtils.CallbackContextWithListener;
import com.lorlevik.thingx.cordova.plugin.vuforia.PixelFormat;

import java.io.ByteArrayOutputStream;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.Map;
import java.util.Objects;
import java.util.concurrent.atomic.AtomicBoolean;

import org.apache.cordova.CallbackContext;
import org.apache.cordova.PluginResult;
import org.apache.cordova.PluginResult.Status;

public class CameraFrameScanner {
	private static final TGXLogger log = new TGXLogger(CameraFrameScanner.class);

	/**
	 * Created by startWorker and recreated there if the previous thread has exited; destroy only
	 * drops the reference without joining.
	 */
	private Thread worker;
	/**
	 * Volatile because the worker reads it outside any lock, while the setters write it under this
	 * object's monitor.
	 */
	private volatile WorkerState workerState = WorkerState.PAUSED;
	/**
	 * Separate monitor used only for wait/notify, so the parked worker never holds or needs the
	 * scanner's own monitor that the setters and destroy take.
	 */
	private final Object workerStateLock = new Object();
	private YuvListener yuvListener;
	private BarCodeListener barCodeListener;

	private enum WorkerState { PAUSED, UNPAUSED, DESTROYED }

	/**
	 * Both listeners are cleared before the state becomes DESTROYED, because the setters return
	 * early once it is DESTROYED; this order lets each old listener still receive its null end
	 * signal.
	 */
	public void destroy() {
		synchronized (this) {
			setYuvListener(null);
			setBarCodeListener(null);
			workerState = WorkerState.DESTROYED;
		}

		// Ensure that the worker thread don't wait forever, see Runner.waitUntilUnpaused
		synchronized (workerStateLock) {
			// A parked worker wakes, sees DESTROYED in its wait loop and returns false, ending its
			// run loop.
			workerStateLock.notifyAll();
		}
		worker = null;
	}
	/**
	 * Null clears the listener. The call is ignored after destroy and when the same instance is
	 * passed again, so re-registering never sends a spurious null to the current listener.
	 */
	public synchronized void setYuvListener(YuvListener yuvListener) {
		if (workerState == WorkerState.DESTROYED) {
			return;
		}
		if (this.yuvListener == yuvListener) {
			return;
		}

		YuvListener oldListener = this.yuvListener;
		this.yuvListener = yuvListener;

		if (oldListener != null) {
			// Signal to old listener that no more callbacks will come.
			// There is no guarantee that onYuvImage will not be called on oldListener after this point.
			oldListener.onYuvImage(null);
		}

		if (yuvListener != null) {
			// Native code is told which object and method to call for each YUV frame.
			setYuvNativeCallback(new YuvImageScanner(yuvListener), "onYuvImageData");
			startWorker();
		}
		else {
			// The worker serves both listeners, so it pauses only when no bar code listener
			// remains either.
			if (barCodeListener == null) {
				workerState = WorkerState.PAUSED;
			}
			setYuvNativeCallback(null, null);
		}
	}

	/**
	 * Removes only the listener that is currently installed; if it has already been replaced, the
	 * newer listener stays in place.
	 */
	public synchronized void removeYuvListener(YuvListener yuvListener) {
		if (yuvListener != null && yuvListener.equals(this.yuvListener)) {
			setYuvListener(null);
		}
	}

	/**
	 * Mirrors setYuvListener for bar codes: same early returns, same null end signal to the old
	 * listener, and the same shared pause rule.
	 */
	public synchronized void setBarCodeListener(BarCodeListener barCodeListener) {
		if (workerState == WorkerState.DESTROYED) {
			return;
		}
		if (this.barCodeListener == barCodeListener) {
			return;
		}

		BarCodeListener oldListener = this.barCodeListener;
		this.barCodeListener = barCodeListener;

		if (oldListener != null) {
			// Signal to old listener that no more callbacks will come.
			// There is no guarantee that onBarCode will not be called on oldListener after this point.
			oldListener.onBarCode(null);
		}

		if (barCodeListener != null) {
			setBarCodeNativeCallback(new BarCodeScanner(barCodeListener), "onGrayscaleImageData");
			startWorker();
		}
		else {
			if (yuvListener == null) {
				workerState = WorkerState.PAUSED;
			}
			setBarCodeNativeCallback(null, null);
		}
	}

	public synchronized void removeBarCodeListener(BarCodeListener barCodeListener) {
		if (barCodeListener != null && barCodeListener.equals(this.barCodeListener)) {
			setBarCodeListener(null);
		}
	}

	/**
	 * Runs with the scanner's monitor held, because both setters that call it are synchronized.
	 * The state is set before notifying, so a woken worker sees UNPAUSED when it rechecks its wait
	 * condition.
	 */
	private void startWorker() {
		if (worker == null || !worker.isAlive()) {
			worker = new Thread(new Runner(),
					CameraFrameScanner.class.getSimpleName());
			worker.start();
		}
		workerState = WorkerState.UNPAUSED;
		synchronized (workerStateLock) {
			workerStateLock.notifyAll();
		}
	}

	/**
	 * Reports to both the local log and crash reporting.
	 */
	private static void logError(String message, Throwable e) {
		log.e(message, e);
		CrashlyticsWrapper.log(message);
		CrashlyticsWrapper.logException(e);
	}

	/**
	 * Scans one frame per loop pass for as long as waitUntilUnpaused allows.
	 */
	private final class Runner implements Runnable {
		@Override
		public void run() {
			log.d("Runner starting");
			while (waitUntilUnpaused()) {
				scanNextFrame();
			}
			log.d("Runner exiting");
		}

		/**
		 * When UNPAUSED it returns true at once without taking the lock. When PAUSED it blocks
		 * until the state changes, then returns false if that change was to DESTROYED.
		 */
		private boolean waitUntilUnpaused() {
            switch (workerState) {
				case DESTROYED:
					return false;
				case PAUSED:
					log.d("Runner paused");
					synchronized (workerStateLock) {
						// The loop re-checks after every wakeup, so spurious wakeups and
						// notifications that leave the state PAUSED do not resume scanning.
						while (workerState == WorkerState.PAUSED) {
							try {
								workerStateLock.wait();
							}
							catch (InterruptedException e) {
								// Restores the interrupt flag; the worker then exits, and a later
								// startWorker creates a new thread because this one is no longer
								// alive.
								Thread.currentThread().interrupt();
								return false;
							}
						}
					}
					log.d("Runner unpaused");
					return workerState != WorkerState.DESTROYED;
			}
			return true;
		}
	}


	// Only called from runner
	private native void scanNextFrame();

	/**
	 * A null callback and null method name unregister the native callback.
	 */
	private native void setYuvNativeCallback(Object callback, String methodName);
	private native void setBarCodeNativeCallback(Object callback, String methodName);


	private static final class YuvImageScanner {

		private final YuvListener yuvListener;

		YuvImageScanner(YuvListener yuvListener) {
			this.yuvListener = yuvListener;
		}

		// Called from native code
		private void onYuvImageData(byte[] nv21ImageData, int width, int height, int vuforiaPixelFormat) {
			// The listener is still called with null when conversion fails, so it learns that this
			// frame produced no image.
			YuvImage image = null;
			try {
				// Converts in place, so the buffer supplied by native code is modified.
				convertToNV21(nv21ImageData, width, height, vuforiaPixelFormat);

				image = new YuvImage(nv21ImageData, ImageFormat.NV21, width, height, null);

			} catch (Throwable e) {
				logError("Error while processing YUV image", e);
			}
			try {
				yuvListener.onYuvImage(image);
			} catch (Throwable e) {
				logError("Error in YuvListener", e);
			}
		}

		/**
		 * NV12 and NV21 share the width*height luma plane and differ only in the order of each
		 * interleaved chroma pair. For width 4 and height 2, pos starts at 8 and swaps bytes 8/9,
		 * then 10/11, and so on to the end. Any other format throws, and onYuvImageData catches
		 * it.
		 */
		private static void convertToNV21(byte[] nv21ImageData, int width, int height, int vuforiaPixelFormat) {
			PixelFormat pixelFormat = PixelFormat.getPixelFormat(vuforiaPixelFormat);
			switch (pixelFormat) {
				case NV12:
					int pos = width * height;
					while (pos < nv21ImageData.length) {
						byte u = nv21ImageData[pos];
						nv21ImageData[pos] = nv21ImageData[pos + 1];
						nv21ImageData[pos + 1] = u;
						pos += 2;
					}
					break;
				case NV21:
					break;
				default:
					throw new IllegalArgumentException("convertToNV21 currently does not support PIXEL_FORMAT: " +
							vuforiaPixelFormat);
			}
		}
	}


	/**
	 * A QrCodeListener gets a plain QR reader that reports every decode immediately. Any other
	 * listener gets the multi-format reader with TRY_HARDER, a PDF417 retry on a rotated image,
	 * and a rule that two consecutive frames must agree.
	 */
	private static final class BarCodeScanner {

		private final Reader barCodeReader;
		private final PDF417Reader pdf417Reader;
		private final BarCodeListener barCodeListener;
		private final Map<DecodeHintType,?> hints;
		private final boolean scanningForFormatsRequiringRotation;
		private final boolean requireConsecutiveResults;
		/**
		 * Result of the previous frame, null included; only getBarCode reads or writes it.
		 */
		private String previousBarCodeText;

		BarCodeScanner(BarCodeListener barCodeListener) {
			this.barCodeListener = barCodeListener;
			if (barCodeListener instanceof QrCodeListener) {
				barCodeReader = new QRCodeReader();
				pdf417Reader = null;
				hints = null;
				scanningForFormatsRequiringRotation = false;
				requireConsecutiveResults = false;
			}
			else {
				barCodeReader = new MultiFormatReader();
				pdf417Reader = new PDF417Reader();
				hints = Collections.singletonMap(DecodeHintType.TRY_HARDER, true);
				scanningForFormatsRequiringRotation = true;
				requireConsecutiveResults = true;
			}
		}

		// Called from native code
		private void onGrayscaleImageData(byte[] nv21ImageData, int width, int invariantWidth, int height) {
			// Only non-null results are forwarded, because null is the end signal
			// setBarCodeListener sends to a listener being replaced.
			try {
				String barCode = getBarCode(nv21ImageData, width, invariantWidth, height);
				if (barCode != null) {
					barCodeListener.onBarCode(barCode);
				}
			} catch (Throwable e) {
				logError("Error while processing bar code", e);
			}
		}

		/**
		 * With the consecutive rule, frames decoding "A", "A", "B", nothing, nothing return null,
		 * "A", null, null, null. The first "A" is stored, the second matches and is returned, and
		 * "B" and the first miss each replace the stored value. The final miss matches the stored
		 * null and returns it.
		 */
		private String getBarCode(byte[] nv21ImageData, int width, int invariantWidth, int height) {
			LuminanceSource luminanceSource = getBarCodeSource(nv21ImageData, width, invariantWidth, height);
			BinaryBitmap binaryBitmap = new BinaryBitmap(new HybridBinarizer(luminanceSource));

			Result result = decodeBarCode(barCodeReader, binaryBitmap, hints);
			// The PDF417 retry runs only in multi-format mode, on the image turned 90 degrees
			// counterclockwise through the source's rotation support.
			if (result == null && pdf417Reader != null) {
				binaryBitmap = binaryBitmap.rotateCounterClockwise();
				result = decodeBarCode(pdf417Reader, binaryBitmap, hints);
			}

			String barCode = result != null ? result.getText() : null;

			if (!requireConsecutiveResults) {
				return barCode;
			}
			else if (Objects.equals(barCode, previousBarCodeText)) {
				if (barCode != null) {
					log.log(Log.DEBUG, "Returning consistent bar code scan result '%s'", barCode);
				}
				return barCode;
			}
			else {
				if (barCode != null) {
					log.log(Log.DEBUG, "Temporarily ignoring potentially spurious bar code scan result '%s'", barCode);
				}
				previousBarCodeText = barCode;
			}
			return null;
		}

		/**
		 * ZXing's not-found, checksum and format exceptions mean there is no code in this frame;
		 * any other exception reaches the catch in onGrayscaleImageData. The reset in finally
		 * clears reader state before the next frame.
		 */
		private static Result decodeBarCode(Reader barCodeReader, BinaryBitmap binaryBitmap, Map<DecodeHintType, ?> hints) {
			Result result = null;
			try {
				result = barCodeReader.decode(binaryBitmap, hints);
			} catch (NotFoundException | ChecksumException | FormatException ignored) {}
			finally {
				barCodeReader.reset();
			}
			return result;
		}

		private LuminanceSource getBarCodeSource(byte[] nv21ImageData, int width, int invariantWidth, int height) {
			// Only the leading luma plane is read. invariantWidth is the row stride of the buffer
			// and width is the visible width cropped from (0, 0), so any padding at the end of
			// each row is skipped.
			LuminanceSource source = new PlanarYUVLuminanceSource(nv21ImageData, invariantWidth, height, 0, 0, width, height, false);
			if (scanningForFormatsRequiringRotation) {
				source = new ExtendedLuminanceSource(source);
			}
			return source;
		}

		/**
		 * Forwards every call to the delegate but always reports rotation as supported. When the
		 * delegate cannot rotate, it falls back to RotatedCcwBy90Source.
		 */
		private static final class ExtendedLuminanceSource extends LuminanceSource {
			private final LuminanceSource delegate;
			private LuminanceSource rotatedSource;

			ExtendedLuminanceSource(LuminanceSource delegate) {
				super(delegate.getWidth(), delegate.getHeight());
				this.delegate = delegate;
			}

			@Override
			public byte[] getRow(int y, byte[] row) {
				return delegate.getRow(y, row);
			}

			@Override
			public byte[] getMatrix() {
				return delegate.getMatrix();
			}

			@Override
			public LuminanceSource invert() {
				return delegate.invert();
			}

			@Override
			public boolean isCropSupported() {
				return delegate.isCropSupported();
			}

			@Override
			public LuminanceSource crop(int left, int top, int width, int height) {
				return delegate.crop(left, top, width, height);
			}

			@Override
			public LuminanceSource rotateCounterClockwise45() {
				return delegate.rotateCounterClockwise45();
			}

			@Override
			public LuminanceSource rotateCounterClockwise() {
				if (rotatedSource == null) {
					// Cached, so repeated rotation requests on the same frame reuse one rotated
					// source.
					rotatedSource = delegate.isRotateSupported() ? delegate.rotateCounterClockwise() : new RotatedCcwBy90Source(delegate);
				}
				return rotatedSource;
			}

			@Override
			public boolean isRotateSupported() {
				return true;
			}
		}

		/**
		 * Swaps the width and height. Original pixel (x, y) lands in rotated row W-1-x, column y.
		 * For a 3x2 source with rows [a b c] and [d e f], the 2x3 result has rows [c f], [b e] and
		 * [a d].
		 */
		private static final class RotatedCcwBy90Source extends LuminanceSource {
			private final LuminanceSource originalSource;
			private byte[] originalMatrix;
			private byte[] rotatedMatrix;
			private LuminanceSource furtherRotatedSource;

			RotatedCcwBy90Source(LuminanceSource originalSource) {
				super(originalSource.getHeight(), originalSource.getWidth());
				this.originalSource = originalSource;
			}

			@Override
			public byte[] getRow(int y, byte[] row) {
				// Here height is the rotated height, which equals the original width and so serves
				// as the original row stride.
				int height = getHeight();
				int width = getWidth();
				if (y < 0 || y >= height) {
					throw new IllegalArgumentException("Requested row is outside the image: " + y);
				}
				if (row == null || row.length < width) {
					row = new byte[width];
				}
				if (rotatedMatrix != null) {
					System.arraycopy(rotatedMatrix, y * width, row, 0, width);
				}
				else {
					int oHeight = getHeight();
					byte[] oMatrix = getOriginalMatrix();
					// Rotated row y takes original column W-1-y, reading top to bottom; o starts
					// at W-1-y and steps one original row at a time.
					for (int i = 0, o = oHeight - y - 1; i < width; i++, o += oHeight) {
						row[i] = oMatrix[o];
					}
				}
				return row;
			}

			/**
			 * The original matrix is fetched once and cached for every later row and matrix
			 * request.
			 */
			private byte[] getOriginalMatrix() {
				if (originalMatrix == null) {
					originalMatrix = originalSource.getMatrix();
				}
				return originalMatrix;
			}

			@Override
			public byte[] getMatrix() {
				if (rotatedMatrix != null) {
					return rotatedMatrix;
				}
				int oWidth = originalSource.getWidth();
				int oHeight = originalSource.getHeight();
				byte[] oMatrix = getOriginalMatrix();
				byte[] rMatrix = new byte[oWidth * oHeight];

				// r starts at the last rotated row. Each original row h fills rotated column h,
				// with r2 moving up one rotated row, that is back by oHeight, for each original
				// column.
				for (int h = 0, i = 0, r = (oWidth - 1) * oHeight; h < oHeight; h++) {
					int r2 = r + h;
					for (int w = 0; w < oWidth; w++, r2 -= oHeight) {
						rMatrix[r2] = oMatrix[i++];
					}
				}

				rotatedMatrix = rMatrix;
				return rMatrix;
			}

			/**
			 * Rotating again wraps this source in another 90-degree turn, so 180 degrees is built
			 * from two wrappers, each with its own cache.
			 */
			@Override
			public LuminanceSource rotateCounterClockwise() {
				if (furtherRotatedSource == null) {
					furtherRotatedSource = new RotatedCcwBy90Source(this);
				}
				return furtherRotatedSource;
			}

			@Override
			public boolean isRotateSupported() {
				return true;
			}
		}
	}


	@FunctionalInterface
	public interface YuvListener {
		/**
		 * Receives a converted frame, or null when no image could be produced or when the listener
		 * is being replaced.
		 */
		void onYuvImage(YuvImage yuvImage);
	}

	@FunctionalInterface
	public interface BarCodeListener {
		void onBarCode(String barCodeText);
	}

	/**
	 * Marker type that selects the QR-only, report-immediately mode in BarCodeScanner.
	 */
	public interface QrCodeListener extends BarCodeListener {
	}

	/*
	 * Delivers a single result to every callback collected
	 * before the listener fires for the first time.
	 */
	private static abstract class MultiCallbackListener {
		final CameraFrameScanner cameraFrameScanner;
		/**
		 * Every request that joins before the first delivery receives the same result; the
		 * constructor adds the first.
		 */
		final Collection<TGXUtils.CallbackContextWithListener> callbacks = new ArrayList<>(1);
		private final AtomicBoolean alreadyCalled = new AtomicBoolean();

		private MultiCallbackListener(CameraFrameScanner cameraFrameScanner, CallbackContextWithListener callback) {
		    this.cameraFrameScanner = cameraFrameScanner;
			callbacks.add(callback);
		}

		/**
		 * compareAndSet lets exactly one invocation proceed, which then removes this listener.
		 * That removal calls this listener again with null; the re-entrant call returns true here,
		 * so no second result is sent.
		 */
		final boolean shouldNotCallCallbacks() {
			if (!alreadyCalled.compareAndSet(false, true)) {
				return true;
			}
			removeThisListenerFromScanner();
			return callbacks.isEmpty();
		}

		protected abstract void removeThisListenerFromScanner();
	}

	private static final class MultiCallbackCameraFrameListener extends MultiCallbackListener implements YuvListener {
		private MultiCallbackCameraFrameListener(CameraFrameScanner cameraFrameScanner, CallbackContextWithListener callback) {
			super(cameraFrameScanner, callback);
		}

		@Override
		protected void removeThisListenerFromScanner() {
			cameraFrameScanner.removeYuvListener(this);
		}

		/**
		 * A null image, from a conversion failure or from replacement, is reported as the "Failed
		 * to return JPEG" error.
		 */
		@Override
		public void onYuvImage(YuvImage yuvImage) {
        	if (shouldNotCallCallbacks()) {
				return;
			}

        	final byte[] jpg;
        	final Throwable exception;
			// Temporaries let the final locals be assigned exactly once despite the try/catch.
			if (yuvImage != null) {
				byte[] jpg_ = null;
				Throwable exception_ = null;
				try {
					jpg_ = getJpeg(yuvImage);
				} catch (Throwable e) {
					exception_ = e;
				}
				exception = exception_;
				jpg = jpg_;
			}
			else {
        		jpg = null;
				exception = null;
			}

			if (jpg != null) {
        		final PluginResult result = new PluginResult(Status.OK, jpg);
                for (CallbackContextWithListener cb : callbacks) {
                    cb.sendPluginResult(result);
                }
			} else {
        		final PluginResult result = new PluginResult(Status.ERROR, "Failed to return JPEG");
                for (CallbackContextWithListener cb : callbacks) {
                	// The throwable is null when the image itself was null.
                	cb.setThrowable(exception);
                    cb.sendPluginResult(result);
                }
                if (exception != null) {
					CrashlyticsWrapper.logException(exception);
				}
            }
		}

		private static byte[] getJpeg(YuvImage yuvImage) {
			ByteArrayOutputStream os = new ByteArrayOutputStream();
			// Compresses the whole frame at maximum quality.
			final int jpegQuality = 100; // JPEG quality on a 0-100 scale
			yuvImage.compressToJpeg(
					new Rect(0, 0, yuvImage.getWidth(), yuvImage.getHeight()),
					jpegQuality,
					os
			);
			return os.toByteArray();
		}
	}

	private static final class MultiCallbackBarCodeListener extends MultiCallbackListener implements BarCodeListener {
		private MultiCallbackBarCodeListener(CameraFrameScanner cameraFrameScanner, CallbackContextWithListener callback) {
			super(cameraFrameScanner, callback);
		}

		@Override
		protected void removeThisListenerFromScanner() {
			cameraFrameScanner.removeBarCodeListener(this);
		}

		@Override
		public void onBarCode(String barCode) {
			// A null code means the listener was cleared, by destroy or replacement, before any
			// code was found; that is reported as "Canceled".
			if (shouldNotCallCallbacks()) {
				return;
			}
			final PluginResult result;
			if (barCode != null) {
				result = new PluginResult(Status.OK, barCode);
			}
			else {
				result = new PluginResult(Status.ERROR, "Canceled");
			}
			for (CallbackContext cb : callbacks) {
				cb.sendPluginResult(result);
			}
		}
	}

	/**
	 * A pending multi-callback listener gets the request added, so one frame answers every
	 * request. Otherwise a new listener is installed, and any other YUV listener is replaced and
	 * receives null. The listener removes itself after firing, so the next request starts a fresh
	 * one.
	 */
	public synchronized void addNextCameraFrameCallback(CallbackContextWithListener cbCtx) {
		if (yuvListener instanceof MultiCallbackCameraFrameListener) {
			((MultiCallbackCameraFrameListener)yuvListener).callbacks.add(cbCtx);
		}
		else {
			setYuvListener(new MultiCallbackCameraFrameListener(this, cbCtx));
		}
	}

	/**
	 * Same joining and replacing rules as addNextCameraFrameCallback, applied to bar code
	 * requests.
	 */
	public synchronized void scanForNextBarCode(CallbackContextWithListener cbCtx) {
		if (barCodeListener instanceof MultiCallbackBarCodeListener) {
			((MultiCallbackBarCodeListener)barCodeListener).callbacks.add(cbCtx);
		}
		else {
			setBarCodeListener(new MultiCallbackBarCodeListener(this, cbCtx));
		}
	}
}
