/*
 * Binds the portal fragment layout: the WebView inside a SwipeRefreshLayout, a progress bar, an
 * error panel with its text and retry button, and a no-URL panel with a configure button. inflate
 * inflates the layout and hands the root to bind, which finds all eight views by id before
 * building the binding. If any view is absent, no binding is returned and a NullPointerException
 * names the missing id. The root must be a FrameLayout.
 */
package com.privilix.app.databinding;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.WebView;
import android.widget.Button;
import android.widget.FrameLayout;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.TextView;
import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.swiperefreshlayout.widget.SwipeRefreshLayout;
import com.privilix.app.R;

/** View binding for res/layout/fragment_portal.xml, as the Android build generates it. */
public final class FragmentPortalBinding {
    /**
     * Returned by getRoot as the fragment's content view.
     */
    @NonNull
    private final FrameLayout rootView;

    @NonNull
    public final Button btnConfigure;

    @NonNull
    public final Button btnRetry;

    @NonNull
    public final LinearLayout errorState;

    @NonNull
    public final TextView errorText;

    @NonNull
    public final LinearLayout noUrlState;

    @NonNull
    public final ProgressBar progress;

    @NonNull
    public final SwipeRefreshLayout swipeRefresh;

    @NonNull
    public final WebView webView;

    /**
     * Private, so a binding exists only once bind has found every view.
     */
    private FragmentPortalBinding(@NonNull FrameLayout rootView, @NonNull Button btnConfigure,
            @NonNull Button btnRetry, @NonNull LinearLayout errorState, @NonNull TextView errorText,
            @NonNull LinearLayout noUrlState, @NonNull ProgressBar progress,
            @NonNull SwipeRefreshLayout swipeRefresh, @NonNull WebView webView) {
        this.rootView = rootView;
        this.btnConfigure = btnConfigure;
        this.btnRetry = btnRetry;
        this.errorState = errorState;
        this.errorText = errorText;
        this.noUrlState = noUrlState;
        this.progress = progress;
        this.swipeRefresh = swipeRefresh;
        this.webView = webView;
    }

    @NonNull
    public FrameLayout getRoot() {
        return rootView;
    }

    @NonNull
    public static FragmentPortalBinding inflate(@NonNull LayoutInflater inflater) {
        // A binding made this way has no parent, so the caller attaches the root itself.
        return inflate(inflater, null, false);
    }

    @NonNull
    public static FragmentPortalBinding inflate(@NonNull LayoutInflater inflater, @Nullable ViewGroup parent,
            boolean attachToParent) {
        // Attach is false so that the returned view is the layout root rather than parent. An
        // attached binding is added right after.
        View root = inflater.inflate(R.layout.fragment_portal, parent, false);
        // A true attachToParent with a null parent throws here.
        if (attachToParent) {
            parent.addView(root);
        }
        return bind(root);
    }

    @NonNull
    public static FragmentPortalBinding bind(@NonNull View rootView) {
        int id;
        // Lookups run in this fixed order, and the first one that finds nothing is the one
        // reported. For example, a layout lacking both errorText and webView reports errorText.
        missingId: {
            // id is reassigned before each lookup so the code after the block knows which view was
            // missing.
            id = R.id.btnConfigure;
            Button btnConfigure = rootView.findViewById(id);
            if (btnConfigure == null) {
                break missingId;
            }
            id = R.id.btnRetry;
            Button btnRetry = rootView.findViewById(id);
            if (btnRetry == null) {
                break missingId;
            }
            id = R.id.errorState;
            LinearLayout errorState = rootView.findViewById(id);
            if (errorState == null) {
                break missingId;
            }
            id = R.id.errorText;
            TextView errorText = rootView.findViewById(id);
            if (errorText == null) {
                break missingId;
            }
            id = R.id.noUrlState;
            LinearLayout noUrlState = rootView.findViewById(id);
            if (noUrlState == null) {
                break missingId;
            }
            id = R.id.progress;
            ProgressBar progress = rootView.findViewById(id);
            if (progress == null) {
                break missingId;
            }
            id = R.id.swipeRefresh;
            SwipeRefreshLayout swipeRefresh = rootView.findViewById(id);
            if (swipeRefresh == null) {
                break missingId;
            }
            id = R.id.webView;
            WebView webView = rootView.findViewById(id);
            if (webView == null) {
                break missingId;
            }
            // The cast throws ClassCastException if the layout root is not a FrameLayout.
            return new FragmentPortalBinding((FrameLayout) rootView, btnConfigure, btnRetry, errorState,
                    errorText, noUrlState, progress, swipeRefresh, webView);
        }
        // getResourceName gives the full package:type/name form of the missing id for the message.
        String missingId = rootView.getResources().getResourceName(id);
        throw new NullPointerException("Missing required view with ID: ".concat(missingId));
    }
}
