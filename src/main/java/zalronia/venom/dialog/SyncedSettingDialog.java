/*
 * Shows a modal confirm/cancel prompt from the dialog_synced_setting layout and routes button taps
 * to a caller-supplied listener. The constructor runs initUI, which sets the content, disables
 * cancellation and caches the message, button and divider views, and the setters then change text
 * and visibility on those cached views. One shared click listener dispatches on the view id to
 * onConfirm or onCancel and passes this dialog along. setOnDialogListener must be called before
 * either button is tapped, since the click handler calls the listener without a null check.
 */
package zalronia.venom.dialog;

import android.app.Dialog;
import android.content.Context;
import android.view.View;
import android.widget.TextView;

import zalronia.venom.R;

public class SyncedSettingDialog extends Dialog {

    private TextView messageText;
    private TextView buttonConfirm;
    private TextView buttonCancel;
    private View viewMenuDivider;
    private OnDialogListener onDialogListener;
    /**
     * Both buttons share this listener, and the switch on the view id decides which callback
     * fires; any other id is ignored.
     */
    private View.OnClickListener onClickListener = new View.OnClickListener() {
        @Override
        public void onClick(View v) {
            switch (v.getId()) {
                case R.id.buttonConfirm:
                    onDialogListener.onConfirm(SyncedSettingDialog.this);
                    break;
                case R.id.buttonCancel:
                    onDialogListener.onCancel(SyncedSettingDialog.this);
                    break;
            }
        }
    };

    public SyncedSettingDialog(Context context) {
        super(context, R.style.AppDialog);
        initUI();
    }

    private void initUI() {
        // The content must be set before the findViewById calls below, or they would find nothing
        // to cache.
        setContentView(R.layout.dialog_synced_setting);
        setCancelable(false);
        setCanceledOnTouchOutside(false);

        messageText = (TextView) findViewById(R.id.messageText);
        buttonConfirm = (TextView) findViewById(R.id.buttonConfirm);
        buttonCancel = (TextView) findViewById(R.id.buttonCancel);
        viewMenuDivider = findViewById(R.id.viewMenuDivider);

        buttonConfirm.setOnClickListener(onClickListener);
        buttonCancel.setOnClickListener(onClickListener);
    }

    public void setMessage(String message) {
        messageText.setText(message);
    }

    public void setMessage(int resId) {
        messageText.setText(resId);
    }

    public void setButtonName(String confirm, String cancel) {
        buttonConfirm.setText(confirm);
        buttonCancel.setText(cancel);
    }

    public void setButtonName(int resIdConfirm, String cancel) {
        buttonConfirm.setText(resIdConfirm);
        buttonCancel.setText(cancel);
    }

    /**
     * Makes this a one-button prompt by hiding both the cancel button and the divider beside it;
     * no method here shows them again.
     */
    public void setSingleButtonName(int resIdConfirm) {
        buttonConfirm.setText(resIdConfirm);
        viewMenuDivider.setVisibility(View.GONE);
        buttonCancel.setVisibility(View.GONE);
    }

    public void setButtonName(int resIdConfirm, int resIdCancel) {
        buttonConfirm.setText(resIdConfirm);
        buttonCancel.setText(resIdCancel);
    }

    public void setOnDialogListener(OnDialogListener listener) {
        onDialogListener = listener;
    }

    /**
     * Callbacks receive the dialog itself, and dismissal is left to the implementation because
     * neither button closes the dialog on its own.
     */
    public interface OnDialogListener {

        void onConfirm(Dialog dialog);
        void onCancel(Dialog dialog);
    }
}
