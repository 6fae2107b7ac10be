/*
 * An activity whose only behavior is to inflate the inbox_view_holder layout when it is created.
 */
package com.lorsatix.cybersecure.android;

import android.os.Bundle;

import androidx.appcompat.app.AppCompatActivity;

public class InboxViewHolder extends AppCompatActivity {

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.inbox_view_holder);
    }
}
