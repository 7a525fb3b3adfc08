package zalronia.venom;

import android.content.Intent;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.View;
import android.widget.EditText;

/**
 * Delay auto-calculation: the user enters the distance from the listening position to each
 * speaker in inches, in the Delay tab's tile order FL, FR, RL, RR, SUB. Confirm returns them as
 * int[] "distance_arrays" with RESULT_OK; DelayFragment then delays every nearer speaker by its
 * distance gap to the farthest one. Back leaves with RESULT_CANCELED.
 */
public class AutoCalculateActivity extends BaseActivity {

    private EditText[] distanceEdits;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_auto_calculate);
        // Order must stay FL, FR, RL, RR, SUB; the result array is read by index in the Delay
        // tab's tile order.
        distanceEdits = new EditText[]{
                (EditText) findViewById(R.id.distance_fl),
                (EditText) findViewById(R.id.distance_fr),
                (EditText) findViewById(R.id.distance_rl),
                (EditText) findViewById(R.id.distance_rr),
                (EditText) findViewById(R.id.distance_sub)
        };
        findViewById(R.id.auto_calculate_confirm).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                confirm();
            }
        });
    }

    /**
     * An empty field counts as 0 inches.
     */
    private void confirm() {
        int[] distances = new int[distanceEdits.length];
        for (int i = 0; i < distanceEdits.length; i++) {
            // Spaces are trimmed, so a field holding only spaces also counts as 0 inches.
            String text = distanceEdits[i].getText().toString().trim();
            // Text that Integer.parseInt rejects, such as a decimal, throws NumberFormatException
            // out of the click.
            distances[i] = TextUtils.isEmpty(text) ? 0 : Integer.parseInt(text);
        }
        Intent data = new Intent();
        data.putExtra("distance_arrays", distances);
        setResult(RESULT_OK, data);
        finish();
    }
}
