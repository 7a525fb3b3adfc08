/*
 * EditText that drops focus and hides the soft keyboard when Back is released, and shows the
 * keyboard when it gains focus. When it loses focus with blank content, it puts back a stored
 * default value. That default comes from the default_value styled attribute in the two
 * attribute-taking constructors, or from setDefaultValue. An edit flag decides whether the default
 * movement method is supplied.
 */
package zalronia.venom.view.widget;

import android.content.Context;
import android.content.res.TypedArray;
import android.graphics.Rect;
import android.text.method.MovementMethod;
import android.util.AttributeSet;
import android.view.KeyEvent;
import android.view.inputmethod.EditorInfo;
import android.view.inputmethod.InputMethodManager;
import android.widget.EditText;

import zalronia.venom.R;

/**
 * 失焦时内容为空则恢复默认值的edittext控件
 *
 */
public class ClearEditText extends EditText {
    // 该EditText是否可以编辑
    private boolean mIsEdit = true;

    /**
     * Fetched in initView; the Back-key and focus handlers use it to hide and show the keyboard.
     */
    InputMethodManager imm = null;
    private String mDefaultValue = "";

    public ClearEditText(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
        TypedArray a = context.obtainStyledAttributes(attrs, R.styleable.clear_edit_text, defStyle, 0);
        mDefaultValue = a.getString(R.styleable.clear_edit_text_default_value);
        a.recycle();
        initView(context);
    }

    public ClearEditText(Context context, AttributeSet attrs) {
        super(context, attrs);
        TypedArray a = context.obtainStyledAttributes(attrs, R.styleable.clear_edit_text);
        mDefaultValue = a.getString(R.styleable.clear_edit_text_default_value);
        a.recycle();
        initView(context);
    }

    /**
     * Reads no attributes, so the default value keeps its field initializer until setDefaultValue
     * is called.
     */
    public ClearEditText(Context context) {
        super(context);
        initView(context);
    }

    private void initView(Context context) {
        imm = (InputMethodManager) context.getSystemService(Context.INPUT_METHOD_SERVICE);
        setImeOptions(EditorInfo.IME_ACTION_DONE);
    }

    public void setDefaultValue(String value){
        mDefaultValue = value;
    }

    /**EditText软键盘的隐藏*/
    @Override
    public boolean onKeyPreIme(int keyCode, KeyEvent event) {
        // Acts only on the Back release, and the event still goes on to super afterwards, so
        // default Back handling is not consumed here.
        if (keyCode == KeyEvent.KEYCODE_BACK && event.getAction() == KeyEvent.ACTION_UP) {
            clearFocus();
            // 隐藏软键盘
            imm.hideSoftInputFromWindow(getWindowToken(), 0);
        }
        return super.onKeyPreIme(keyCode, event);
    }

    /**EditText焦点变化的处理，失焦时内容为空则恢复默认值*/
    @Override
    protected void onFocusChanged(boolean focused, int direction, Rect previouslyFocusedRect) {
        super.onFocusChanged(focused, direction, previouslyFocusedRect);
        if (!focused) {
            //  失焦时
            if( getText().toString().trim().length() == 0 ){
                setText(mDefaultValue);
            }
        }else{
            // 显示软键盘
            imm.showSoftInput(ClearEditText.this, 0);
        }
    }

    @Override
    protected MovementMethod getDefaultMovementMethod() {
        // When editing is off no movement method is returned; setEditFlag only stores the flag,
        // which matters the next time the framework asks for this method.
        if (mIsEdit) {
            return super.getDefaultMovementMethod();
        }else{
            return null;
        }
    }

    /**
     * 设置是否可以编辑
     *
     * @param isEdit true 可以编辑
     */
    public void setEditFlag(boolean isEdit) {
        this.mIsEdit = isEdit;
    }

    /**
     * 该EditText是否可编辑状态
     *
     * @return true可编辑
     */
    public boolean isEdit() {
        return mIsEdit;
    }
}
