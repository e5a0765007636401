package app.web;

import androidx.activity.OnBackPressedCallback;

import cn.norvotro.aida.MainActivity;

/**
 * Back goes back in the page's history; with none left it does what back does without this
 * handler.
 */
public final class BackHandler extends OnBackPressedCallback {
    public final MainActivity activity;

    public BackHandler(MainActivity activity) {
        super(true);
        this.activity = activity;
    }

    @Override
    public final void handleOnBackPressed() {
        if (this.activity.webView.canGoBack()) {
            this.activity.webView.goBack();
            return;
        }
        setEnabled(false);
        this.activity.getOnBackPressedDispatcher().onBackPressed();
        setEnabled(true);
    }
}
