/*
 * Shows a full-screen yes/no dialog from the dialog_custom layout and wires its two buttons to
 * YesClickListener and NoClickListener. The two callback interfaces have no methods and serve as
 * markers; each button listener casts the stored callback to a concrete permission listener type
 * to reach its dialog and activity.
 */
package tortenia.ui;

import android.app.Dialog;
import android.content.Context;
import android.os.Bundle;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.widget.Button;
import android.widget.TextView;

import com.lanvitor.replay_kit.R;

public class ConfirmDialog extends Dialog {
    public Button yesButton;
    public Button noButton;
    public TextView messageView;
    /**
     * Must be set before the dialog is first created, since onCreate reads it only there.
     */
    public String message;

    public YesCallback yesCallback;
    public NoCallback noCallback;

    public interface YesCallback {
    }

    public interface NoCallback {
    }

    public ConfirmDialog(Context context) {
        super(context, R.style.Dialog_Msg);
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.dialog_custom);

        setCanceledOnTouchOutside(false);

        yesButton = findViewById(R.id.yes);
        noButton = findViewById(R.id.no);
        noButton.setText(R.string.cancel);
        messageView = findViewById(R.id.message);
        // The message and the confirm label are set only when a message exists; otherwise the
        // layout's own text stays.
        if (message != null) {
            messageView.setText(message);
            yesButton.setText(R.string.confirm);
        }
        yesButton.setOnClickListener(new YesClickListener(this));
        noButton.setOnClickListener(new NoClickListener(this));
    }

    @Override
    public void show() {
        super.show();
        // The window size is set after super.show(); MATCH_PARENT on both sides plus zero decor
        // padding makes the window fill the screen.
        WindowManager.LayoutParams lp = getWindow().getAttributes();
        lp.width = ViewGroup.LayoutParams.MATCH_PARENT;
        lp.height = ViewGroup.LayoutParams.MATCH_PARENT;
        getWindow().getDecorView().setPadding(0, 0, 0, 0);
        getWindow().setAttributes(lp);
    }

}
