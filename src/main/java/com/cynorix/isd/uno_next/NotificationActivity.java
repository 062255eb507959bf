package com.cynorix.isd.uno_next;

import android.app.Activity;
import android.os.Bundle;

/*
  NotificationActivity class
  This activity finishes immediately after being created.
*/
public class NotificationActivity extends Activity {
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Finishing here means the activity never shows any UI.
        finish();
    }
}
