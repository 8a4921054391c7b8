/*
 * Displays the activity_not_paid_out layout with the base activity's setup and adds no data
 * loading or behaviour of its own.
 */
package fina.app.reports;

import android.os.Bundle;

import fina.app.main.FinaBaseActivity;
import fina.app.main.R;

public class NotPaidOutActivity extends FinaBaseActivity {
    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        setContentView(R.layout.activity_not_paid_out);
    }
}
