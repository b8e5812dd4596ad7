/*
 * Builds and shows the app's dialogs from static helpers, so callers on the UI thread need no
 * dialog setup of their own. AlertTypeDialog and the int-message confirmMessage overloads keep
 * their latest dialog in static fields, which lets a later call skip a duplicate or drop the
 * reference when the user cancels; showOneButtonDialog does the same through the dialog field. The
 * remaining show methods create a DialogCanDetectTouchOutside with the Dialog style, size and
 * place its window, show it and hand it back for the caller to dismiss.
 */
package com.ixrevia.hibackup.utils;

import android.app.Activity;
import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.view.WindowManager;
import android.widget.TextView;

import com.ixrevia.hibackup.R;
import com.ixrevia.hibackup.application.HSApplication;
import com.ixrevia.hibackup.view.CustomDialog;
import com.ixrevia.hibackup.view.DialogCanDetectTouchOutside;

public class DialogUtil {
    /**
     * Last dialog shown by AlertTypeDialog; together with builder it tells which activity owns it.
     */
    public static CustomDialog typeDialog;
    public static CustomDialog confirmDialog;
    public static CustomDialog.Builder builder;
    /**
     * When true, AlertTypeDialog shows nothing.
     */
    public static boolean debugShow = false;
    /**
     * Cleared each time AlertTypeDialog builds a dialog; no method in this class sets it.
     */
    public static boolean needShowTypeDialog = false;


    /**
     * Shows a typed dialog unless debugShow is set or one from the same activity is still showing;
     * in that case the existing dialog stays, even if its text differs. A dialog still showing for
     * another activity is dismissed first. Button labels are resource IDs resolved through the
     * application context. A negativeButtonText of 0 or less means no negative button, while
     * positiveButtonText must always be a valid ID.
     */
    public static void AlertTypeDialog(Activity context, CustomDialog.DialogType type, CharSequence title, CharSequence message, int positiveButtonText, int negativeButtonText,
                                       DialogInterface.OnClickListener positiveButListener, DialogInterface.OnClickListener negativeButListener) {
        if (debugShow) return;
        // a dialog for the same activity is already showing
        if (typeDialog != null && typeDialog.isShowing()) {
            if (builder != null && builder.getContext() == context) {
                return;
            }
        }
        if (typeDialog != null && typeDialog.isShowing())
            typeDialog.dismiss();
        needShowTypeDialog = false;
        builder = new CustomDialog.Builder(context)
                .setDialogType(type)
                .setTitle(title)
                .setMessage(message)
                .setPositiveButton(HSApplication.mContext.getString(positiveButtonText), positiveButListener);
        if (negativeButtonText > 0) {
            builder.setNegativeButton(HSApplication.mContext.getString(negativeButtonText), negativeButListener);
        }
        typeDialog = builder.create();
        typeDialog.show();
    }

    /**
     * The dialog is held only locally, so confirmDialog is untouched. A showTitle of 0 gives an
     * empty title, and cancel simply dismisses.
     */
    public static void confirmMessage(final Context context, int showTitle, String message, DialogInterface.OnClickListener onClickListener) {
        CustomDialog alertDialog = new CustomDialog.Builder(context)
                .setTitle(showTitle > 0 ? context.getString(showTitle) : "")
                .setMessage(message)
                .setPositiveButton(context.getString(R.string.confirm), onClickListener)
                .setNegativeButton(context.getString(R.string.cancel),
                        new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface dialog, int which) {
                                dialog.dismiss();
                            }
                        }).create();
        alertDialog.show();

    }


    /**
     * Stores the dialog in confirmDialog, replacing any earlier one without dismissing it. Only
     * the cancel button clears the field, so after a positive click it still points to this dialog
     * unless onClickListener clears it.
     */
    public static void confirmMessage(final Context context, int showTitle, int message, DialogInterface.OnClickListener onClickListener) {
        confirmDialog = new CustomDialog.Builder(context)
                .setTitle(showTitle > 0 ? context.getString(showTitle) : "")
                .setMessage(message)
                .setPositiveButton(context.getString(R.string.confirm), onClickListener)
                .setNegativeButton(context.getString(R.string.cancel),
                        (dialog, which) -> {
                            dialog.dismiss();
                            confirmDialog = null;
                        }).create();
        confirmDialog.show();
    }


    /**
     * Same as the overload above, but the positive label is passed as literal text.
     */
    public static void confirmMessage(final Context context, int showTitle, int message, String btText, DialogInterface.OnClickListener onClickListener) {
        confirmDialog = new CustomDialog.Builder(context)
                .setTitle(showTitle > 0 ? context.getString(showTitle) : "")
                .setMessage(message)
                .setPositiveButton(btText, onClickListener)
                .setNegativeButton(context.getString(R.string.cancel),
                        (dialog, which) -> {
                            dialog.dismiss();
                            confirmDialog = null;
                        }).create();
        confirmDialog.show();
    }

    /**
     * Same again, with the positive label given as a string resource ID.
     */
    public static void confirmMessage(final Context context, int showTitle, int message, int sureText, DialogInterface.OnClickListener onClickListener) {
        confirmDialog = new CustomDialog.Builder(context)
                .setTitle(showTitle > 0 ? context.getString(showTitle) : "")
                .setMessage(message)
                .setPositiveButton(context.getString(sureText), onClickListener)
                .setNegativeButton(context.getString(R.string.cancel),
                        (dialog, which) -> {
                            dialog.dismiss();
                            confirmDialog = null;
                        }).create();
        confirmDialog.show();
    }


    /**
     * Latest dialog from showOneButtonDialog; each call overwrites it without dismissing the
     * earlier one.
     */
    public static DialogCanDetectTouchOutside dialog;
    /**
     * The button only runs buttonListener and does not close the dialog, so the listener must
     * dismiss it, for example through the dialog field. A null msg hides the description view. The
     * back key cancels the dialog but touching outside does not.
     */
    public static void showOneButtonDialog(Context context, String title,String msg, String buttonText, View.OnClickListener buttonListener) {
        View view = LayoutInflater.from(context).inflate(R.layout.dialog_one_button, null);
        TextView confirm = view.findViewById(R.id.confirm);
        TextView title_dialog = view.findViewById(R.id.title);
        title_dialog.setText(title);
        TextView des = view.findViewById(R.id.description);
        if (msg!=null){
            des.setText(msg);
        }else {
            des.setVisibility(View.GONE);
        }
        confirm.setText(buttonText);
        confirm.setOnClickListener(buttonListener);
        dialog = new DialogCanDetectTouchOutside(context, R.style.Dialog);
        dialog.setContentView(view);

        Window dialogWindow = dialog.getWindow();
        // getAttributes returns the window's own parameters, so these edits apply to this dialog's
        // window.
        WindowManager.LayoutParams lp = dialogWindow.getAttributes();
        lp.width = ViewGroup.LayoutParams.WRAP_CONTENT;
        lp.height = ViewGroup.LayoutParams.WRAP_CONTENT;
        lp.gravity = Gravity.CENTER;
        dialog.onWindowAttributesChanged(lp);
        dialog.setCanceledOnTouchOutside(false);
        dialog.setCancelable(true);
        dialog.show();
    }


    /**
     * Returns the shown dialog so the caller can dismiss it; back cancels it, outside touches do
     * not.
     */
    public static Dialog showDialog(Context context, View contentView) {
        Dialog dialog = new DialogCanDetectTouchOutside(context, R.style.Dialog);
        dialog.setContentView(contentView);

        Window dialogWindow = dialog.getWindow();
        WindowManager.LayoutParams lp = dialogWindow.getAttributes();
        lp.width = ViewGroup.LayoutParams.WRAP_CONTENT;
        lp.height = ViewGroup.LayoutParams.WRAP_CONTENT;
        lp.gravity = Gravity.CENTER;
        dialog.onWindowAttributesChanged(lp);
        dialog.setCanceledOnTouchOutside(false);
        dialog.setCancelable(true);
        dialog.show();
        return dialog;
    }

    /**
     * Like showDialog, but back is ignored too, so only code holding the returned dialog can close
     * it.
     */
    public static Dialog showDialogNotBack(Context context, View contentView) {
        Dialog dialog = new DialogCanDetectTouchOutside(context, R.style.Dialog);
        dialog.setContentView(contentView);

        Window dialogWindow = dialog.getWindow();
        WindowManager.LayoutParams lp = dialogWindow.getAttributes();
        lp.width = ViewGroup.LayoutParams.WRAP_CONTENT;
        lp.height = ViewGroup.LayoutParams.WRAP_CONTENT;
        lp.gravity = Gravity.CENTER;
        dialog.onWindowAttributesChanged(lp);
        dialog.setCanceledOnTouchOutside(false);
        dialog.setCancelable(false);
        dialog.show();
        return dialog;
    }

    /**
     * Shows a full-width, content-high panel on the bottom-pop background; a y offset of the whole
     * display height pushes it to the bottom edge. Neither back nor an outside touch closes it,
     * and an Activity is needed for its window manager.
     */
    public static Dialog showBottomDialog(Activity context, View contentView) {
        Dialog dialog = new DialogCanDetectTouchOutside(context, R.style.Dialog);
        /* 设置布局参数 */
        ViewGroup.LayoutParams wl = new ViewGroup.LayoutParams(
                ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT);
        dialog.setContentView(contentView, wl);
        Window window = dialog.getWindow();
        window.setBackgroundDrawableResource(R.drawable.bg_bottom_pop_window);
        WindowManager.LayoutParams lp = window.getAttributes();
        lp.x = 0; // 新位置X坐标
        lp.y = context.getWindowManager().getDefaultDisplay().getHeight(); // 新位置Y坐标
        lp.width = ViewGroup.LayoutParams.MATCH_PARENT;
        lp.height = ViewGroup.LayoutParams.WRAP_CONTENT;
        dialog.onWindowAttributesChanged(lp);
        dialog.setCanceledOnTouchOutside(false);
        dialog.setCancelable(false);
        dialog.show();
        return dialog;
    }

}
