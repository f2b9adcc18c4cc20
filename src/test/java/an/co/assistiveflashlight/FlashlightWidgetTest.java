/*
 * Robolectric tests of the home-screen widget from first draw to redraw. FlashlightWidgetProvider
 * draws the button, and a tap starts FlashlightWidgetservice with the toggle action. The service's
 * broadcast then makes the provider redraw the image. Robolectric only records services started by
 * a tap, so each test takes the recorded intent and runs it through a ServiceController. The main
 * looper is then idled so the broadcast reaches the provider before the image is checked.
 */
package an.co.assistiveflashlight;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.appwidget.AppWidgetManager;
import android.content.Intent;
import android.hardware.Camera;
import android.hardware.camera2.CameraCharacteristics;
import android.hardware.camera2.CameraManager;
import android.os.Build;
import android.os.Looper;
import android.widget.ImageButton;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.shadows.ShadowAppWidgetManager;
import org.robolectric.shadows.ShadowCameraCharacteristics;
import org.robolectric.util.ReflectionHelpers;

@RunWith(RobolectricTestRunner.class)
public class FlashlightWidgetTest {

	private final Application application = RuntimeEnvironment.getApplication();
	/**
	 * Widgets created through this shadow keep their inflated views, so clicks and drawables can
	 * be inspected.
	 */
	private final ShadowAppWidgetManager widgets = shadowOf(AppWidgetManager.getInstance(application));

	/**
	 * Returns the drawable resource id the widget's button was last given, such as btn_switch_on.
	 */
	private int shownImage(int widgetId) {
		ImageButton button = widgets.getViewFor(widgetId).findViewById(R.id.WbuttonFlashlight);
		return shadowOf(button.getDrawable()).getCreatedFromResId();
	}

	/** Taps the widget's button and returns the intent of the service that the tap started. */
	private Intent tap(int widgetId) {
		widgets.getViewFor(widgetId).findViewById(R.id.WbuttonFlashlight).performClick();
		// The tap's pending intent is only recorded here, not run, so the caller must start the
		// service itself.
		return shadowOf(application).getNextStartedService();
	}

	@Test
	public void newWidgetShowsOffAndTapStartsToggleService() {
		int widgetId = widgets.createWidget(FlashlightWidgetProvider.class, R.layout.flashlightwidget);
		assertEquals(R.drawable.btn_switch_off, shownImage(widgetId));
		Intent started = tap(widgetId);
		assertEquals(FlashlightWidgetservice.class.getName(), started.getComponent().getClassName());
		assertEquals("an.co.assistiveflashlight.FlashlightWidgetProvider.ACTION_TOGGLE_LED", started.getAction());
	}

	@Test
	public void serviceSwitchesTorchAndRedrawsWidget() {
		CameraManager cameraManager = application.getSystemService(CameraManager.class);
		CameraCharacteristics characteristics = ShadowCameraCharacteristics.newCameraCharacteristics();
		shadowOf(characteristics).set(CameraCharacteristics.FLASH_INFO_AVAILABLE, true);
		shadowOf(cameraManager).addCamera("0", characteristics);
		int widgetId = widgets.createWidget(FlashlightWidgetProvider.class, R.layout.flashlightwidget);

		// Flags 0 and start id 1; the second start uses id 2.
		ServiceController<FlashlightWidgetservice> service =
				Robolectric.buildService(FlashlightWidgetservice.class, tap(widgetId)).create().startCommand(0, 1);
		// Idling delivers the service's broadcast to the provider, which only then redraws.
		shadowOf(Looper.getMainLooper()).idle();
		assertTrue(shadowOf(cameraManager).getTorchMode("0"));
		assertEquals(R.drawable.btn_switch_on, shownImage(widgetId));

		// The same service instance gets the next tap; the static torch flag is now true, so this
		// start switches off.
		service.withIntent(tap(widgetId)).startCommand(0, 2);
		shadowOf(Looper.getMainLooper()).idle();
		assertFalse(shadowOf(cameraManager).getTorchMode("0"));
		assertEquals(R.drawable.btn_switch_off, shownImage(widgetId));
	}

	@Test
	public void belowApi23ServiceSwitchesLegacyCamera() {
		int widgetId = widgets.createWidget(FlashlightWidgetProvider.class, R.layout.flashlightwidget);
		int sdk = Build.VERSION.SDK_INT;
		// No camera2 camera is registered, since at SDK 22 the service takes the legacy
		// Camera.open path instead.
		ReflectionHelpers.setStaticField(Build.VERSION.class, "SDK_INT", 22);
		try {
			ServiceController<FlashlightWidgetservice> service =
					Robolectric.buildService(FlashlightWidgetservice.class, tap(widgetId)).create().startCommand(0, 1);
			shadowOf(Looper.getMainLooper()).idle();
			assertEquals(R.drawable.btn_switch_on, shownImage(widgetId));
			// Read before the second start, whose off branch sets the field to null.
			Camera camera = ReflectionHelpers.getStaticField(FlashlightWidgetservice.class, "camera");
			service.withIntent(tap(widgetId)).startCommand(0, 2);
			shadowOf(Looper.getMainLooper()).idle();
			assertTrue(shadowOf(camera).isReleased());
		} finally {
			ReflectionHelpers.setStaticField(Build.VERSION.class, "SDK_INT", sdk);
		}
	}
}
