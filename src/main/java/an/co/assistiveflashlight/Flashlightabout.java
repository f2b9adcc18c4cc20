package an.co.assistiveflashlight;

import android.os.Bundle;
import android.support.v7.app.AppCompatActivity;

/**
 * Screen about the app, opened from the menu of Flashlight.
 */
public class Flashlightabout extends AppCompatActivity {

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_flashlightabout);
	}
}
