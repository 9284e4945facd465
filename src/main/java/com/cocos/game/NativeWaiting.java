/*
 * Shows and hides a full-screen, non-cancelable spinner dialog over AppActivity.sActivity. Both
 * showWaiting and hideWaiting hop to the UI thread, and the single static dialog reference is
 * their shared state. showWaiting does nothing while a dialog is visible. hideWaiting dismisses
 * the dialog and clears the reference, so the next show builds a fresh one.
 */
package com.cocos.game;

import android.app.Activity;
import android.app.Dialog;
import android.view.Gravity;
import android.view.Window;
import android.view.WindowManager;
import android.widget.FrameLayout;
import android.widget.ProgressBar;

public final class NativeWaiting {

    /**
     * Read and written inside runOnUiThread blocks; only isShowing reads it from the calling
     * thread.
     */
    private static Dialog waitingDialog;

    private NativeWaiting() {}

    public static void showWaiting() {
        Activity activity = AppActivity.sActivity;
        // With no activity nothing happens, not even a deferred show.
        if(activity == null) return;
        activity.runOnUiThread(() -> {
            // The guard runs on the UI thread, so two queued showWaiting calls create only one
            // dialog.
            if(waitingDialog != null && waitingDialog.isShowing()) return;

            // 半透明全屏对话框，拦截触摸并居中显示进度圈
            waitingDialog = new Dialog(AppActivity.sActivity, android.R.style.Theme_Translucent_NoTitleBar);
            // Back presses and outside taps cannot dismiss the dialog; only hideWaiting closes it.
            waitingDialog.setCancelable(false);
            waitingDialog.setCanceledOnTouchOutside(false);

            FrameLayout root = new FrameLayout(AppActivity.sActivity);
            root.setBackgroundColor(0x99000000);
            // A clickable, focusable root consumes touches, so views beneath the dialog get none.
            root.setClickable(true);
            root.setFocusable(true);

            ProgressBar spinner = new ProgressBar(AppActivity.sActivity);
            spinner.setIndeterminate(true);
            FrameLayout.LayoutParams pbParams = new FrameLayout.LayoutParams(
                    FrameLayout.LayoutParams.WRAP_CONTENT,
                    FrameLayout.LayoutParams.WRAP_CONTENT);
            pbParams.gravity = Gravity.CENTER;
            root.addView(spinner, pbParams);

            waitingDialog.setContentView(root);

            Window window = waitingDialog.getWindow();
            if (window != null) {
                window.setBackgroundDrawableResource(android.R.color.transparent);
                // Window dimming is off; the root's own background colour provides the shade.
                window.clearFlags(WindowManager.LayoutParams.FLAG_DIM_BEHIND);
                window.setLayout(WindowManager.LayoutParams.MATCH_PARENT,
                        WindowManager.LayoutParams.MATCH_PARENT);
            }

            waitingDialog.show();

            // show() 之后再次设置透明背景和全屏尺寸
            window = waitingDialog.getWindow();
            if (window != null) {
                window.setBackgroundDrawableResource(android.R.color.transparent);
                window.setLayout(WindowManager.LayoutParams.MATCH_PARENT,
                        WindowManager.LayoutParams.MATCH_PARENT);
            }
        });
    }

    public static void hideWaiting(){
        Activity activity = AppActivity.sActivity;
        if(activity == null) return;
        activity.runOnUiThread(() -> {
            if(waitingDialog == null) return;
            if(waitingDialog.isShowing()) {
                waitingDialog.dismiss();
            }
            // Cleared even when the dialog is no longer showing, so the next showWaiting builds a
            // new one.
            waitingDialog = null;
        });
    }

    /**
     * Not posted to the UI thread, so it returns false while a showWaiting call is still queued.
     */
    public static boolean isShowing() {
        return waitingDialog != null && waitingDialog.isShowing();
    }
}
