package com.briveria.ej3ing197.ui;

import android.app.Activity;
import android.os.Bundle;
import android.view.View;

import org.greenrobot.eventbus.EventBus;

/**
 * Base of the app's screens: shows the layout that initContentView names, binds it to the type
 * argument's binding class, registers with EventBus when isUserEvent says so, then calls init.
 */
public abstract class BaseActivity<VB> extends Activity {

    protected VB viewBinding;

    public abstract int initContentView(Bundle savedInstanceState);

    public abstract void init();

    public boolean isUserEvent() {
        return false;
    }

    public void getCustomTitle(String title) {
        setTitle(title);
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        View root = getLayoutInflater().inflate(initContentView(savedInstanceState), null);
        setContentView(root);
        viewBinding = ViewHelper.bind(this, root);
        if (isUserEvent()) {
            EventBus.getDefault().register(this);
        }
        init();
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        if (EventBus.getDefault().isRegistered(this)) {
            EventBus.getDefault().unregister(this);
        }
    }
}
