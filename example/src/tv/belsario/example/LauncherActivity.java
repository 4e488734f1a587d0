/*
 * Shows one text view saying the TV is waiting for a phone; PlayerActivity is started over it when
 * a video starts.
 */
package tv.belsario.example;

import android.app.Activity;
import android.os.Bundle;
import android.widget.TextView;

/**
 * The app's first screen.
 */
public class LauncherActivity extends Activity {

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        TextView text = new TextView(this);
        text.setText("Waiting for a phone to start a video");
        setContentView(text);
    }
}
