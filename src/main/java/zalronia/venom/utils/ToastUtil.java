/*
 * Shows a string resource as a long toast.
 */
package zalronia.venom.utils;

import android.content.Context;
import android.widget.Toast;

public class ToastUtil {

    public static void ToastLong(Context context, int resId) {
        Toast.makeText(context, resId, Toast.LENGTH_LONG).show();
    }
}
