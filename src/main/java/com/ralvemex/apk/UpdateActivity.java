/*
 * Shows an update screen whose message and button target come from the launching intent's
 * "message" and "updateUrl" extras. Tapping the button opens that URL through an ACTION_VIEW
 * intent.
 */
package com.ralvemex.apk;

import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.view.View;
import android.widget.Button;
import android.widget.TextView;

import androidx.appcompat.app.AppCompatActivity;

public class UpdateActivity extends AppCompatActivity {

    private String updateUrl;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_update);

        // Get update data from intent
        Intent intent = getIntent();
        updateUrl = intent.getStringExtra("updateUrl");
        String message = intent.getStringExtra("message");

        // Set custom message if provided
        TextView messageView = findViewById(R.id.update_message);
        // A missing or empty message leaves the text that the layout already has.
        if (message != null && !message.isEmpty()) {
            messageView.setText(message);
        }

        Button updateButton = findViewById(R.id.update_button);
        updateButton.setOnClickListener((View v) -> {
            // With a null or empty URL the tap does nothing, and no other action is taken.
            if (updateUrl != null && !updateUrl.isEmpty()) {
                Intent browserIntent = new Intent(Intent.ACTION_VIEW, Uri.parse(updateUrl));
                startActivity(browserIntent);
            }
        });
    }
}
