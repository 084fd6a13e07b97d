package com.briveria.ej3ing197.ui;

import android.app.Activity;
import android.view.View;

import java.lang.reflect.ParameterizedType;

public final class ViewHelper {

    private ViewHelper() {
    }

    /** Keeps the container clear of the status bar; it sets the padding, so it may run on each resume. */
    public static void setupView(View container, Activity activity) {
        int id = activity.getResources().getIdentifier("status_bar_height", "dimen", "android");
        int height = id > 0 ? activity.getResources().getDimensionPixelSize(id) : 0;
        container.setPadding(container.getPaddingLeft(), height, container.getPaddingRight(), container.getPaddingBottom());
    }

    /** Binds root with the static bind(View) of the binding class that the owner's base class is given. */
    @SuppressWarnings("unchecked")
    static <VB> VB bind(Object owner, View root) {
        ParameterizedType base = (ParameterizedType) owner.getClass().getGenericSuperclass();
        try {
            return (VB) ((Class<?>) base.getActualTypeArguments()[0]).getMethod("bind", View.class).invoke(null, root);
        } catch (ReflectiveOperationException e) {
            throw new IllegalStateException(e);
        }
    }
}
