package zalronia.venom;

import android.os.Bundle;
import android.support.v7.app.AppCompatActivity;
import android.view.View;
import android.view.WindowManager;
import android.view.inputmethod.InputMethodManager;

/**
 * Base of the app's activities: the keyboard helpers.
 */
public class BaseActivity extends AppCompatActivity {

    /**
     * The content view of the window, set by setContentView; its visible frame shows whether the
     * soft keyboard is up.
     */
    protected View globalView;
    /**
     * A drop of the visible height larger than this (a quarter of the screen height, in pixels)
     * means the soft keyboard is showing.
     */
    protected int mJudgeKeyboardHeight;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Fixed once at creation from the screen height: on a 1920-pixel-high screen the threshold
        // is 480 pixels.
        mJudgeKeyboardHeight = getResources().getDisplayMetrics().heightPixels / 4;
    }

    @Override
    public void setContentView(int layoutResID) {
        super.setContentView(layoutResID);
        // Only this overload sets globalView; the other setContentView overloads leave it as it
        // was, null on a new activity.
        globalView = findViewById(android.R.id.content);
    }

    /**
     * Hides the soft keyboard from the focused view, if any, and keeps it hidden when the window
     * gets the focus back.
     */
    protected void hideSoftKeyBoard() {
        View focus = getCurrentFocus();
        if (focus != null) {
            ((InputMethodManager) getSystemService(INPUT_METHOD_SERVICE))
                    .hideSoftInputFromWindow(focus.getWindowToken(), InputMethodManager.HIDE_NOT_ALWAYS);
        }
        // Without this, the window may show the keyboard again on the focused field when it gets
        // the focus back.
        getWindow().setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_STATE_HIDDEN);
    }
}
