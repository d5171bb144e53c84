/*
 * A WebView whose onCheckIsTextEditor returns true, so the input method framework treats it as an
 * editor when deciding whether to connect to it and show a keyboard; its constructors only pass
 * their arguments to WebView.
 */
package com.lorlevik.thingx.cordova.plugin.utils;

import android.content.Context;
import android.util.AttributeSet;
import android.webkit.WebView;

public class TextEditorWebView extends WebView {

    public TextEditorWebView(Context context) {
        super(context);
    }

    public TextEditorWebView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public TextEditorWebView(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
    }

    public TextEditorWebView(Context context, AttributeSet attrs, int defStyle, int defStyleRes) {
        super(context, attrs, defStyle, defStyleRes);
    }

    public TextEditorWebView(Context context, AttributeSet attrs, int defStyle, boolean privateBrowsing) {
        super(context, attrs, defStyle, privateBrowsing);
    }

    @Override
    public boolean onCheckIsTextEditor() {
        // always report this view as a text editor
        return true;
    }
}
