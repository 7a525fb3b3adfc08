/*
 * Selects all of an EditText's text and turns on select-all-on-focus; the base channel view posts
 * it 200 ms after a touch.
 */
package zalronia.venom.view;

import android.widget.EditText;

public class SelectAllRunnable implements Runnable{

    private EditText editText;

    public SelectAllRunnable(EditText editText){
        this.editText = editText;
    }

    @Override
    public void run() {
        if (editText!=null){
            editText.setSelectAllOnFocus(true);
            editText.selectAll();
        }
    }
}
