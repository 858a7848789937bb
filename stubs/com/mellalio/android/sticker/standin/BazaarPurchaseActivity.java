// Stands in for Bazaar's purchase screen (the activity behind the billing service's BUY_INTENT):
// it takes no payment and comes back cancelled at once.
package com.mellalio.android.sticker.standin;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;

public class BazaarPurchaseActivity extends Activity {

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // RESPONSE_CODE 1: user canceled
        Intent result = new Intent();
        result.putExtra("RESPONSE_CODE", 1);
        setResult(RESULT_CANCELED, result);
        finish();
    }
}
