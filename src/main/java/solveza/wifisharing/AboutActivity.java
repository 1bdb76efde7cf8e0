/*
 * Shows the app name and the about text, one per line, in a single TextView that fills the whole
 * screen.
 */
package solveza.wifisharing;

import android.app.Activity;
import android.os.Bundle;
import android.widget.TextView;

public class AboutActivity extends Activity {

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        TextView text = new TextView(this);
        text.setText(getString(R.string.app_name) + "\n" + getString(R.string.about_text));
        setContentView(text);
    }
}
