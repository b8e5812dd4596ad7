/*
 * Builds app-styled dialogs through a fluent Builder. Callers chain setters to record texts,
 * colors, listeners and a DialogType, then call create(), which picks one of four private loaders
 * by that type. Each loader inflates its own layout and fills or hides its views from the recorded
 * fields. It wires clicks to forward to the DialogInterface or View listeners along with the new
 * dialog, and sets how the dialog can be cancelled. CustomDialog itself only passes its
 * constructor arguments on to Dialog.
 */
package com.ixrevia.hibackup.view;

import android.annotation.SuppressLint;
import android.app.Dialog;
import android.app.Service;
import android.content.Context;
import android.content.DialogInterface;
import android.text.method.LinkMovementMethod;
import android.view.Gravity;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

import com.ixrevia.hibackup.R;
import com.ixrevia.hibackup.application.HSApplication;

public class CustomDialog extends Dialog {

    /**
     * Selects which loader create() uses. NORMAL, and any value not matched there, gets the
     * default layout.
     */
    public enum DialogType {
        NORMAL,
        TPYE_MUTI_CHOICE,
        BIND_TYPE,
        TYPE_CENTER
    }

    public CustomDialog(Context context) {
        super(context);
    }

    /**
     * Every loader uses this constructor with R.style.Dialog as the theme.
     */
    public CustomDialog(Context context, int theme) {
        super(context, theme);
    }

    protected CustomDialog(@NonNull Context context, boolean cancelable, @Nullable DialogInterface.OnCancelListener cancelListener) {
        super(context, cancelable, cancelListener);
    }

    /**
     * Holds each setting in a field until create(), and each setter returns the builder for
     * chaining. The fields stay set after create(), so the same builder can build further dialogs.
     * A contentView, though, can sit in only one parent at a time.
     */
    public static class Builder {
        private Context context;
        private CharSequence message;
        private CharSequence title;
        private String positiveButtonText;
        private String negativeButtonText;
        private String tip;
        private View contentView;
        private DialogInterface.OnClickListener positiveButtonClickListener;
        private DialogInterface.OnClickListener negativeButtonClickListener;
        private DialogInterface.OnCancelListener cancelListener;
        private DialogInterface.OnClickListener tipClickListener;
        /**
         * Applied through setCancelable by the default, center and multi-choice loaders. The bind
         * loader ignores it.
         */
        private boolean canCancelAble = true;
        /**
         * -1 means keep the layout's own text color. Since -1 is also opaque white as an ARGB int,
         * that color can't be applied through these fields.
         */
        private int posTextColor = -1;
        private int negTextColor = -1;
        private DialogType dialogType = DialogType.NORMAL;

        //muti_choice
        private View.OnClickListener choiceClickListener;
        /**
         * Only the multi-choice loader reads this. It indexes entries 0 to 2, so the array needs
         * at least three entries whenever a choice listener is set.
         */
        private String[] mutiChoiceText;
        private String mutiTitleText;
        private int clickTime = 0;

        /**
         * The loaders assign these when a title or tip is shown, so they point to views of the
         * most recently created dialog.
         */
        private TextView mTitle;
        private TextView mTip;

        public String getMutiTitleText() {
            return mutiTitleText;
        }

        public void setMutiTitleText(String mutiTitleText) {
            this.mutiTitleText = mutiTitleText;
        }

        public String[] getMutiChoiceText() {
            return mutiChoiceText;
        }

        public void setMutiChoiceText(String[] mutiChoiceText) {
            this.mutiChoiceText = mutiChoiceText;
        }

        public Context getContext() {
            return context;
        }

        public Builder(Context context) {
            this.context = context;
        }

        public Builder setDialogType(DialogType type) {
            dialogType = type;
            return this;
        }

        public Builder setMessage(CharSequence message) {
            this.message = message;
            return this;
        }

        /**
         * Resolves the resource at once with getText, which keeps any styled text. The button and
         * tip overloads use getString instead, which returns plain text.
         */
        public Builder setMessage(int message) {
            this.message = context.getText(message);
            return this;
        }

        public Builder setTitle(int title) {
            this.title = context.getText(title);
            return this;
        }

        /**
         * Takes a boxed Boolean that is unboxed on assignment, so passing null throws
         * NullPointerException.
         */
        public Builder setCancleAble(Boolean cancleAble) {
            canCancelAble = cancleAble;
            return this;
        }

        public Builder setTitle(CharSequence title) {
            this.title = title;
            return this;
        }

        /**
         * Used only when no non-empty message is set, because the default and center loaders check
         * the message first. The multi-choice and bind loaders never read it.
         */
        public Builder setContentView(View view) {
            this.contentView = view;
            return this;
        }

        /**
         * A text id of 0 skips the lookup and leaves any earlier text in place. If no text was
         * ever set, the loaders hide the button even when a listener is given.
         */
        public Builder setPositiveButton(int text, DialogInterface.OnClickListener listener) {
            if (text != 0) {
                this.positiveButtonText = context.getString(text);
            }
            this.positiveButtonClickListener = listener;
            return this;
        }

        public Builder setPositiveButton(String text, DialogInterface.OnClickListener listener) {
            this.positiveButtonText = text;
            this.positiveButtonClickListener = listener;
            return this;
        }

        public Builder setPosTextColor(int color) {
            posTextColor = color;
            return this;
        }

        public Builder setNegTextColor(int color) {
            negTextColor = color;
            return this;
        }

        /**
         * Looks up the id with no zero check, so text must be a valid string resource or getString
         * throws.
         */
        public Builder setNegativeButton(int text,
                                         DialogInterface.OnClickListener listener) {
            this.negativeButtonText = context.getString(text);
            this.negativeButtonClickListener = listener;
            return this;
        }

        public Builder setNegativeButton(String text,
                                         DialogInterface.OnClickListener listener) {
            this.negativeButtonText = text;
            this.negativeButtonClickListener = listener;
            return this;
        }

        public Builder setCancelListener(DialogInterface.OnCancelListener listener) {
            this.cancelListener = listener;
            return this;
        }

        /**
         * The tip's click passes BUTTON_NEGATIVE as the which argument, the same value the
         * negative button sends. A shared listener therefore can't tell the two apart by it.
         */
        public Builder setTip(int text, DialogInterface.OnClickListener listener) {
            this.tip = context.getString(text);
            this.tipClickListener = listener;
            return this;
        }

        public Builder setTip(String text, DialogInterface.OnClickListener listener) {
            this.tip = text;
            this.tipClickListener = listener;
            return this;
        }

        /**
         * The listener receives the clicked view, not the dialog. It must tell the three choices
         * and the close icon apart by view, and dismiss the dialog through a reference the caller
         * keeps.
         */
        public Builder setChoiceOnclickListener(String[] mutiChoiceText, View.OnClickListener listener) {
            this.mutiChoiceText = mutiChoiceText;
            this.choiceClickListener = listener;
            return this;
        }

        /**
         * Each call builds a new CustomDialog from the current fields. dialogType is read only
         * here, so it must be set before this call.
         */
        public CustomDialog create() {
            if (dialogType == DialogType.TPYE_MUTI_CHOICE) {
                return loadMutiChoiceLayout();
            } else if (dialogType == DialogType.BIND_TYPE) {
                return loadBindDialog();
            } else if (dialogType == DialogType.TYPE_CENTER) {
                return loadCenterLayout();
            }
            return loadDefautLayout();
        }

        /**
         * Fills the standard layout. Each button shows only when its text is set, and the divider
         * only when both are. The tip shows when it is non-null, and the body shows the message
         * or, failing that, contentView. Button clicks forward this dialog to the listeners but
         * never dismiss it, so a listener must call dismiss itself.
         */
        @SuppressLint("ClickableViewAccessibility")
        private CustomDialog loadDefautLayout() {
            LayoutInflater inflater = (LayoutInflater) context.getApplicationContext()
                    .getSystemService(Service.LAYOUT_INFLATER_SERVICE);
            // instantiate the dialog with the custom Theme
            final CustomDialog dialog = new CustomDialog(context,
                    R.style.Dialog);
            // Inflating with a null parent drops the root's layout params. The MATCH_PARENT by
            // WRAP_CONTENT params passed just below supply them instead.
            View layout = inflater.inflate(R.layout.dialog_custom_layout, null);
            dialog.addContentView(layout, new ViewGroup.LayoutParams(
                    ViewGroup.LayoutParams.MATCH_PARENT,
                    ViewGroup.LayoutParams.WRAP_CONTENT));
            TextView mPos = layout.findViewById(R.id.positiveButton);
            if (posTextColor != -1) {
                mPos.setTextColor(posTextColor);
            }
            // set the confirm button
            if (positiveButtonText != null) {
                mPos.setText(positiveButtonText);
                if (positiveButtonClickListener != null) {
                    mPos.setOnClickListener(new View.OnClickListener() {
                        public void onClick(View v) {
                            positiveButtonClickListener.onClick(dialog,
                                    DialogInterface.BUTTON_POSITIVE);
                        }
                    });

                }
            } else {
                // if no confirm button just set the visibility to GONE
                mPos.setVisibility(View.GONE);
            }
            // set the cancel button
            TextView mNeg = layout.findViewById(R.id.negativeButton);
            if (negTextColor != -1) {
                mNeg.setTextColor(negTextColor);
            }
            if (negativeButtonText != null) {
                mNeg.setText(negativeButtonText);
                if (negativeButtonClickListener != null) {
                    mNeg.setOnClickListener(new View.OnClickListener() {
                        public void onClick(View v) {
                            negativeButtonClickListener.onClick(dialog,
                                    DialogInterface.BUTTON_NEGATIVE);
                        }
                    });
                }
            } else {
                // if no cancel button just set the visibility to GONE
                mNeg.setVisibility(View.GONE);
            }
            // The divider between the buttons is switched on only when both exist. Otherwise it
            // keeps whatever visibility the layout gives it.
            if (negativeButtonText != null && positiveButtonText != null) {
                layout.findViewById(R.id.verticl_line).setVisibility(View.VISIBLE);
            }
            // set the title content
            if (title != null && title.length() > 0) {
                // A null or empty title leaves the title view as the layout defines it.
                mTitle = layout.findViewById(R.id.title);
                mTitle.setVisibility(View.VISIBLE);
                mTitle.setText(title);
            }

            if (tip != null) {
                mTip = layout.findViewById(R.id.tv_tip);
                mTip.setText(tip);
                if (tipClickListener != null) {
                    mTip.setOnClickListener(new View.OnClickListener() {
                        public void onClick(View v) {
                            tipClickListener.onClick(dialog,
                                    DialogInterface.BUTTON_NEGATIVE);
                        }
                    });
                }
                mTip.setVisibility(View.VISIBLE);
            } else {
                // Only a null tip hides the tip view. An empty string still shows it, because the
                // check is for null alone.
                layout.findViewById(R.id.tv_tip).setVisibility(View.GONE);
            }

            if (message != null && message.length() > 0) {
                TextView mMsg = layout.findViewById(R.id.message);
                mMsg.setVisibility(View.VISIBLE);
                mMsg.setText(message);
            } else {
                // A non-empty message takes priority over contentView. Here the content container
                // is emptied and contentView added to fill it, and addView throws if contentView
                // already has a parent.
                if (null != contentView) {
                    // if no message set
                    // add the contentView to the dialog body
                    ((LinearLayout) layout.findViewById(R.id.content)).removeAllViews();
                    ((LinearLayout) layout.findViewById(R.id.content))
                            .addView(contentView, new ViewGroup.LayoutParams(
                                    ViewGroup.LayoutParams.MATCH_PARENT,
                                    ViewGroup.LayoutParams.MATCH_PARENT));
                }
            }

            dialog.setContentView(layout);
            if (null != cancelListener) {
                dialog.setOnCancelListener(cancelListener);
            }
            // The back key cancels only when canCancelAble is true. Taps outside the dialog never
            // cancel it.
            dialog.setCancelable(canCancelAble);
            dialog.setCanceledOnTouchOutside(false);
            return dialog;
        }

        /**
         * Follows the same steps as the default layout, except that the title, tip and message
         * text are centered. A contentView keeps its own gravity.
         */
        @SuppressLint("ClickableViewAccessibility")
        private CustomDialog loadCenterLayout() {
            LayoutInflater inflater = (LayoutInflater) context.getApplicationContext()
                    .getSystemService(Service.LAYOUT_INFLATER_SERVICE);
            // instantiate the dialog with the custom Theme
            final CustomDialog dialog = new CustomDialog(context,
                    R.style.Dialog);
            View layout = inflater.inflate(R.layout.dialog_custom_layout, null);
            dialog.addContentView(layout, new ViewGroup.LayoutParams(
                    ViewGroup.LayoutParams.MATCH_PARENT,
                    ViewGroup.LayoutParams.WRAP_CONTENT));
            TextView mPos = layout.findViewById(R.id.positiveButton);
            if (posTextColor != -1) {
                mPos.setTextColor(posTextColor);
            }
            // set the confirm button
            if (positiveButtonText != null) {
                mPos.setText(positiveButtonText);
                if (positiveButtonClickListener != null) {
                    mPos.setOnClickListener(new View.OnClickListener() {
                        public void onClick(View v) {
                            positiveButtonClickListener.onClick(dialog,
                                    DialogInterface.BUTTON_POSITIVE);
                        }
                    });

                }
            } else {
                // if no confirm button just set the visibility to GONE
                mPos.setVisibility(View.GONE);
            }
            // set the cancel button
            TextView mNeg = layout.findViewById(R.id.negativeButton);
            if (negTextColor != -1) {
                mNeg.setTextColor(negTextColor);
            }
            if (negativeButtonText != null) {
                mNeg.setText(negativeButtonText);
                if (negativeButtonClickListener != null) {
                    mNeg.setOnClickListener(new View.OnClickListener() {
                        public void onClick(View v) {
                            negativeButtonClickListener.onClick(dialog,
                                    DialogInterface.BUTTON_NEGATIVE);
                        }
                    });
                }
            } else {
                // if no cancel button just set the visibility to GONE
                mNeg.setVisibility(View.GONE);
            }
            if (negativeButtonText != null && positiveButtonText != null) {
                layout.findViewById(R.id.verticl_line).setVisibility(View.VISIBLE);
            }
            // set the title content
            if (title != null && title.length() > 0) {
                mTitle = layout.findViewById(R.id.title);
                mTitle.setVisibility(View.VISIBLE);
                mTitle.setGravity(Gravity.CENTER);
                mTitle.setText(title);
            }

            if (tip != null) {
                mTip = layout.findViewById(R.id.tv_tip);
                mTip.setGravity(Gravity.CENTER);
                mTip.setText(tip);
                if (tipClickListener != null) {
                    mTip.setOnClickListener(new View.OnClickListener() {
                        public void onClick(View v) {
                            tipClickListener.onClick(dialog,
                                    DialogInterface.BUTTON_NEGATIVE);
                        }
                    });
                }
                mTip.setVisibility(View.VISIBLE);
            } else {
                layout.findViewById(R.id.tv_tip).setVisibility(View.GONE);
            }

            if (message != null && message.length() > 0) {
                TextView mMsg = layout.findViewById(R.id.message);
                mMsg.setVisibility(View.VISIBLE);
                mMsg.setGravity(Gravity.CENTER);
                mMsg.setText(message);
            } else {
                if (null != contentView) {
                    // if no message set
                    // add the contentView to the dialog body
                    ((LinearLayout) layout.findViewById(R.id.content)).removeAllViews();
                    ((LinearLayout) layout.findViewById(R.id.content))
                            .addView(contentView, new ViewGroup.LayoutParams(
                                    ViewGroup.LayoutParams.MATCH_PARENT,
                                    ViewGroup.LayoutParams.MATCH_PARENT));
                }
            }

            dialog.setContentView(layout);
            if (null != cancelListener) {
                dialog.setOnCancelListener(cancelListener);
            }
            dialog.setCancelable(canCancelAble);
            dialog.setCanceledOnTouchOutside(false);
            return dialog;
        }

        /**
         * Reads only the title, the choice texts, the choice listener and the cancel settings.
         * Buttons, colors, message, tip and contentView are not used here.
         */
        @SuppressLint("ClickableViewAccessibility")
        private CustomDialog loadMutiChoiceLayout() {
            LayoutInflater inflater = (LayoutInflater) context.getApplicationContext()
                    .getSystemService(Service.LAYOUT_INFLATER_SERVICE);
            // instantiate the dialog with the custom Theme
            final CustomDialog dialog = new CustomDialog(context,
                    R.style.Dialog);
            // A separate layout holding the three choice rows, a close icon and a title, which are
            // the views this loader looks up.
            View layout = inflater.inflate(R.layout.dialog_custom_muti_layout, null);
            dialog.addContentView(layout, new ViewGroup.LayoutParams(
                    ViewGroup.LayoutParams.MATCH_PARENT,
                    ViewGroup.LayoutParams.WRAP_CONTENT));

            TextView mMsg1 = layout.findViewById(R.id.message1);
            TextView mMsg2 = layout.findViewById(R.id.message2);
            TextView mMsg3 = layout.findViewById(R.id.message3);
            ImageView imgClose = layout.findViewById(R.id.imgClose);
            // With no choice listener, the rows keep the layout's own text and this method sets no
            // click listener on them or on the close icon.
            if (choiceClickListener != null) {
                mMsg1.setText(mutiChoiceText[0]);
                mMsg2.setText(mutiChoiceText[1]);
                mMsg3.setText(mutiChoiceText[2]);
                mMsg1.setOnClickListener(choiceClickListener);
                mMsg2.setOnClickListener(choiceClickListener);
                mMsg3.setOnClickListener(choiceClickListener);
                imgClose.setOnClickListener(choiceClickListener);
            }

            if (title != null && title.length() > 0) {
                mTitle = layout.findViewById(R.id.title);
                mTitle.setVisibility(View.VISIBLE);
                mTitle.setText(title);
            }
            if (null != cancelListener) {
                dialog.setOnCancelListener(cancelListener);
            }
            dialog.setCancelable(canCancelAble);
            dialog.setCanceledOnTouchOutside(false);
            return dialog;
        }

        /**
         * Uses the button layout with buttons, title and message only; it sets neither the divider
         * nor a tip or contentView. canCancelAble is ignored, because setCancelable is forced to
         * false below.
         */
        @SuppressLint("ClickableViewAccessibility")
        private CustomDialog loadBindDialog() {
            LayoutInflater inflater = (LayoutInflater) context.getApplicationContext()
                    .getSystemService(Service.LAYOUT_INFLATER_SERVICE);
            // instantiate the dialog with the custom Theme
            final CustomDialog dialog = new CustomDialog(context,
                    R.style.Dialog);
            View layout = inflater.inflate(R.layout.dialog_custom_btn_layout, null);
            dialog.addContentView(layout, new ViewGroup.LayoutParams(
                    ViewGroup.LayoutParams.MATCH_PARENT,
                    ViewGroup.LayoutParams.WRAP_CONTENT));
            TextView mPos = layout.findViewById(R.id.positiveButton);
            if (posTextColor != -1) {
                mPos.setTextColor(posTextColor);
            }
            // set the confirm button
            if (positiveButtonText != null) {
                mPos.setText(positiveButtonText);
                if (positiveButtonClickListener != null) {
                    mPos.setOnClickListener(new View.OnClickListener() {
                        public void onClick(View v) {
                            positiveButtonClickListener.onClick(dialog,
                                    DialogInterface.BUTTON_POSITIVE);
                        }
                    });

                }
            } else {
                // if no confirm button just set the visibility to GONE
                mPos.setVisibility(View.GONE);
            }
            // set the cancel button
            TextView mNeg = layout.findViewById(R.id.negativeButton);
            if (negTextColor != -1) {
                mNeg.setTextColor(negTextColor);
            }
            if (negativeButtonText != null) {
                mNeg.setText(negativeButtonText);
                if (negativeButtonClickListener != null) {
                    mNeg.setOnClickListener(new View.OnClickListener() {
                        public void onClick(View v) {
                            negativeButtonClickListener.onClick(dialog,
                                    DialogInterface.BUTTON_NEGATIVE);
                        }
                    });
                }
            } else {
                // if no cancel button just set the visibility to GONE
                mNeg.setVisibility(View.GONE);
            }
            // set the title content
            if (title != null && title.length() > 0) {
                mTitle = layout.findViewById(R.id.title);
                mTitle.setVisibility(View.VISIBLE);
                mTitle.setText(title);
            }

            if (message != null && message.length() > 0) {
                TextView mMsg = layout.findViewById(R.id.message);
                mMsg.setVisibility(View.VISIBLE);
                mMsg.setText(message);
                // Makes link spans in a Spanned message clickable, such as one passed through
                // setMessage(CharSequence) or resolved with getText.
                mMsg.setMovementMethod(LinkMovementMethod.getInstance());
            }

            dialog.setContentView(layout);
            // back key quits the whole app while this dialog is shown
            dialog.setOnKeyListener(new DialogInterface.OnKeyListener() {
                @Override
                public boolean onKey(DialogInterface dialogInterface, int i, KeyEvent keyEvent) {
                    if (keyEvent.getKeyCode() == KeyEvent.KEYCODE_BACK) {
                        HSApplication.getInstance().quitApp();
                        return true;
                    }
                    return false;
                }
            });
            // With back and outside taps both unable to cancel this dialog, the listener runs only
            // if cancel() is called on it directly.
            if (null != cancelListener) {
                dialog.setOnCancelListener(cancelListener);
            }
            dialog.setCancelable(false);
            dialog.setCanceledOnTouchOutside(false);
            return dialog;
        }
    }
}
