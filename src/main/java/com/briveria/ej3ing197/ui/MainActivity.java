package com.briveria.ej3ing197.ui;

import android.app.Activity;
import android.os.Bundle;

/** The launcher screen: it shows the compass with the satellite radar. */
public class MainActivity extends Activity {

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        if (savedInstanceState == null) {
            getFragmentManager().beginTransaction().add(android.R.id.content, new RadNsFragment()).commit();
        }
    }
}
