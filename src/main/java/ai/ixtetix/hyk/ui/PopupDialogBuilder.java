/*
 * Static helpers that inflate shared layouts into icon-and-text dialogs, custom centered toasts
 * and bottom-anchored sheets. getDialog builds a dialog but does not show it, so callers such as
 * the login and account screens call show and dismiss themselves; the showToast helpers display at
 * once. The bottom sheets send every item to one caller-supplied listener, which tells the items
 * apart by view id.
 */
package ai.ixtetix.hyk.ui;

import ai.ixtetix.hyk.R;

import android.app.Dialog;
import android.content.Context;
import android.graphics.Point;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.Window;
import android.view.WindowManager;
import android.view.animation.Animation;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.Toast;

public class PopupDialogBuilder {

    /**
     * Builds an unshown dialog from dialog_common. A zero icon or text resource keeps the layout's
     * own default, and a non-null animation starts on the icon immediately.
     */
    public static Dialog getDialog(Context context, int resId, Animation animation, int strId) {
        View v = LayoutInflater.from(context).inflate(R.layout.dialog_common, null);
        LinearLayout layout = v.findViewById(R.id.dialog_view);

        ImageView imageView = v.findViewById(R.id.imageView);
        if(resId != 0)
            imageView.setImageResource(resId);

        TextView tvPrompt = v.findViewById(R.id.tv_prompt);
        if(strId != 0)
            tvPrompt.setText(strId);

        if(animation != null)
            imageView.startAnimation(animation);

        // The dialog_view container found in the inflated tree becomes the dialog content, in the
        // popup_dialog style.
        Dialog loadingDialog = new Dialog(context, R.style.popup_dialog);
        loadingDialog.setContentView(layout);

        return loadingDialog;
    }

    /**
     * Same as the resource-id variant but takes literal text; null keeps the layout's default
     * prompt.
     */
    public static Dialog getDialog(Context context, int resId, Animation animation, String str) {
        View v = LayoutInflater.from(context).inflate(R.layout.dialog_common, null);
        LinearLayout layout = v.findViewById(R.id.dialog_view);

        ImageView imageView = v.findViewById(R.id.imageView);
        if(resId != 0)
            imageView.setImageResource(resId);

        TextView tvPrompt = v.findViewById(R.id.tv_prompt);
        if(str != null)
            tvPrompt.setText(str);

        if(animation != null)
            imageView.startAnimation(animation);

        Dialog loadingDialog = new Dialog(context, R.style.popup_dialog);
        loadingDialog.setContentView(layout);

        return loadingDialog;
    }

    /**
     * Shows a short, centered toast whose view is dialog_common with the given icon and text; a
     * zero icon or a null message keeps the defaults. Nothing is shown when the window service
     * lookup returns null.
     */
    public static void showToastExt(Context context,  int iconID, String message) {
        //Inflate layout file
        View myLayout = LayoutInflater.from(context).inflate(
                                        R.layout.dialog_common, null);

        ImageView iv = myLayout.findViewById(R.id.imageView);
        if(iconID != 0) {
            iv.setImageResource(iconID);
        }

        TextView tvPrompt = myLayout.findViewById(R.id.tv_prompt);
        if(message != null) {
            tvPrompt.setText(message);
        }

        // A Toast built with its constructor plus setView is what allows a custom layout instead
        // of plain text.
        Toast toast = new Toast(context);
        WindowManager windowManager = (WindowManager) context.getSystemService(Context.WINDOW_SERVICE);
        if(windowManager != null) {
            Point outSize = new Point();
            windowManager.getDefaultDisplay().getSize(outSize);
            toast.setGravity(Gravity.CENTER, 0 , 0);
            toast.setDuration(Toast.LENGTH_SHORT);
            toast.setView(myLayout);
            toast.show();
        }
    }

    /**
     * Resource-id twin of the string variant; a zero resID keeps the layout's default prompt.
     */
    public static void showToastExt(Context context,  int iconID, int resID) {
        //Inflate layout file
        View myLayout = LayoutInflater.from(context).inflate(
                                    R.layout.dialog_common, null);

        ImageView iv = myLayout.findViewById(R.id.imageView);
        if(iconID != 0) {
            iv.setImageResource(iconID);
        }

        TextView tvPrompt = myLayout.findViewById(R.id.tv_prompt);
        if(resID != 0) {
            tvPrompt.setText(resID);
        }

        Toast toast = new Toast(context);
        WindowManager windowManager = (WindowManager) context.getSystemService(Context.WINDOW_SERVICE);
        if(windowManager != null) {
            Point outSize = new Point();
            windowManager.getDefaultDisplay().getSize(outSize);
            toast.setGravity(Gravity.CENTER, 0 , 0);
            toast.setDuration(Toast.LENGTH_SHORT);
            toast.setView(myLayout);
            toast.show();
        }
    }

    /**
     * Text-only toast from dialog_toast, centered and short. Unlike showToastExt it has no icon,
     * and the message is set unconditionally.
     */
    public static void showToast(Context context, String message) {
        //Inflate layout file
        View myLayout = LayoutInflater.from(context).inflate(
                R.layout.dialog_toast, null);

        TextView tvPrompt = myLayout.findViewById(R.id.tv_prompt);
        tvPrompt.setText(message);

        Toast toast = new Toast(context);
        WindowManager windowManager = (WindowManager) context.getSystemService(Context.WINDOW_SERVICE);
        if(windowManager != null) {
            Point outSize = new Point();
            windowManager.getDefaultDisplay().getSize(outSize);
            toast.setGravity(Gravity.CENTER, 0 , 0);
            toast.setDuration(Toast.LENGTH_SHORT);
            toast.setView(myLayout);
            toast.show();
        }
    }

    /**
     * Same as the string variant, but it returns the Toast so a caller can keep it, for example to
     * cancel it early. The Toast is returned even when it was not shown because the window service
     * was missing.
     */
    public static Toast showToast(Context context, int messageID) {
        //Inflate layout file
        View myLayout = LayoutInflater.from(context).inflate(
                R.layout.dialog_toast, null);

        TextView tvPrompt = myLayout.findViewById(R.id.tv_prompt);
        tvPrompt.setText(messageID);

        Toast toast = new Toast(context);
        WindowManager windowManager = (WindowManager) context.getSystemService(Context.WINDOW_SERVICE);
        if(windowManager != null) {
            Point outSize = new Point();
            windowManager.getDefaultDisplay().getSize(outSize);
            toast.setGravity(Gravity.CENTER, 0 , 0);
            toast.setDuration(Toast.LENGTH_SHORT);
            toast.setView(myLayout);
            toast.show();
        }

        return toast;
    }

    /**
     * Dialogs shown at the bottom of the screen
     */
    public static Dialog popupUpgradeDialog(Context context, View.OnClickListener clickListener) {
        Dialog alertDialog = new Dialog(context, R.style.popup_bottom);

        View myLayout = LayoutInflater.from(context).inflate(
                R.layout.dialog_bottom_upgrade, null);
        // Both buttons share one listener, which tells them apart by view id, as
        // LoginActivity.onClick does with tv_upgrade_yes and tv_upgrade_no.
        TextView tvYes = myLayout.findViewById(R.id.tv_upgrade_yes);
        TextView tvNo = myLayout.findViewById(R.id.tv_upgrade_no);
        tvYes.setOnClickListener(clickListener);
        tvNo.setOnClickListener(clickListener);
        alertDialog.setContentView(myLayout);
        // If the window is null, the dialog keeps the position and width given by the popup_bottom
        // style.
        Window dialogWindow = alertDialog.getWindow();
        if (dialogWindow != null) {
            dialogWindow.setGravity(Gravity.BOTTOM); // Set position of the dialog
            WindowManager.LayoutParams lp = dialogWindow.getAttributes(); // Get the property of the dialog
            lp.width = WindowManager.LayoutParams.MATCH_PARENT; // The width of the dialog as wide as screen
            dialogWindow.setAttributes(lp);
        }

        return alertDialog;
    }

    /**
     * Three-item bottom sheet for take photo, choose album and cancel; all three share
     * clickListener, and nothing here dismisses the dialog, so the caller must.
     */
    public static Dialog popupSelectPhotoDialog(Context context, View.OnClickListener clickListener) {
        Dialog alertDialog = new Dialog(context, R.style.popup_bottom);

        View myLayout = LayoutInflater.from(context).inflate(
                R.layout.dialog_bottom_select_photo, null);
        TextView tvTakePhoto = myLayout.findViewById(R.id.tv_take_photo);
        TextView tvChooseAlbum = myLayout.findViewById(R.id.tv_choose_album);
        TextView tvCancel = myLayout.findViewById(R.id.tv_cancel);
        tvTakePhoto.setOnClickListener(clickListener);
        tvChooseAlbum.setOnClickListener(clickListener);
        tvCancel.setOnClickListener(clickListener);
        alertDialog.setContentView(myLayout);
        Window dialogWindow = alertDialog.getWindow();
        if (dialogWindow != null) {
            dialogWindow.setGravity(Gravity.BOTTOM); // Set position of the dialog
            WindowManager.LayoutParams lp = dialogWindow.getAttributes(); // Get the property of the dialog
            lp.width = WindowManager.LayoutParams.MATCH_PARENT; // The width of the dialog as wide as screen
            dialogWindow.setAttributes(lp);
        }

        return alertDialog;
    }
}
