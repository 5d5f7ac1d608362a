/*
 * Binds the main activity layout. inflate inflates it and optionally attaches it to a parent; bind
 * looks up the fragment container and the toolbar by id. A lookup that finds nothing ends in a
 * NullPointerException that names that id. The root view is cast to LinearLayout.
 */
package com.privilix.app.databinding;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import android.widget.LinearLayout;
import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.appcompat.widget.Toolbar;
import com.privilix.app.R;

/** View binding for res/layout/activity_main.xml, as the Android build generates it. */
public final class ActivityMainBinding {
    @NonNull
    private final LinearLayout rootView;

    @NonNull
    public final FrameLayout fragmentContainer;

    @NonNull
    public final Toolbar toolbar;

    /**
     * Private, so instances come only from bind after both views are found.
     */
    private ActivityMainBinding(@NonNull LinearLayout rootView, @NonNull FrameLayout fragmentContainer,
            @NonNull Toolbar toolbar) {
        this.rootView = rootView;
        this.fragmentContainer = fragmentContainer;
        this.toolbar = toolbar;
    }

    @NonNull
    public LinearLayout getRoot() {
        return rootView;
    }

    @NonNull
    public static ActivityMainBinding inflate(@NonNull LayoutInflater inflater) {
        return inflate(inflater, null, false);
    }

    @NonNull
    public static ActivityMainBinding inflate(@NonNull LayoutInflater inflater, @Nullable ViewGroup parent,
            boolean attachToParent) {
        // Inflating with attach false returns the layout's own root, not the parent, which is what
        // bind needs. Attaching is then done by hand.
        View root = inflater.inflate(R.layout.activity_main, parent, false);
        if (attachToParent) {
            // If attachToParent is true, parent must be non-null, or this throws.
            parent.addView(root);
        }
        return bind(root);
    }

    @NonNull
    public static ActivityMainBinding bind(@NonNull View rootView) {
        int id;
        // Each failed lookup breaks out of the labelled block while id still holds that view's id.
        // The code after the block turns it into a resource name for the message.
        missingId: {
            id = R.id.fragmentContainer;
            FrameLayout fragmentContainer = rootView.findViewById(id);
            if (fragmentContainer == null) {
                break missingId;
            }
            id = R.id.toolbar;
            Toolbar toolbar = rootView.findViewById(id);
            if (toolbar == null) {
                break missingId;
            }
            // A root that is not a LinearLayout throws ClassCastException here.
            return new ActivityMainBinding((LinearLayout) rootView, fragmentContainer, toolbar);
        }
        String missingId = rootView.getResources().getResourceName(id);
        throw new NullPointerException("Missing required view with ID: ".concat(missingId));
    }
}
