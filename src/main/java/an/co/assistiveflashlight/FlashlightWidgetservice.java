/*
 * Flips the torch each time a widget tap delivers ACTION_TOGGLE_LED, then broadcasts the resulting
 * state so FlashlightWidgetProvider can redraw the widgets. From API 23 it sets camera2 torch mode
 * on every camera that reports a flash. Below that it opens the legacy Camera with torch flash
 * mode and a running preview on one start, and stops and releases it on the next. That second
 * start works only because the open Camera is held in a static field.
 */
package an.co.assistiveflashlight;

import android.app.Service;
import android.content.Context;
import android.content.Intent;
import android.hardware.Camera;
import android.hardware.camera2.CameraCharacteristics;
import android.hardware.camera2.CameraManager;
import android.os.Build;
import android.os.IBinder;
import android.util.Log;

/**
 * Started by a widget tap with ACTION_TOGGLE_LED: switches the back LED and tells
 * FlashlightWidgetProvider to redraw the widgets with UPDATE_WIDGET_ON or UPDATE_WIDGET_OFF.
 */
public class FlashlightWidgetservice extends Service {

	// The service stops after each tap, so the torch state outlives its instances.
	private static boolean isLighOn = false;
	private static Camera camera;

	@Override
	public int onStartCommand(Intent intent, int flags, int startId) {
		if (intent != null && FlashlightWidgetProvider.ACTION_TOGGLE_LED.equals(intent.getAction())) {
			// The new state is the negation of the static flag, so a first tap after process start
			// (flag false) asks for true.
			boolean turnOn = !isLighOn;
			try {
				if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
					CameraManager cameraManager = (CameraManager) getSystemService(Context.CAMERA_SERVICE);
					// Every camera with a flash gets the same mode, and the flag changes only if
					// at least one does, so with no flash camera the broadcast repeats the old
					// state.
					for (final String cameraId : cameraManager.getCameraIdList()) {
						Boolean flashAvailable = cameraManager.getCameraCharacteristics(cameraId).get(CameraCharacteristics.FLASH_INFO_AVAILABLE);
						if (flashAvailable) {
							cameraManager.setTorchMode(cameraId, turnOn);
							isLighOn = turnOn;
						}
					}
				} else if (turnOn) {
					// Kept static because the off branch runs in a later service instance and uses
					// this object.
					camera = Camera.open();
					Camera.Parameters Cparam = camera.getParameters();
					Cparam.setFlashMode(Camera.Parameters.FLASH_MODE_TORCH);
					camera.setParameters(Cparam);
					camera.startPreview();
					isLighOn = true;
				} else {
					camera.stopPreview();
					camera.release();
					camera = null;
					isLighOn = false;
				}
			} catch (Exception e) {Log.i("Exception", "Torch Failed: " + e.getMessage());}
			// Sent even when the switch threw, since the catch leaves isLighOn unchanged and the
			// widget then shows the state as it stands.
			Intent update = new Intent(this, FlashlightWidgetProvider.class);
			update.setAction(isLighOn ? FlashlightWidgetProvider.UPDATE_WIDGET_ON : FlashlightWidgetProvider.UPDATE_WIDGET_OFF);
			sendBroadcast(update);
		}
		// Runs for every start, including intents without the toggle action; START_NOT_STICKY
		// keeps the service from being restarted after it is killed.
		stopSelf(startId);
		return START_NOT_STICKY;
	}

	@Override
	public IBinder onBind(Intent intent) {
		return null;
	}
}
