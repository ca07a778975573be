// Stand-in for the zxing-based QR capture screen: no camera, it returns the text handed in the starting intent's "msg" extra.
package com.app.zxing;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;

public class MipcaActivityCapture extends Activity {
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        String text = getIntent().getStringExtra("msg");
        if (text != null) {
            setResult(RESULT_OK, new Intent().putExtra("msg", text));
        } else {
            // Nothing was scanned: like backing out of the scanner.
            setResult(RESULT_CANCELED);
        }
        finish();
    }
}
