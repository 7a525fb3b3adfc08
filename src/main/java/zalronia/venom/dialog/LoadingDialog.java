/*
 * Builds a full-screen, non-dismissable loading dialog from the dialog_loading layout, optionally
 * putting a hint string into its loading_hint text view. Each constructor applies the Theme_Panel
 * style, inflates the content through one of the setView overloads, then locks cancellation
 * through setProperty.
 */
package zalronia.venom.dialog;

import android.app.Dialog;
import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.TextView;

import zalronia.venom.R;

public class LoadingDialog extends Dialog{
    public LoadingDialog(Context context) {
        super(context, android.R.style.Theme_Panel);
        setView(context);
        setProperty(context);
    }
    public LoadingDialog(Context context,String hint) {
        super(context, android.R.style.Theme_Panel);
        setView(context,hint);
        setProperty(context);
    }
    public LoadingDialog(Context context,int hintResId) {
        super(context, android.R.style.Theme_Panel);
        // The resource id is resolved to a string up front so this constructor can share the
        // String overload of setView.
        setView(context,context.getString(hintResId));
        setProperty(context);
    }
    private void setView(Context context){
        LayoutInflater inflater = LayoutInflater.from(context);
        View view = inflater.inflate(R.layout.dialog_loading, null);

        setContentView(view);
    }
    private void setView(Context context,String hint){
        LayoutInflater inflater = LayoutInflater.from(context);
        View view = inflater.inflate(R.layout.dialog_loading, null);
        // The layout must contain a TextView with id loading_hint, or findViewById returns null
        // and the next line throws.
        TextView loadingHint = (TextView) view.findViewById(R.id.loading_hint);
        loadingHint.setText(hint);
        setContentView(view);
    }
    /**
     * Clearing both flags means neither a back press nor an outside tap closes the dialog, so
     * callers must dismiss it themselves.
     */
    private void  setProperty(Context context){
        setCanceledOnTouchOutside(false);
        setCancelable(false);
    }
}
