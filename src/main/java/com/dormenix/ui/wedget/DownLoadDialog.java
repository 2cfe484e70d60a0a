/*
 * Builds a download-style dialog from a layout inflated once per Builder. The Builder setters only
 * record the title, message, colour mode and up to three buttons with their listeners. create()
 * then applies them to the content view in one pass: it shows or hides the title bar, the message
 * and each button's container according to whether its text is non-null, wires each shown button
 * to call its listener and then dismiss, and adjusts padding for the button combination. show()
 * runs create() and displays the result only when the context is an Activity that is not
 * finishing. convertDpToPixel supplies the padding values in pixels.
 */
package com.dormenix.ui.wedget;

import android.app.Activity;
import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.res.Resources;
import android.util.DisplayMetrics;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.rt_ufo_together.R;

public class DownLoadDialog extends Dialog {
    /**
     * Stored by every constructor, but read only by the fullscreen constructor, which passes it to
     * setOwnerActivity.
     */
    private Context mContext;

    /**
     * @param theme   R.style.Dialog_General
     */
    public DownLoadDialog(Context context, int theme) {
        super(context, theme);
        this.mContext = context;
    }

    /**
     * @param theme        R.style.Dialog_General
     * @param isFullscreen when true, the context is set as the owner activity
     */
    public DownLoadDialog(Context context, int theme, boolean isFullscreen) {
        super(context, theme);
        this.mContext = context;
        if (isFullscreen) {
            // When isFullscreen is true the context must be an Activity, otherwise this cast
            // throws ClassCastException.
            setOwnerActivity((Activity) mContext);
        }
    }

    public DownLoadDialog(Context context) {
        super(context);
        this.mContext = context;
    }

    public static int convertDpToPixel(Context context, float dp) {
        Resources resources = context.getResources();
        DisplayMetrics metrics = resources.getDisplayMetrics();
        // Scales by densityDpi relative to the 160 dpi baseline and truncates toward zero: at
        // densityDpi 240, 15dp gives 15 * 1.5 = 22.5, returned as 22.
        float px = dp * (metrics.densityDpi / 160f);
        return (int) px;
    }

    public static class Builder {
        private Context mContext;
        private String mTitle;
        private String mMessage;
        private String mPositivieBtnText;
        private DialogInterface.OnClickListener mPositiveBtnListener;
        private String mNegativieBtnText;
        private DialogInterface.OnClickListener mNegativeBtnListener;
        private String mNeutralBtnText;
        private DialogInterface.OnClickListener mNeutralBtnListener;
        /**
         * Defaults are cancelable by the back key, the non-error colour, and no owner activity set
         * on the dialog.
         */
        private boolean mCancelable = true, mIsError = false, mIsFullscreen = false;
        private View mContentView;
        /**
         * Assigned only inside create(), so these stay null until create() or show() has run.
         */
        Button positiveBtn = null, neutralBtn = null, negativeBtn = null;

        public Builder(Context context) {
            this.mContext = context;
            // Inflated with no parent; setView and create() look up all of their ids in this view.
            mContentView = LayoutInflater.from(this.mContext).inflate(R.layout.rt_layout_dialog_download, null);
        }

        public boolean isIsFullscreen() {
            return mIsFullscreen;
        }

        /**
         * Read only by create(), so it must be set before create() or show() to take effect;
         * unlike the other setters it does not return the Builder.
         */
        public void setIsFullscreen(boolean isFullscreen) {
            this.mIsFullscreen = isFullscreen;
        }

        public Builder setIsError(boolean isError) {
            this.mIsError = isError;
            return this;
        }

        public Builder setCancelable(boolean cancelable) {
            this.mCancelable = cancelable;
            return this;
        }

        public Builder setMessage(String message) {
            this.mMessage = message;
            return this;
        }

        public Builder setMessage(int message) {
            this.mMessage = mContext.getString(message);
            return this;
        }

        /**
         * Set the Dialog title from String
         */
        public Builder setTitle(String title) {
            this.mTitle = title;
            return this;
        }

        public Builder setTitle(int title) {
            this.mTitle = mContext.getString(title);
            return this;
        }


        public Builder setPositiveButton(int positivieBtnText, final OnClickListener listener) {
            this.mPositivieBtnText = mContext.getString(positivieBtnText);
            mPositiveBtnListener = listener;
            return this;
        }

        public Builder setPositiveButton(String positivieBtnText, final OnClickListener listener) {
            this.mPositivieBtnText = positivieBtnText;
            mPositiveBtnListener = listener;
            return this;
        }

        public Builder setNegativeButton(int negativieBtnText, final OnClickListener listener) {
            this.mNegativieBtnText = mContext.getString(negativieBtnText);
            mNegativeBtnListener = listener;
            return this;
        }

        public Builder setNegativeButton(String negativieBtnText, final OnClickListener listener) {
            this.mNegativieBtnText = negativieBtnText;
            mNegativeBtnListener = listener;
            return this;
        }

        public Builder setNeutralButton(int neutralBtnText, final OnClickListener listener) {
            this.mNeutralBtnText = mContext.getString(neutralBtnText);
            mNeutralBtnListener = listener;
            return this;
        }

        public Builder setNeutralButton(String neutralBtnText, final OnClickListener listener) {
            this.mNeutralBtnText = neutralBtnText;
            mNeutralBtnListener = listener;
            return this;
        }


        /**
         * Adds the view to the custom_view container of the current content view, so a later
         * replaceContentView call drops the added view along with the old layout.
         */
        public Builder setView(View view) {
            ViewGroup layout = (ViewGroup) mContentView.findViewById(R.id.custom_view);
            layout.addView(view);
            return this;
        }

        /**
         * The replacement must contain every id that create() looks up (title_bar, title,
         * title_separator, message, the three buttons and their three layouts), because create()
         * calls methods on each of them directly.
         */
        public Builder replaceContentView(View view) {
            mContentView = view;
            return this;
        }

        /**
         * Returns null until create() has run.
         */
        public Button getPositiveButton() {
            return positiveBtn;
        }


        /**
         * Create the custom dialog
         */
        public DownLoadDialog create() {
            final DownLoadDialog dialog = new DownLoadDialog(mContext, R.style.Dialog_General, mIsFullscreen);
            dialog.setContentView(mContentView);
            dialog.setCancelable(mCancelable);
            // Touches outside the dialog never cancel it, even when mCancelable is true, so
            // mCancelable then governs only the back key.
            dialog.setCanceledOnTouchOutside(false);
            // set the dialog title
            View titleBar = mContentView.findViewById(R.id.title_bar);
            TextView title = (TextView) mContentView.findViewById(R.id.title);
            View titleSeparator = mContentView.findViewById(R.id.title_separator);
            // Picks one of two opaque ARGB colours by mIsError and applies it to both the title
            // text and the separator, even when the title bar ends up hidden.
            int textColor = mIsError ? 0xffd11f30 : 0xff7ccb21;
            title.setTextColor(textColor);
            titleSeparator.setBackgroundColor(textColor);
            if (mTitle != null) {
                titleBar.setVisibility(View.VISIBLE);
                title.setText(mTitle);
            } else {
                // if no title, hidden title bar
                titleBar.setVisibility(View.GONE);
            }

            // set the message
            if (mMessage != null) {
                mContentView.findViewById(R.id.message).setVisibility(View.VISIBLE);
                ((TextView) mContentView.findViewById(R.id.message)).setText(mMessage);
            } else {
                // A null message hides the message view entirely rather than leaving it empty.
                mContentView.findViewById(R.id.message).setVisibility(View.GONE);
            }
            positiveBtn = (Button) mContentView.findViewById(R.id.positive_btn);
            neutralBtn = (Button) mContentView.findViewById(R.id.Neutral_btn);
            negativeBtn = (Button) mContentView.findViewById(R.id.negative_btn);
            // Each button sits in its own LinearLayout, and a missing text hides that whole
            // container, not just the button.
            LinearLayout layout = (LinearLayout) mContentView.findViewById(R.id.layout_positive_btn);

            LinearLayout layout_Nu = (LinearLayout) mContentView.findViewById(R.id.layout_Neutral_btn);

            LinearLayout layout_negative = (LinearLayout) mContentView.findViewById(R.id.layout_negative_btn);
            if (mPositivieBtnText != null) {
                positiveBtn.setVisibility(View.VISIBLE);
                positiveBtn.setText(mPositivieBtnText);
                // The listener field is read when the click happens, so the listener called is the
                // one the Builder holds at that moment. The dialog is dismissed after it returns,
                // or at once if no listener was set.
                positiveBtn.setOnClickListener(new View.OnClickListener() {
                    public void onClick(View v) {
                        if (mPositiveBtnListener != null) {
                            mPositiveBtnListener.onClick(dialog, DialogInterface.BUTTON_POSITIVE);
                        }
                        dialog.dismiss();
                    }
                });
                // if no confirm button just set the visibility to GONE
            } else {
                layout.setVisibility(View.GONE);
            }
            if (mNeutralBtnText != null) {
                neutralBtn.setVisibility(View.VISIBLE);
                neutralBtn.setText(mNeutralBtnText);
                neutralBtn.setOnClickListener(new View.OnClickListener() {
                    public void onClick(View v) {
                        if (mNeutralBtnListener != null) {
                            mNeutralBtnListener.onClick(dialog, DialogInterface.BUTTON_NEGATIVE);
                        }
                        dialog.dismiss();
                    }
                });
            } else {
                layout_Nu.setVisibility(View.GONE);
            }
            if (mNegativieBtnText != null) {
                negativeBtn.setVisibility(View.VISIBLE);
                negativeBtn.setText(mNegativieBtnText);
                negativeBtn.setOnClickListener(new View.OnClickListener() {
                    public void onClick(View v) {
                        if (mNegativeBtnListener != null) {
                            mNegativeBtnListener.onClick(dialog, DialogInterface.BUTTON_NEGATIVE);
                        }
                        dialog.dismiss();
                    }
                });
                // if no negative button just set the visibility to GONE
            } else {
                layout_negative.setVisibility(View.GONE);
            }
            // The positive container's padding is cleared only when both positive and negative
            // texts are set; otherwise it keeps the padding from the layout.
            if (mPositivieBtnText != null && mNegativieBtnText != null) {
                layout.setPadding(0, 0, 0, 0);
            }
            if (mPositivieBtnText != null && mNeutralBtnText != null && mNegativieBtnText != null) {
                // With all three buttons present, the neutral container gets 14dp of left and
                // right padding; at densityDpi 320 that is 28px on each side.
                layout_Nu.setPadding(DownLoadDialog.convertDpToPixel(mContext, 14f), 0, DownLoadDialog.convertDpToPixel(mContext, 14f), 0);
            }

            return dialog;
        }

        /**
         * Create the custom dialog and show it if the context is a running activity
         */
        public DownLoadDialog show() {
            // create() always runs, so the returned dialog is fully built even when it is not
            // shown.
            final DownLoadDialog dialog = create();
            // For a non-Activity context or a finishing activity, show() is skipped and the caller
            // still receives the unshown dialog.
            if (mContext instanceof android.app.Activity && !((Activity) mContext).isFinishing()) {
                dialog.show();
            }

            return dialog;
        }
    }
}
