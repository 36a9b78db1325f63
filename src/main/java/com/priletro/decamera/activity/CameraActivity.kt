/*
 * Shows a live camera preview on a texture view and takes pictures by snapshotting that texture,
 * in pairs: the first shot is laid translucent over the live preview and the second opens
 * PreviewActivity. onResume starts a background handler thread; openCamera then picks the camera
 * whose facing matches lensFacing, sizes the preview and opens it, and stateCallback builds a
 * repeating preview session. The capture button locks focus, and captureCallback moves the state
 * field through the waiting states until takePicture runs on the UI thread. Both bitmaps are
 * stored in App. cameraOpenCloseLock is a one-permit semaphore shared by opening and closing.
 */
package com.priletro.decamera.activity

import androidx.appcompat.app.AppCompatActivity
import a.b.k.v
import android.content.Context
import android.content.Intent
import android.graphics.Bitmap
import android.graphics.Canvas
import android.graphics.ImageFormat
import android.graphics.Matrix
import android.graphics.Point
import android.graphics.RectF
import android.graphics.SurfaceTexture
import android.hardware.camera2.CameraAccessException
import android.hardware.camera2.CameraCaptureSession
import android.hardware.camera2.CameraCharacteristics
import android.hardware.camera2.CameraDevice
import android.hardware.camera2.CameraManager
import android.hardware.camera2.CameraMetadata
import android.hardware.camera2.CaptureRequest
import android.hardware.camera2.CaptureResult
import android.hardware.camera2.TotalCaptureResult
import android.media.ThumbnailUtils
import android.os.Bundle
import android.os.Handler
import android.os.HandlerThread
import android.os.Looper
import android.util.Log
import android.util.Size
import android.util.SparseIntArray
import android.view.Surface
import android.view.TextureView
import android.view.View
import android.widget.ImageView
import android.widget.RelativeLayout
import app.ui.camera.HidePreviewRunnable
import app.ui.camera.ShowPreviewRunnable
import app.ui.ids.ViewIds
import app.ui.ids.sizes.CompareSizesByArea
import com.priletro.decamera.App
import com.priletro.decamera.R
import com.priletro.decamera.utils.AutoFitTextureView
import java.util.ArrayList
import java.util.Arrays
import java.util.Collections
import java.util.HashMap
import java.util.concurrent.Semaphore
import java.util.concurrent.TimeUnit

class CameraActivity : AppCompatActivity() {
	
	companion object {
		/**
		 * Maps display rotation to degrees for the still-capture JPEG_ORIENTATION formula in
		 * captureStillPicture.
		 */
		private val ORIENTATIONS = SparseIntArray().apply {
			this.append(Surface.ROTATION_0, 90)
			this.append(Surface.ROTATION_90, 0)
			this.append(Surface.ROTATION_180, 270)
			this.append(Surface.ROTATION_270, 180)
		}
		
		/**
		 * captureCallback acts only on states 1 to 3; STATE_PICTURE_TAKEN is set before a shot so
		 * later results for the same request are ignored.
		 */
		private const val STATE_PREVIEW = 0
		private const val STATE_WAITING_LOCK = 1
		private const val STATE_WAITING_PRECAPTURE = 2
		private const val STATE_WAITING_NON_PRECAPTURE = 3
		private const val STATE_PICTURE_TAKEN = 4
	}
	
	/**
	 * Null between closeCamera and the next startBackgroundThread; camera callbacks and capture
	 * results run on its looper.
	 */
	private var backgroundHandler: Handler? = null
	
	/**
	 * Set only when openCamera finds a camera with the wanted facing and a stream configuration
	 * map.
	 */
	private lateinit var cameraId: String
	private var cameraDevice: CameraDevice? = null
	
	/**
	 * Shared by lockFocus, runPrecaptureSequence and unlockFocus, which each set a trigger on it
	 * before building a one-off request. previewRequest is built once in onConfigured and reused
	 * for the repeating preview.
	 */
	private lateinit var previewRequestBuilder: CaptureRequest.Builder
	private lateinit var previewRequest: CaptureRequest
	private var captureSession: CameraCaptureSession? = null
	/**
	 * Written on the UI thread by lockFocus and read and advanced on the camera thread by
	 * captureCallback.
	 */
	private var state: Int = STATE_PREVIEW
	
	/**
	 * Degrees read from the camera characteristics, used both to decide whether width and height
	 * swap and in the JPEG orientation.
	 */
	private var sensorOrientation: Int = 0
	/**
	 * Chosen in openCamera; configureTransform and createCameraPreviewSession both read it, so a
	 * camera must have been chosen first.
	 */
	private lateinit var previewSize: Size
	private var flashSupported:Boolean = false
	
	private var backgroundThread: HandlerThread? = null
	
	private val cameraOpenCloseLock = Semaphore(1)
	
	/**
	 * Toggled by the change-camera button. captureCallback lets the front camera go straight to
	 * takePicture in cases where the back camera keeps waiting.
	 */
	private var lensFacing: Int = CameraCharacteristics.LENS_FACING_FRONT
	/**
	 * 0 before the first shot of a pair, 1 after it; takePicture resets it to 0 after the second.
	 */
	private var captureStage: Int = 0
	
	/**
	 * Invoked on backgroundHandler, which openCamera passes to CameraManager.openCamera.
	 */
	private val stateCallback: CameraDevice.StateCallback = object : CameraDevice.StateCallback() {
		
		override fun onOpened(cameraDevice: CameraDevice) {
			// Releases the permit that openCamera took before requesting the device, then stores
			// the device and builds the preview session.
			this@CameraActivity.cameraOpenCloseLock.release()
			this@CameraActivity.cameraDevice = cameraDevice
			this@CameraActivity.createCameraPreviewSession()
		}
		
		override fun onDisconnected(device: CameraDevice) {
			// onOpened has already released the permit of a camera that was opened.
			if (this@CameraActivity.cameraDevice == null) this@CameraActivity.cameraOpenCloseLock.release()
			device.close()
			this@CameraActivity.cameraDevice = null
		}
		
		override fun onError(device: CameraDevice, error: Int) {
			// Reuses the disconnect path to release the lock and drop the device, then closes the
			// activity.
			this.onDisconnected(device)
			this@CameraActivity.finish()
		}
	}
	
	/**
	 * Only wires the buttons; the camera is opened later from onResume via startBackgroundThread.
	 */
	override fun onCreate(bundle: Bundle?) {
		super.onCreate(bundle)
		this.setContentView(R.layout.activity_camera)
		
		v.b(this)
		this.app = this.applicationContext as App
		// The index passed to each listener selects the action in ControlClickListener.onClick: 0
		// and 1 change overlay alpha, 2 switches camera, 3 captures.
		this.findCachedViewById<ImageView>(ViewIds.btBrightnessMin).setOnClickListener(ControlClickListener(0, this))
		this.findCachedViewById<ImageView>(ViewIds.btBrightnessPlus).setOnClickListener(ControlClickListener(1, this))
		this.findCachedViewById<ImageView>(ViewIds.btChangeCamera).setOnClickListener(ControlClickListener(2, this))
		this.findCachedViewById<ImageView>(ViewIds.btCameraCapture).setOnClickListener(ControlClickListener(3, this))
	}
	
	private lateinit var app: App
	private var viewCache: HashMap<Int, View>? = null
	
	@Suppress("UNCHECKED_CAST")
	fun <T : View> findCachedViewById(id: Int): T {
		if (this.viewCache == null) {
			this.viewCache = HashMap()
		}
		var view = this.viewCache!![id]
		if (view == null) {
			view = this.findViewById(id)
			this.viewCache!![id] = view
		}
		return view as T
	}
	
	/**
	 * Closing first also stops and joins the background thread before the activity pauses.
	 */
	override fun onPause() {
		this.closeCamera()
		super.onPause()
	}
	
	override fun onResume() {
		super.onResume()
		this.startBackgroundThread()
	}
	
	/**
	 * Creates a fresh thread on every call, so callers must run closeCamera first, as onPause and
	 * the change-camera button do. If the texture already exists the camera opens now, otherwise
	 * onSurfaceTextureAvailable opens it.
	 */
	private fun startBackgroundThread() {
		val backgroundThread = HandlerThread("CameraBackground")
		this.backgroundThread = backgroundThread
		backgroundThread.start()
		this.backgroundHandler = Handler(this.backgroundThread?.looper)
		
		val textureView = this.findCachedViewById<AutoFitTextureView>(ViewIds.cameraTextureView)
		if (textureView.isAvailable) {
			this.openCamera(textureView.width, textureView.height)
		} else {
			textureView.surfaceTextureListener = this.surfaceTextureListener
		}
	}
	
	/**
	 * acquire has no timeout, so this blocks while an open is still pending. The session is closed
	 * before its device, and the thread is joined only after the permit is back.
	 */
	private fun closeCamera() {
		try {
			this.cameraOpenCloseLock.acquire()
			this.captureSession?.close()
			this.captureSession = null
			this.cameraDevice?.close()
			this.cameraDevice = null
		} catch (e: InterruptedException) {
			throw RuntimeException("Interrupted while trying to lock camera closing.", e)
		} finally {
			this.cameraOpenCloseLock.release()
		}
		
		this.backgroundThread?.quitSafely()
		try {
			this.backgroundThread?.join()
			this.backgroundThread = null
			this.backgroundHandler = null
		} catch (e: InterruptedException) {
			e.printStackTrace()
		}
		
	}
	
	/**
	 * Runs in two phases: pick the matching camera and compute previewSize, then take the lock and
	 * open it. For a portrait display (ROTATION_0) and a sensor at 90, dimensions swap: a
	 * 1080x1920 view becomes a 1920x1080 request, and a 1080x2160 display becomes a 2160x1080
	 * bound, capped to 1920x1080.
	 */
	private fun openCamera(surfaceTextureViewWidth: Int, surfaceTextureViewHeight: Int) {
		
		val cameraManager = this.getSystemService(Context.CAMERA_SERVICE) as CameraManager
		try {
			for (cameraId in cameraManager.cameraIdList) {
				val cameraCharacteristics = cameraManager.getCameraCharacteristics(cameraId)
				val cameraDirection = cameraCharacteristics.get(CameraCharacteristics.LENS_FACING)
				
				if (cameraDirection != null && cameraDirection == this.lensFacing) {
					val streamConfigurationMap = cameraCharacteristics.get(CameraCharacteristics.SCALER_STREAM_CONFIGURATION_MAP)
					
					if (streamConfigurationMap != null) {
						// The largest JPEG size by area supplies only the aspect ratio that
						// preview candidates must match.
						val largest = Collections.max(
								Arrays.asList(*streamConfigurationMap.getOutputSizes(ImageFormat.JPEG)),
								CompareSizesByArea())
						
						val display = this.windowManager.defaultDisplay
						val rotation = display.rotation
						
						// A null orientation raises NullPointerException here, which the catch
						// below logs.
						this.sensorOrientation = cameraCharacteristics.get(CameraCharacteristics.SENSOR_ORIENTATION)
						var swappedDimensions = false
						
						if (rotation == Surface.ROTATION_90 || rotation == Surface.ROTATION_270) {
							if (this.sensorOrientation == 0 || this.sensorOrientation == 180) {
								swappedDimensions = true
							}
						} else if (rotation == Surface.ROTATION_0 || rotation == Surface.ROTATION_180) {
							if (this.sensorOrientation == 90 || this.sensorOrientation == 270) {
								swappedDimensions = true
							}
						}
						val displaySize = Point()
						this.windowManager.defaultDisplay.getSize(displaySize)
						val rotatedPreviewWidth = if (swappedDimensions) surfaceTextureViewHeight else surfaceTextureViewWidth
						val rotatedPreviewHeight = if (swappedDimensions) surfaceTextureViewWidth else surfaceTextureViewHeight
						val maxPreviewWidth = if (swappedDimensions) displaySize.y else displaySize.x
						val maxPreviewHeight = if (swappedDimensions) displaySize.x else displaySize.y
						// The bound passed to chooseOptimalSize is clamped to 1920 by 1080
						// whatever the display size.
						val finalMaxPreviewWidth = if (maxPreviewWidth > 1920) 1920 else maxPreviewWidth
						val finalMaxPreviewHeight = if (maxPreviewHeight > 1080) 1080 else maxPreviewHeight
						this.previewSize = this.chooseOptimalSize(
								streamConfigurationMap.getOutputSizes(SurfaceTexture::class.java),
								rotatedPreviewWidth,
								rotatedPreviewHeight,
								finalMaxPreviewWidth,
								finalMaxPreviewHeight,
								largest)
						val available = cameraCharacteristics.get(CameraCharacteristics.FLASH_INFO_AVAILABLE)
						this.flashSupported = available ?: false
						
						this.cameraId = cameraId
						break
					}
				}
			}
		} catch (e: CameraAccessException) {
			e.printStackTrace()
		} catch (e: NullPointerException) {
			e.printStackTrace()
		}
		
		// Depends on previewSize, so it must follow the selection loop.
		this.configureTransform(surfaceTextureViewWidth, surfaceTextureViewHeight)
		
		val manager = this.getSystemService(Context.CAMERA_SERVICE) as CameraManager
		try {
			// The lock stays held until stateCallback releases it in onOpened or onDisconnected, or
			// until a refused open releases it below. closeCamera therefore waits for an open that is
			// still pending.
			if (!this.cameraOpenCloseLock.tryAcquire(2500L, TimeUnit.MILLISECONDS)) {
				throw RuntimeException("Time out waiting to lock camera opening.")
			}
			// The outcome arrives on backgroundHandler through stateCallback.
			manager.openCamera(this.cameraId, this.stateCallback, this.backgroundHandler)
		} catch (e: CameraAccessException) {
			e.printStackTrace()
			// No callback follows a refused open, so the permit is given back here.
			this.cameraOpenCloseLock.release()
		} catch (e: InterruptedException) {
			e.printStackTrace()
			throw RuntimeException("Interrupted while trying to lock camera opening.", e)
		} catch (e: SecurityException) {
			e.printStackTrace()
			this.cameraOpenCloseLock.release()
		}
	}
	
	/**
	 * Keeps sizes within the max bounds whose ratio matches aspectRatio, then returns the smallest
	 * one covering the view, else the largest smaller one, else the first choice regardless of
	 * ratio. With aspect 4000x3000, view 1920x1080 and max 1920x1080, 1440x1080 matches but is
	 * narrower than 1920, so it lands in notBigEnough; 1920x1080 fails the ratio test.
	 */
	private fun chooseOptimalSize(
			choices: Array<Size>,
			textureViewWidth: Int, textureViewHeight: Int,
			maxWidth: Int, maxHeight: Int,
			aspectRatio: Size): Size {
		
		val bigEnough = ArrayList<Size>()
		val notBigEnough = ArrayList<Size>()
		val w = aspectRatio.width
		val h = aspectRatio.height
		
		for (option in choices) {
			if (option.width <= maxWidth && option.height <= maxHeight) {
				// Integer arithmetic: 1440 * 3000 / 4000 gives exactly 1080, while a remainder is
				// truncated before comparing.
				if (option.height == option.width * h / w) {
					if (option.width >= textureViewWidth && option.height >= textureViewHeight) {
						bigEnough.add(option)
					} else {
						notBigEnough.add(option)
					}
				}
			}
		}
		
		if (bigEnough.size > 0) {
			return Collections.min(bigEnough, CompareSizesByArea())
		} else if (notBigEnough.size > 0) {
			return Collections.max(notBigEnough, CompareSizesByArea())
		} else {
			return choices[0]
		}
	}
	
	/**
	 * Registered only when the texture was not yet available in startBackgroundThread. Returning
	 * true from onSurfaceTextureDestroyed lets the view release the texture itself.
	 */
	private val surfaceTextureListener = object : TextureView.SurfaceTextureListener {
		override fun onSurfaceTextureSizeChanged(texture: SurfaceTexture, width: Int, height: Int) {
			this@CameraActivity.configureTransform(width, height)
		}
		
		override fun onSurfaceTextureUpdated(texture: SurfaceTexture) = Unit
		
		override fun onSurfaceTextureDestroyed(texture: SurfaceTexture): Boolean = true
		
		override fun onSurfaceTextureAvailable(texture: SurfaceTexture, width: Int, height: Int) {
			this@CameraActivity.openCamera(width, height)
		}
	}
	
	/**
	 * Builds the view transform for the current display rotation. In landscape the preview buffer,
	 * width and height swapped, is centred on the view, scaled to fill and rotated by 90 *
	 * (rotation - 2): -90 for ROTATION_90, 90 for ROTATION_270. ROTATION_180 only rotates 180;
	 * ROTATION_0 leaves identity.
	 */
	private fun configureTransform(viewWidth: Int, viewHeight: Int) {
		val rotation = this.windowManager.defaultDisplay.rotation
		val matrix = Matrix()
		val viewRect = RectF(0f, 0f, viewWidth.toFloat(), viewHeight.toFloat())
		
		val bufferRect = RectF(0f, 0f, this.previewSize.height.toFloat(), this.previewSize.width.toFloat())
		val centerX = viewRect.centerX()
		val centerY = viewRect.centerY()
		if (Surface.ROTATION_90 == rotation || Surface.ROTATION_270 == rotation) {
			bufferRect.offset(centerX - bufferRect.centerX(), centerY - bufferRect.centerY())
			matrix.setRectToRect(viewRect, bufferRect, Matrix.ScaleToFit.FILL)
			
			// The larger ratio fills the view. For a 1920x1080 view and a 1440x1080 preview,
			// max(1080/1080, 1920/1440) gives about 1.33.
			var scale = Math.max(
					viewHeight.toFloat() / this.previewSize.height,
					viewWidth.toFloat() / this.previewSize.width)
			
			matrix.postScale(scale, scale, centerX, centerY)
			matrix.postRotate((90 * (rotation - 2)).toFloat(), centerX, centerY)
		} else if (Surface.ROTATION_180 == rotation) {
			matrix.postRotate(180f, centerX, centerY)
		}
		
		this.findCachedViewById<AutoFitTextureView>(ViewIds.cameraTextureView).setTransform(matrix)
	}
	
	/**
	 * Called from onOpened on the camera thread. The single surface is the texture, sized to
	 * previewSize so its frames match the chosen size.
	 */
	private fun createCameraPreviewSession() {
		try {
			val texture = this.findCachedViewById<AutoFitTextureView>(ViewIds.cameraTextureView).surfaceTexture
			
			texture.setDefaultBufferSize(this.previewSize.width, this.previewSize.height)
			val surface = Surface(texture)
			this.previewRequestBuilder = this.cameraDevice!!.createCaptureRequest(CameraDevice.TEMPLATE_PREVIEW)
			this.previewRequestBuilder.addTarget(surface)
			
			this.cameraDevice?.createCaptureSession(
					Collections.singletonList(surface),
					object: CameraCaptureSession.StateCallback() {
						
						override fun onConfigured(cameraCaptureSession: CameraCaptureSession) {
							// The device may have been closed while the session was being
							// configured.
							if (this@CameraActivity.cameraDevice == null) {
								return
							}
							
							this@CameraActivity.captureSession = cameraCaptureSession
							try {
								// Continuous autofocus and auto flash go into previewRequest once;
								// unlockFocus later restarts the preview with this same request.
								this@CameraActivity.previewRequestBuilder.set(CaptureRequest.CONTROL_AF_MODE, CaptureRequest.CONTROL_AF_MODE_CONTINUOUS_PICTURE)
								this@CameraActivity.setAutoFlash(this@CameraActivity.previewRequestBuilder)
								
								this@CameraActivity.previewRequest = this@CameraActivity.previewRequestBuilder.build()
								
								this@CameraActivity.captureSession?.setRepeatingRequest(
									this@CameraActivity.previewRequest,
									this@CameraActivity.captureCallback,
									this@CameraActivity.backgroundHandler)
							} catch (e: CameraAccessException) {
								e.printStackTrace()
							}
						}
						
						override fun onConfigureFailed(session: CameraCaptureSession) {}
						
					}, null
			)
		} catch (e: CameraAccessException) {
			e.printStackTrace()
		}
	}
	
	/**
	 * Starting point of a capture, from button 3.
	 */
	private fun lockFocus() {
		try {
			this.previewRequestBuilder.set(CaptureRequest.CONTROL_AF_TRIGGER, CameraMetadata.CONTROL_AF_TRIGGER_START)
			// Set before submitting so the results of this request are read as STATE_WAITING_LOCK.
			this.state = STATE_WAITING_LOCK
			this.captureSession?.capture(
					this.previewRequestBuilder.build(),
					this.captureCallback,
					this.backgroundHandler)
		} catch (e: CameraAccessException) {
			e.printStackTrace()
		}
	}
	
	/**
	 * Reached only from captureCallback, for the back camera when exposure has not converged after
	 * focus locked.
	 */
	private fun runPrecaptureSequence() {
		try {
			this.previewRequestBuilder.set(CaptureRequest.CONTROL_AE_PRECAPTURE_TRIGGER, CaptureRequest.CONTROL_AE_PRECAPTURE_TRIGGER_START)
			this.state = STATE_WAITING_PRECAPTURE
			this.captureSession?.capture(
					this.previewRequestBuilder.build(),
					this.captureCallback,
					this.backgroundHandler)
		} catch (e: CameraAccessException) {
			e.printStackTrace()
		}
	}
	
	/**
	 * The still request targets the preview texture surface, and its completion calls takePicture,
	 * which snapshots the texture.
	 */
	private fun captureStillPicture() {
		try {
			
			val rotation = this.windowManager.defaultDisplay.rotation
			
			val captureBuilder = this.cameraDevice?.createCaptureRequest(CameraDevice.TEMPLATE_STILL_CAPTURE)?.apply {
				this.addTarget(Surface(this@CameraActivity.findCachedViewById<AutoFitTextureView>(ViewIds.cameraTextureView).surfaceTexture))
				// For ROTATION_0 and sensor 90: (90 + 90 + 270) % 360 = 90.
				this.set(CaptureRequest.JPEG_ORIENTATION, (ORIENTATIONS.get(rotation) + this@CameraActivity.sensorOrientation + 270) % 360)
                this.set(CaptureRequest.CONTROL_AF_MODE, CaptureRequest.CONTROL_AF_MODE_CONTINUOUS_PICTURE)
				
				this@CameraActivity.setAutoFlash(this)
			}
			
			val captureCallback = object : CameraCaptureSession.CaptureCallback() {
				
				override fun onCaptureCompleted(
						session: CameraCaptureSession,
						request: CaptureRequest,
						result: TotalCaptureResult) {
					this@CameraActivity.takePicture()
				}
			}
			
			this.captureSession?.apply {
				// Stopping the repeating preview and aborting queued captures keeps the still
				// request from waiting behind preview frames; unlockFocus restarts the preview
				// afterwards.
				this.stopRepeating()
				this.abortCaptures()
				this.capture(captureBuilder?.build(), captureCallback, null)
			}
			
		} catch (e: CameraAccessException) {
			e.printStackTrace()
		}
	}
	
	private fun unlockFocus() {
		try {
			// The cancel trigger is sent once, to release the focus lock taken by lockFocus.
			this.previewRequestBuilder.set(CaptureRequest.CONTROL_AF_TRIGGER, CameraMetadata.CONTROL_AF_TRIGGER_CANCEL)
			this.setAutoFlash(this.previewRequestBuilder)
			this.captureSession?.capture(this.previewRequestBuilder.build(), this.captureCallback, this.backgroundHandler)
			this.state = STATE_PREVIEW
			
			// Restarts the preview that captureStillPicture stopped.
			this.captureSession?.setRepeatingRequest(this.previewRequest, this.captureCallback, this.backgroundHandler)

		} catch (e: CameraAccessException) {
			e.printStackTrace()
		}
	}
	
	private val captureCallback = object : CameraCaptureSession.CaptureCallback() {
		
		// Called for partial and total results. With focus locked and exposure converged or
		// unreported, a still capture runs; the back camera otherwise goes through precapture,
		// while the front camera takes the picture at once, even without a focus lock.
		private fun process(result: CaptureResult) {
			
			when (this@CameraActivity.state) {
				
				STATE_PREVIEW -> Unit
				
				STATE_WAITING_LOCK -> {
					val afState = result.get(CaptureResult.CONTROL_AF_STATE)
					if (afState == null) {
						this@CameraActivity.state = STATE_PICTURE_TAKEN
						this@CameraActivity.captureStillPicture()
						Log.i("captureCallback", "afState")
					} else if (afState == CaptureResult.CONTROL_AF_STATE_FOCUSED_LOCKED
							|| afState == CaptureResult.CONTROL_AF_STATE_NOT_FOCUSED_LOCKED) {
						
						val aeState = result.get(CaptureResult.CONTROL_AE_STATE)
						if (aeState == null || aeState == CaptureResult.CONTROL_AE_STATE_CONVERGED) {
							this@CameraActivity.state = STATE_PICTURE_TAKEN
							this@CameraActivity.captureStillPicture()
							Log.i("captureCallback","CONTROL_AE_STATE")
						} else {
							if (this@CameraActivity.lensFacing == CameraCharacteristics.LENS_FACING_BACK) {
								this@CameraActivity.runPrecaptureSequence()
							} else {
								this@CameraActivity.takePicture()
							}
						}
					} else {
						if (this@CameraActivity.lensFacing == CameraCharacteristics.LENS_FACING_FRONT) {
							this@CameraActivity.takePicture()
						}
					}
				}
				
				STATE_WAITING_PRECAPTURE -> {
					val aeState = result.get(CaptureResult.CONTROL_AE_STATE)
					// Waits until exposure reports precapture or flash required before watching
					// for precapture to end.
					if (aeState == null
							|| aeState == CaptureResult.CONTROL_AE_STATE_PRECAPTURE
							|| aeState == CaptureRequest.CONTROL_AE_STATE_FLASH_REQUIRED) {
						
						this@CameraActivity.state = STATE_WAITING_NON_PRECAPTURE
					}
				}
				
				STATE_WAITING_NON_PRECAPTURE -> {
					val aeState = result.get(CaptureResult.CONTROL_AE_STATE)
					// Once exposure leaves precapture, or stops reporting, the still capture runs.
					if (aeState == null || aeState != CaptureResult.CONTROL_AE_STATE_PRECAPTURE) {
						this@CameraActivity.state = STATE_PICTURE_TAKEN
						Log.i("captureCallback","STATE_WAITING_NON_PRECAPTURE")
						this@CameraActivity.captureStillPicture()
					} else if (this@CameraActivity.lensFacing == CameraCharacteristics.LENS_FACING_FRONT) {
						this@CameraActivity.takePicture()
					}
				}
				
			}
		}
		
		override fun onCaptureProgressed(
				session: CameraCaptureSession,
				request: CaptureRequest,
				partialResult: CaptureResult) {
			this.process(partialResult)
		}
		
		override fun onCaptureCompleted(
				session: CameraCaptureSession,
				request: CaptureRequest,
				result: TotalCaptureResult) {
			this.process(result)
		}
		
	}
	
	/**
	 * Without flash the AE mode stays as the request template set it.
	 */
	private fun setAutoFlash(requestBuilder: CaptureRequest.Builder) {
		if (this.flashSupported) {
			requestBuilder.set(
					CaptureRequest.CONTROL_AE_MODE,
					CaptureRequest.CONTROL_AE_MODE_ON_AUTO_FLASH)
		}
	}
	
	private fun takePicture() {
		// Capture results call this on the camera thread. The state moves on there, so later results
		// for this shot don't take it again, and the views are read and changed on the UI thread.
		if (Looper.myLooper() != Looper.getMainLooper()) {
			this.state = STATE_PICTURE_TAKEN
			this.runOnUiThread { this.takePicture() }
			return
		}
		
		// extractThumbnail scales and centre-crops the texture snapshot to the capture area's
		// size.
		var bitmap = this.findCachedViewById<AutoFitTextureView>(ViewIds.cameraTextureView).bitmap
		// cut to capture
		bitmap = ThumbnailUtils.extractThumbnail(bitmap, this.findCachedViewById<RelativeLayout>(ViewIds.rlCapture).width, this.findCachedViewById<RelativeLayout>(ViewIds.rlCapture).height)
		this.app.setCapturedBitmap(bitmap)
		
		if(captureStage == 0) {
			// first capture: shown translucent while the second one is taken
			var imageView = this.findCachedViewById<ImageView>(ViewIds.imageView)

			// The overlay brightness buttons then change this alpha in 0.1 steps.
			imageView.alpha = 0.75F
			// takePicture runs on the UI thread, where runOnUiThread runs the view updates at once.
			runOnUiThread(ShowPreviewRunnable(this, bitmap))

			captureStage++
			this.unlockFocus() // restart preview

		} else {
			// second capture: draw the capture area into one bitmap and open the preview
			var overlayBitmap = Bitmap.createBitmap(
				this.findCachedViewById<RelativeLayout>(ViewIds.rlCapture).width,
				this.findCachedViewById<RelativeLayout>(ViewIds.rlCapture).height,
				Bitmap.Config.ARGB_8888)
			
			// Takes the same width and height as the new bitmap.
			overlayBitmap = ThumbnailUtils.extractThumbnail(overlayBitmap, overlayBitmap.width, overlayBitmap.height)
			val canvas = Canvas(overlayBitmap)
			// Draws the capture area's views into the overlay bitmap.
			this.findCachedViewById<RelativeLayout>(ViewIds.rlCapture).draw(canvas)
			
			this.app.setOverlayBitmap(overlayBitmap)
			
			// Resetting here lets the next press start a new pair.
			captureStage = 0
			this.unlockFocus()
			
			// PreviewActivity is started after both bitmaps have been stored in App.
			this.startActivity(Intent(this, PreviewActivity::class.java))
			runOnUiThread(HidePreviewRunnable(this))
		}
	}
	
	/**
	 * Holds the action index given in onCreate and the activity it acts on.
	 */
	private class ControlClickListener (
			private val index: Int,
			private val owner: CameraActivity
	): View.OnClickListener {
		
		override fun onClick(view: View) {
			when(this.index) {
				0 -> {
					// Lowers alpha by 0.1 while it is above zero, e.g. 0.75 to 0.65.
					if(this.owner.findCachedViewById<ImageView>(ViewIds.imageView).alpha > 0) {
						this.owner.findCachedViewById<ImageView>(ViewIds.imageView).alpha = (this.owner.findCachedViewById<ImageView>(ViewIds.imageView).alpha - 0.1).toFloat()
					}
				}
				1 -> {
					// At zero or below, alpha restarts at 0.1; below 1 it rises by 0.1, e.g. 0.75
					// to 0.85.
					if(this.owner.findCachedViewById<ImageView>(ViewIds.imageView).alpha <= 0) {
						this.owner.findCachedViewById<ImageView>(ViewIds.imageView).alpha = 0.1f
					} else if(this.owner.findCachedViewById<ImageView>(ViewIds.imageView).alpha < 1) {
						this.owner.findCachedViewById<ImageView>(ViewIds.imageView).alpha = (this.owner.findCachedViewById<ImageView>(ViewIds.imageView).alpha + 0.1).toFloat()
					}
				}
				2 -> {
					if(this.owner.lensFacing == CameraCharacteristics.LENS_FACING_FRONT) {
						this.owner.lensFacing = CameraCharacteristics.LENS_FACING_BACK
					} else {
						this.owner.lensFacing = CameraCharacteristics.LENS_FACING_FRONT
					}
					// Closing and restarting the thread makes openCamera choose a camera again
					// with the new facing.
					this.owner.closeCamera()
					this.owner.startBackgroundThread()
				}
				3 -> {
					this.owner.lockFocus()
				}
				else -> throw NullPointerException()
			}
		}
	}
	
}
