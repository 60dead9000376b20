/*
 * Yes/no dialog screen that shows the MESSAGE extra. The Da button returns RESULT_OK and the Ne
 * button RESULT_CANCELED, then the screen closes, so callers read the answer in onActivityResult.
 */
package hr.fenlenex.softlabmobile;

import android.app.Activity;
import android.content.Intent;
import android.graphics.Color;
import android.os.Bundle;
import android.view.View;
import android.widget.Button;
import android.widget.TextView;

public class AlertActivity extends Activity {

	@Override
	protected void onCreate(Bundle savedInstanceState) {

		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_alert);
		Button button = findViewById(R.id.btnDa);
		button.setBackgroundColor(Color.parseColor("#024EB0"));
		button.setOnClickListener(new View.OnClickListener() {
			public void onClick(View v) {
				DaClicked(v);
			}
		});

		button = findViewById(R.id.btnNe);
		button.setBackgroundColor(Color.parseColor("#AA1741"));
		button.setOnClickListener(new View.OnClickListener() {
			public void onClick(View v) {
				NeClicked(v);
			}
		});

		// The starting intent must carry extras; if it has none, getExtras returns null and this
		// line throws.
		Bundle extras = getIntent().getExtras();
		String message = extras.getString("MESSAGE");
		
		
		TextView txtMessage = findViewById(R.id.txtMessage);
		txtMessage.setText(message);
		
	}

	final void DaClicked(View v) {
		Intent returnIntent = new Intent();
		setResult(Activity.RESULT_OK, returnIntent);
		finish();
	}

	final void NeClicked(View v)
	{	
		// An empty intent is still returned, so callers learn only the result code.
		Intent returnIntent = new Intent();
		setResult(Activity.RESULT_CANCELED, returnIntent);		
		finish();
	}
}
