package com.talronix.mobileaccess;

import android.os.Bundle;
import android.view.View;
import android.widget.TextView;

import com.talronix.mobileaccess.business.SkyConnection;

/**
 * Shows the "errorMessage" extra over the screen below, titled with the district of the
 * connection whose extras came along. OK closes it.
 */
public class DialogActivity extends SkyActivity {

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        setContentView(R.layout.dialog);

        setTitle(new SkyConnection(getIntent()).getHostName());

        ((TextView) findViewById(R.id.dialog_message)).setText(getIntent().getStringExtra("errorMessage"));

        findViewById(R.id.dialog_ok).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                finish();
            }
        });
    }
}
