/*
 * Robolectric tests that drive the Flashlight activity through its buttons, back key and menu.
 * Each test first calls launch to set the device's camera features, then builds the activity
 * through its whole start-up lifecycle. They check torch modes on the shadow CameraManager, the
 * sound resource loaded into the activity's mp player, background colours and window flags, shown
 * dialogs, and started intents. Two tests lower the static SDK_INT to 22 to reach the legacy
 * Camera path and restore it in finally, because the field is shared by every later test in the
 * process.
 */
package an.co.assistiveflashlight;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.app.Dialog;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.hardware.Camera;
import android.hardware.camera2.CameraCharacteristics;
import android.hardware.camera2.CameraManager;
import android.os.Build;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.widget.TextView;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowCameraCharacteristics;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.util.ReflectionHelpers;

@RunWith(RobolectricTestRunner.class)
public class FlashlightTest {

	/**
	 * The activity runs in this same application, so torch modes it sets are read back through the
	 * shadow of this manager.
	 */
	private final Context context = RuntimeEnvironment.getApplication();
	/**
	 * The torch modes that the activity sets are read back through the shadow of this manager.
	 */
	private final CameraManager cameraManager = (CameraManager) context.getSystemService(Context.CAMERA_SERVICE);

	@Before
	public void setUp() {
		// Robolectric's MediaPlayer prepares only media that it has been told of.
		ShadowMediaPlayer.setMediaInfoProvider(dataSource -> new ShadowMediaPlayer.MediaInfo(100, 0));
	}

	/**
	 * Returns the activity already resumed and visible.
	 */
	private Flashlight start(boolean camera, boolean flash) {
		return launch(camera, flash).get();
	}

	/** Starts Flashlight on a device with or without a camera, and a camera "0" with flash or not. */
	private ActivityController<Flashlight> launch(boolean camera, boolean flash) {
		// Features are set before the activity is built so that its onCreate sees them.
		shadowOf(context.getPackageManager()).setSystemFeature(PackageManager.FEATURE_CAMERA, camera);
		shadowOf(context.getPackageManager()).setSystemFeature(PackageManager.FEATURE_CAMERA_FLASH, flash);
		// Camera "0" is registered only with flash, so a flashless launch leaves the manager with
		// no camera ids.
		if (flash) {
			CameraCharacteristics characteristics = ShadowCameraCharacteristics.newCameraCharacteristics();
			shadowOf(characteristics).set(CameraCharacteristics.FLASH_INFO_AVAILABLE, true);
			shadowOf(cameraManager).addCamera("0", characteristics);
		}
		// setup() runs create, start, postCreate, resume and visible in order.
		return Robolectric.buildActivity(Flashlight.class).setup();
	}

	@Test
	public void ledButtonSwitchesTorchWithClickSound() {
		Flashlight activity = start(true, true);
		View led = activity.findViewById(R.id.buttonFlashlight);
		led.performClick();
		assertTrue(shadowOf(cameraManager).getTorchMode("0"));
		assertEquals(R.raw.light_switch_on, shadowOf(activity.mp).getSourceResId());
		led.performClick();
		assertFalse(shadowOf(cameraManager).getTorchMode("0"));
		assertEquals(R.raw.light_switch_off, shadowOf(activity.mp).getSourceResId());
	}

	@Test
	public void belowApi23LedButtonUsesLegacyCameraAndDestroyReleasesIt() {
		ActivityController<Flashlight> controller = launch(true, true);
		int sdk = Build.VERSION.SDK_INT;
		// Lowered only after launch, so onCreate ran at the real SDK and just the click and
		// teardown see 22.
		ReflectionHelpers.setStaticField(Build.VERSION.class, "SDK_INT", 22);
		try {
			controller.get().findViewById(R.id.buttonFlashlight).performClick();
			// The legacy camera sits in a private field, so it is read by reflection.
			Camera camera = ReflectionHelpers.getField(controller.get(), "camera");
			assertEquals(Camera.Parameters.FLASH_MODE_TORCH, camera.getParameters().getFlashMode());
			assertTrue(shadowOf(camera).isPreviewing());
			// Destroy must release the camera that the click opened and left previewing.
			controller.pause().stop().destroy();
			assertTrue(shadowOf(camera).isReleased());
		} finally {
			ReflectionHelpers.setStaticField(Build.VERSION.class, "SDK_INT", sdk);
		}
	}

	@Test
	public void screenButtonTurnsLayoutWhiteAndBack() {
		Flashlight activity = start(true, true);
		View screen = activity.findViewById(R.id.buttonscreen);
		View layout = activity.findViewById(R.id.myRelativelauout);
		screen.performClick();
		assertEquals(Color.WHITE, ((ColorDrawable) layout.getBackground()).getColor());
		assertEquals(R.drawable.btn_switch_on, shadowOf(screen.getBackground()).getCreatedFromResId());
		// Bitwise AND with the flag is nonzero only if keep-screen-on was added to the window.
		assertNotEquals(0, activity.getWindow().getAttributes().flags & WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
		screen.performClick();
		assertEquals(Color.DKGRAY, ((ColorDrawable) layout.getBackground()).getColor());
		assertEquals(R.drawable.btn_switch_off, shadowOf(screen.getBackground()).getCreatedFromResId());
	}

	@Test
	public void withoutCameraLedControlsHideAndAlertsSayWhy() {
		Flashlight activity = start(false, false);
		assertEquals(View.INVISIBLE, activity.findViewById(R.id.buttonFlashlight).getVisibility());
		assertEquals(View.INVISIBLE, activity.findViewById(R.id.textView2).getVisibility());
		// Exactly two dialogs, in order: the missing-camera one, then the missing-flash one.
		assertEquals(2, ShadowDialog.getShownDialogs().size());
		assertEquals("No Camera", shadowOf((AlertDialog) ShadowDialog.getShownDialogs().get(0)).getTitle());
		assertEquals("No Camera Flash", shadowOf((AlertDialog) ShadowDialog.getShownDialogs().get(1)).getTitle());
		// Without flash a tap only plays the switch-on sound.
		activity.findViewById(R.id.buttonFlashlight).performClick();
		assertEquals(R.raw.light_switch_on, shadowOf(activity.mp).getSourceResId());
	}

	@Test
	public void backWithTorchOnFinishesAndSwitchesTorchOff() {
		Flashlight activity = start(true, true);
		activity.findViewById(R.id.buttonFlashlight).performClick();
		// Back is pressed while the torch from the click is still on, to check that finishing also
		// turns it off.
		activity.onBackPressed();
		assertTrue(activity.isFinishing());
		assertFalse(shadowOf(cameraManager).getTorchMode("0"));
	}

	@Test
	public void shareOpensChooserWithStoreLink() {
		Flashlight activity = start(true, true);
		shadowOf(activity).clickMenuItem(R.id.action_share);
		// The share item starts a chooser whose EXTRA_INTENT holds the real ACTION_SEND with plain
		// text.
		Intent chooser = shadowOf(activity).getNextStartedActivity();
		assertEquals(Intent.ACTION_CHOOSER, chooser.getAction());
		Intent send = chooser.getParcelableExtra(Intent.EXTRA_INTENT);
		assertEquals(Intent.ACTION_SEND, send.getAction());
		assertEquals("text/plain", send.getType());
		assertEquals("https://play.google.com/store/apps/details?id=an.co.assistiveflashlight&hl=en",
				send.getStringExtra(Intent.EXTRA_TEXT));
	}

	@Test
	public void aboutOpensAboutScreen() {
		Flashlight activity = start(true, true);
		shadowOf(activity).clickMenuItem(R.id.action_info);
		Intent intent = shadowOf(activity).getNextStartedActivity();
		assertEquals(Flashlightabout.class.getName(), intent.getComponent().getClassName());
		// The about screen is built from the very intent the menu started; its content view's
		// first child must be the TextView showing the about string.
		Flashlightabout about = Robolectric.buildActivity(Flashlightabout.class, intent).setup().get();
		TextView text = (TextView) ((ViewGroup) about.findViewById(android.R.id.content)).getChildAt(0);
		assertEquals(about.getString(R.string.about), text.getText().toString());
	}

	@Test
	public void otherItemWithoutPlayServicesShowsTheirErrorDialog() {
		Flashlight activity = start(true, true);
		// Home is neither share nor info, so it takes the activity's remaining menu branch, which
		// shows a dialog.
		shadowOf(activity).clickMenuItem(android.R.id.home);
		Dialog dialog = ShadowDialog.getLatestDialog();
		assertTrue(dialog.isShowing());
		// Robolectric's device has no Play Store, for which the library reports services as unsupported.
		assertEquals(activity.getString(R.string.common_google_play_services_unsupported_text, activity.getString(R.string.app_name)),
				shadowOf((AlertDialog) dialog).getMessage());
	}
}
