package co.com.privavo.entaxi.activity;

import android.app.Activity;
import android.os.Bundle;

import co.com.privavo.entaxi.R;

/**
 * Shows the terms and conditions that the registration form asks the user to accept.
 */
public class TermsActivity extends Activity {

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_terms);
    }
}
