/*
 * Shows a web page in a floating dialog that closes with its own close button. onCreate applies
 * the FloatDialog theme, and onCreateView inflates the layout and starts loading the page.
 * onResume then resizes the dialog window to cover most of the screen.
 */
package com.gardefen.shop.fragment;

import android.app.Dialog;
import android.graphics.drawable.ColorDrawable;
import android.os.Bundle;
import android.util.DisplayMetrics;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.view.WindowManager;
import android.webkit.WebView;
import android.widget.LinearLayout;

import androidx.fragment.app.DialogFragment;

import com.gardefen.platform.utils.HttpUtil;
import com.gardefen.reader.R;

public class UserPrivateFragment extends DialogFragment {

    private View contentView;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        int style = DialogFragment.STYLE_NORMAL;
        int theme = R.style.FloatDialog;
        setStyle(style, theme);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
                             Bundle savedInstanceState) {

        contentView = inflater.inflate(R.layout.userprivate_fragment, container);

        LinearLayout close = (LinearLayout)contentView.findViewById(R.id.LinearLayout_close);
        close.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                dismiss();
            }
        });

        WebView webview = (WebView)contentView.findViewById(R.id.webview);
        // Seconds since the epoch, added as the query string, so the URL changes every second and
        // a cached copy of the page is not reused.
        long timestamp = System.currentTimeMillis()/1000;

        webview.loadUrl(HttpUtil.resolve("http://www.bookstore.example/wap/user_private.html?"+ timestamp));

        return contentView;
    }

    @Override
    public void onResume() {
        super.onResume();

        // This runs in onResume, by which point the dialog and its window have been created, so
        // they can be resized here.
        Dialog dialog = getDialog();
        Window window = dialog.getWindow();

        // A transparent window background lets the layout's own background show instead of the
        // default dialog frame.
        window.setBackgroundDrawable(new ColorDrawable(android.graphics.Color.TRANSPARENT));

        DisplayMetrics dm = new DisplayMetrics();
        getActivity().getWindowManager().getDefaultDisplay().getMetrics(dm);
        WindowManager.LayoutParams p = window.getAttributes();
        p.gravity = Gravity.CENTER_VERTICAL;
        // Screen size minus fixed pixel margins: on a 1080 by 1920 display the dialog is 980 by
        // 1720, leaving 100 pixels of width and 200 of height uncovered.
        p.width = dm.widthPixels - 100;
        p.height = dm.heightPixels - 200;
        window.setAttributes(p);

    }
}
