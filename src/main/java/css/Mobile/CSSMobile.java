package css.Mobile;

import android.app.Activity;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.widget.TextView;

// The screen that the login opens. Its own code is not part of these sources: this is the
// plainest screen that shows the congregation chosen there (prefs congname and conglang).
public class CSSMobile extends Activity {
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		SharedPreferences settings = getSharedPreferences("cssprefs", MODE_PRIVATE);
		TextView congregation = new TextView(this);
		congregation.setText(settings.getString("congname", "") + " (" + settings.getString("conglang", "") + ")");
		setContentView(congregation);
	}
}
