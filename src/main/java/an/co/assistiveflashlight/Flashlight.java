/*
 * Turns the device's flash LED into a torch and the screen into a light, with a click sound for
 * each switch, a banner ad and a share/info menu. The torch button uses CameraManager torch mode
 * from API 23 and the legacy Camera below that. On the legacy path the camera opened by the on
 * branch stays in fields until the off branch, onBackPressed or onDestroy releases it. isLighOn is
 * the shared torch state: the button handler, playSound and onBackPressed all branch on it.
 */
package an.co.assistiveflashlight;

import android.annotation.SuppressLint;
import android.app.AlertDialog;
import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.graphics.Color;
import android.hardware.Camera;
import android.hardware.camera2.CameraCharacteristics;
import android.hardware.camera2.CameraManager;
import android.media.MediaPlayer;
import android.media.MediaPlayer.OnCompletionListener;
import android.os.Build;
import android.os.Bundle;
import android.support.v4.view.MenuItemCompat;
import android.support.v7.app.AppCompatActivity;
import android.support.v7.widget.ShareActionProvider;
import android.util.Log;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.WindowManager;
import android.widget.Button;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.google.android.gms.ads.AdRequest;
import com.google.android.gms.ads.AdView;
import com.google.android.gms.common.ConnectionResult;
import com.google.android.gms.common.GooglePlayServicesUtil;

@SuppressLint("ResourceAsColor")
public class Flashlight extends AppCompatActivity {

	private Button button;
	private Button screenbutton;
	private TextView textview2;
	/**
	 * Torch state as last set by a torch call that returned without throwing; it also picks the
	 * sound in playSound and decides in onBackPressed whether to switch off or exit.
	 */
	@SuppressLint("NewApi")
	private boolean isLighOn = false;
	private boolean isScreenOn = false;
	/**
	 * Legacy camera and its parameters, used only below API 23; the off path reads what the on
	 * path stored, so it depends on the on path having run first.
	 */
	private Camera camera;
	private Camera.Parameters Cparam;
	MediaPlayer mp;
	RelativeLayout MyLo;
	private PackageManager pm;
	private AdView mAdView;
	private ShareActionProvider mShareActionProvider;
	/**
	 * Request code handed to the Play services error dialog in onOptionsItemSelected.
	 */
	private static int DIALOG_GET_GOOGLE_PLAY_SERVICES = 0;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_flashlight);
		MyLo = findViewById(R.id.myRelativelauout);
		button = findViewById(R.id.buttonFlashlight);
		screenbutton = findViewById(R.id.buttonscreen);
		textview2 = findViewById(R.id.textView2);
		pm = getPackageManager();
		// The camera and flash checks run independently, so both dialogs can be shown one after
		// the other.
		if (!isCameraSupported(pm)) {
			button.setVisibility(View.INVISIBLE);
			textview2.setVisibility(View.INVISIBLE);
			AlertDialog alertDialog = new AlertDialog.Builder(Flashlight.this)
					.create();
			alertDialog.setTitle("No Camera");
			alertDialog
					.setMessage("The device's doesn't support camera.So the back LED button will be hidden.");
			alertDialog.setButton(AlertDialog.BUTTON_POSITIVE, "OK",
					new DialogInterface.OnClickListener() {
						public void onClick(DialogInterface dialog, int which) {
							Log.e("err", "The device's doesn't support camera.");
						}
					});
			alertDialog.show();
		}
		if (isFlashSupported(pm)) {

			button.setOnClickListener(new View.OnClickListener() {
				public void onClick(View view) {
					// The sound is played before the state changes, so playSound still sees the
					// old value and turning off plays the off sound.
					if (isLighOn) {

						playSound();
						Log.i("info", "torch is turn off!");

						try {
							CameraManager cameraManager = (CameraManager) getApplicationContext().getSystemService(Context.CAMERA_SERVICE);
							// API 23 and up goes through CameraManager's setTorchMode, older
							// versions through the legacy camera.
							if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
								// Every camera that reports a flash unit gets the same torch mode,
								// so a device with two flashes switches both; isLighOn changes
								// only if at least one such camera exists.
								for (final String cameraId : cameraManager.getCameraIdList()) {
									CameraCharacteristics characteristics = cameraManager.getCameraCharacteristics(cameraId);
									Boolean flashAvailable = characteristics.get(CameraCharacteristics.FLASH_INFO_AVAILABLE);
									if (flashAvailable) {
										cameraManager.setTorchMode(cameraId, false);
                                        isLighOn = false;
                                    }
								}
                            } else {
								// Reuses the camera and parameters stored by the on branch;
								// stopping the preview and releasing the camera frees it for other
								// apps.
								Cparam.setFlashMode(Camera.Parameters.FLASH_MODE_OFF);
								camera.setParameters(Cparam);
								camera.stopPreview();
								camera.release();
								camera = null;
								isLighOn = false;
							}
						}catch (Exception e){Log.i("Exception", "Torch Failed: " + e.getMessage());}
					}
					else {
						playSound();

						Log.i("info", "torch is turn on!");
						try {

							CameraManager cameraManager = (CameraManager) getApplicationContext().getSystemService(Context.CAMERA_SERVICE);
							if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
								for (final String cameraId : cameraManager.getCameraIdList()) {
									CameraCharacteristics characteristics = cameraManager.getCameraCharacteristics(cameraId);
									Boolean flashAvailable = characteristics.get(CameraCharacteristics.FLASH_INFO_AVAILABLE);
									if (flashAvailable) {
										cameraManager.setTorchMode(cameraId, true);
										isLighOn = true;
									}
								}
							}
							else{
								// The camera is held open, with preview running, until the off
								// branch, the back button or onDestroy releases it.
								camera = Camera.open();
								Cparam = camera.getParameters();
								Cparam.setFlashMode(Camera.Parameters.FLASH_MODE_TORCH);
								camera.setParameters(Cparam);
								camera.startPreview();
								isLighOn = true;
							}
						}catch (Exception e){
							Log.i("Exception", "Torch Failed: " + e.getMessage());
							Toast.makeText(getApplicationContext(), "The torch could not be switched on.", Toast.LENGTH_SHORT).show();
						}
					}
				}
			});
		} else {
			button.setVisibility(View.INVISIBLE);
			textview2.setVisibility(View.INVISIBLE);
			AlertDialog alertDialog = new AlertDialog.Builder(Flashlight.this)
					.create();
			alertDialog.setTitle("No Camera Flash");
			alertDialog
					.setMessage("The device's camera doesn't support flash.So the back LED button will be hidden.");
			alertDialog.setButton(AlertDialog.BUTTON_POSITIVE, "OK",
					new DialogInterface.OnClickListener() {
						public void onClick(DialogInterface dialog, int which) {
							Log.e("err", "The device's camera doesn't support flash.");
						}
					});
			alertDialog.show();
			// The button is hidden here, but its listener still plays the sound and logs; isLighOn
			// never changes in this branch, so it always plays the on sound.
			button.setOnClickListener(new View.OnClickListener() {
				public void onClick(View view) {
					if (isLighOn) {
						playSound();
						Log.i("info", "torch is turn off!");
					}
					else {
						playSound();
						Log.i("info", "torch is turn on!");
					}
				}
			});
		}

		screenbutton.setOnClickListener(new View.OnClickListener() {

			public void onClick(View view) {
				// Screen light mode: a white background with FLAG_KEEP_SCREEN_ON makes the display
				// a light, and switching off restores dark gray and lets the screen time out
				// again.
				if (isScreenOn) {
					playSound();
					screenbutton
							.setBackgroundResource(R.drawable.btn_switch_off);
					MyLo.setBackgroundColor(Color.DKGRAY);
					getWindow().clearFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
					isScreenOn = false;
				} else {
					playSound();
					getWindow().addFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
					screenbutton
							.setBackgroundResource(R.drawable.btn_switch_on);
					MyLo.setBackgroundColor(Color.WHITE);
					isScreenOn = true;
				}

			}
		});

		// The banner ad is then paused, resumed and destroyed along with the activity in onPause,
		// onResume and onDestroy.
		mAdView = findViewById(R.id.ad);
		AdRequest adRequest = new AdRequest.Builder().build();
		mAdView.loadAd(adRequest);
	}

	private boolean isCameraSupported(PackageManager pm) {
		return pm.hasSystemFeature(PackageManager.FEATURE_CAMERA);
	}

	private boolean isFlashSupported(PackageManager pm) {
		return pm.hasSystemFeature(PackageManager.FEATURE_CAMERA_FLASH);
	}

	/**
	 * Creates a new player for each click and releases it in its own completion listener, so quick
	 * repeated clicks each get a separate player. The sound follows isLighOn before the caller
	 * flips it: a lit torch gives the off-switch sound.
	 */
	private void playSound() {
		if (isLighOn) {

			mp = MediaPlayer.create(this, R.raw.light_switch_off);
		} else {

			mp = MediaPlayer.create(this, R.raw.light_switch_on);
		}

		mp.setOnCompletionListener(new OnCompletionListener() {

			public void onCompletion(MediaPlayer mp) {

				mp.release();
			}

		});

		mp.start();

	}

	/**
	 * Lets the activity finish first, then switches a lit torch off the same way as the button's
	 * off branch; with the torch already off it ends the process.
	 */
	public void onBackPressed() {
		super.onBackPressed();
		if (isLighOn) {
			try {
				CameraManager cameraManager = (CameraManager) getApplicationContext().getSystemService(Context.CAMERA_SERVICE);
				if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
					for (final String cameraId : cameraManager.getCameraIdList()) {
						CameraCharacteristics characteristics = cameraManager.getCameraCharacteristics(cameraId);
						Boolean flashAvailable = characteristics.get(CameraCharacteristics.FLASH_INFO_AVAILABLE);
						if (flashAvailable) {
							cameraManager.setTorchMode(cameraId, false);
							isLighOn = false;
						}
					}
				} else {
					Cparam.setFlashMode(Camera.Parameters.FLASH_MODE_OFF);
					camera.setParameters(Cparam);
					camera.stopPreview();
					camera.release();
					camera = null;
					isLighOn = false;
				}
			}catch (Exception e){Log.i("Exception", "Torch Failed: " + e.getMessage());}
		} else {
			Log.i("LED", "Back Pressed");
			System.exit(0);
		}

	}

	/**
	 * Keeps the share provider from the inflated menu; it stays null until the menu is built,
	 * which setShareIntent checks before using it.
	 */
	@Override

	public boolean onCreateOptionsMenu(Menu menu) {

		getMenuInflater().inflate(R.menu.flashlight, menu);

		MenuItem shareItem = menu.findItem(R.id.action_share);

		mShareActionProvider = (ShareActionProvider) MenuItemCompat.getActionProvider(shareItem);

		return true;

	}

	/**
	 * Builds a plain-text ACTION_SEND intent carrying the app's store page address, opens a
	 * chooser for it at once and returns the same intent for the share provider.
	 */
	private Intent getDefaultIntent() {
		String AppUrl="https://play.google.com/store/apps/details?id=an.co.assistiveflashlight&hl=en";
		Intent sendintent = new Intent(android.content.Intent.ACTION_SEND);
		sendintent.setFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION);
		sendintent.setFlags(Intent.FLAG_GRANT_WRITE_URI_PERMISSION);
		sendintent.putExtra(Intent.EXTRA_TEXT, AppUrl);
		sendintent.setType("text/plain");
		startActivity(Intent.createChooser(sendintent, "Share this App with Friends"));
		return sendintent;

	}

	private void setShareIntent(Intent shareIntent) {
		if (mShareActionProvider != null) {
			mShareActionProvider.setShareIntent(shareIntent);
		}
	}

	/**
	 * Share and info are handled here and return true; any other item first checks Google Play
	 * services and, if they are not usable, shows the library's error dialog before passing the
	 * item to the superclass.
	 */
	@Override

	public boolean onOptionsItemSelected(MenuItem item) {
		final int itemId = item.getItemId();
		if (itemId == R.id.action_share) {
			setShareIntent(getDefaultIntent());
		} else if (itemId == R.id.action_info) {
			Intent intent = new Intent(getApplicationContext(), Flashlightabout.class);
			startActivity(intent);
		} else {
			int status = GooglePlayServicesUtil.isGooglePlayServicesAvailable(getApplicationContext());
			if (status != ConnectionResult.SUCCESS) {
				Dialog dialog = GooglePlayServicesUtil.getErrorDialog(status, this, DIALOG_GET_GOOGLE_PLAY_SERVICES);
				dialog.show();
			}
			return super.onOptionsItemSelected(item);
		}
		return true;
	}

	@Override
	public void onResume() {
		super.onResume();
		if (mAdView != null) {
			mAdView.resume();
		}
	}

	@Override
	public void onPause() {
		// The ad is paused before super.onPause, mirroring onResume, which resumes it after
		// super.onResume.
		if (mAdView != null) {
			mAdView.pause();
		}
		super.onPause();
	}

	@Override
	public void onDestroy() {
		if (mAdView != null) {
			mAdView.destroy();
		}
		// A legacy camera still held for the torch is released with the screen.
		if (camera != null) {
			camera.release();
			camera = null;
		}
		super.onDestroy();
	}
}
