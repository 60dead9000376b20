/*
 * Message screen that shows the "MESSAGE" extra of the intent that started it. On OK it returns
 * RESULT_OK with an empty intent and finishes. ArhivZakAdapter opens it to report binding errors.
 */
package hr.fenlenex.softlabmobile;

import android.app.Activity;
import android.content.Intent;
import android.graphics.Color;
import android.os.Bundle;
import android.view.View;
import android.widget.Button;
import android.widget.TextView;

public class ConfirmActivity extends Activity {

        @Override
        protected void onCreate(Bundle savedInstanceState) {
            super.onCreate(savedInstanceState);
            setContentView(R.layout.activity_confirm);

            Bundle bundle = getIntent().getExtras();
            TextView tvMessage = findViewById(R.id.txtMessage);
            // The starting intent must carry extras; if MESSAGE is absent, the text view gets null
            // and shows nothing.
            tvMessage.setText(bundle.getString("MESSAGE"));

            Button btnOK = findViewById(R.id.btnOK);
            btnOK.setBackgroundColor(Color.parseColor("#024EB0"));
            btnOK.setOnClickListener(new Button.OnClickListener() {
                public void onClick(View v) {
                    OkClicked(v);
                }
            });
        }

        final void OkClicked(View view)
        {
            Intent intent = new Intent();
            // The result reaches a caller only if that caller started this screen for a result.
            setResult(RESULT_OK, intent);
            finish();
        }
}
