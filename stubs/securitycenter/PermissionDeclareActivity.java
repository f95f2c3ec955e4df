// Stand-in for the security center's consent dialog (another app; action
// miui.intent.action.SYSTEM_PERMISSION_DECLARE) that PrivacyStatementActivity asks: it shows the app name,
// the purpose and the agreement links it is given, and gives back the answer the user picks:
// 1 for agree, 0 for disagree (also when the screen is left).
package securitycenter;

import android.app.Activity;
import android.os.Bundle;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.TextView;

public class PermissionDeclareActivity extends Activity {
    public static final int RESULT_AGREE = 1;
    public static final int RESULT_DISAGREE = 0;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setResult(RESULT_DISAGREE);
        LinearLayout root = new LinearLayout(this);
        root.setOrientation(LinearLayout.VERTICAL);
        root.addView(text(getIntent().getStringExtra("app_name")));
        root.addView(text(getIntent().getStringExtra("all_purpose")));
        root.addView(text(getIntent().getStringExtra("user_agreement")));
        root.addView(text(getIntent().getStringExtra("privacy_policy")));
        root.addView(button("Agree", RESULT_AGREE));
        root.addView(button("Disagree", RESULT_DISAGREE));
        setContentView(root);
    }

    private TextView text(String value) {
        TextView view = new TextView(this);
        view.setText(value == null ? "" : value);
        return view;
    }

    private Button button(String label, int result) {
        Button button = new Button(this);
        button.setText(label);
        button.setOnClickListener(v -> {
            setResult(result);
            finish();
        });
        return button;
    }
}
