/*
 * Shows a full-screen dialog that asks for notification permission. Its confirm and cancel actions
 * are handled by listeners that receive this activity.
 */
package com.lanvitor.replay_kit;

import android.os.Bundle;
import android.widget.Button;
import android.widget.TextView;

import androidx.appcompat.app.ActionBar;
import androidx.appcompat.app.AppCompatActivity;

import tortenia.ui.CloseClickListener;
import tortenia.ui.ConfirmClickListener;

public class DialogActivity extends AppCompatActivity {

    public Button confirmButton;
    public Button cancelButton;
    public TextView messageView;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.dialog_custom);

        // There is no action bar under some themes, so it is hidden only when one exists.
        ActionBar actionBar = getSupportActionBar();
        if (actionBar != null) {
            actionBar.hide();
        }

        confirmButton = findViewById(R.id.yes);
        cancelButton = findViewById(R.id.no);
        // Button and message texts come from string resources here, not from the layout, so the
        // layout's own text is replaced.
        cancelButton.setText(R.string.cancel);
        confirmButton.setText(R.string.confirm);

        messageView = findViewById(R.id.message);
        messageView.setText(R.string.notification_permission);

        // Each listener gets the activity, which lets it act on this screen, for example by
        // finishing it.
        confirmButton.setOnClickListener(new ConfirmClickListener(this));

        cancelButton.setOnClickListener(new CloseClickListener(this));
    }
}
