/*
 * Builds and shows a centred dialog with an optional title row, an optional custom content view
 * and zero to three text buttons. PopupDialog itself only sizes its window when it is created: the
 * screen width less 40dp on each side, capped by a 300dp value. The nested Builder creates the
 * dialog at construction and collects title, content, button and cancel settings through chained
 * setters. build() then inflates dialog_popupdialog, applies those settings to it and sets it as
 * the dialog's content. The button layout is chosen from the sum of per-button flags 1, 2 and 4,
 * and clicks are reported through OnClickListener with the dialog and a BUTTON_ constant.
 */
package com.britenia.zanplayer.widget;

import android.annotation.SuppressLint;
import android.app.Dialog;
import android.content.Context;
import android.content.res.ColorStateList;
import android.graphics.Color;
import android.graphics.drawable.Drawable;
import android.os.Bundle;
import android.util.DisplayMetrics;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.Window;
import android.view.WindowManager;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.evlario.android.R;
import com.britenia.zanplayer.utils.AppUtils;

/**
 * 在屏幕中央，有标题，内容，一个或两个以上按钮的对话框
 */
@SuppressLint("InflateParams")
public class PopupDialog extends Dialog {

    public static final int TYPE_NONE = 0;
    public static final int TYPE_ONE = 1;
    public static final int TYPE_TWO = 2;
    public static final int TYPE_THREE = 3;

    public static final int BUTTON_1 = 1;
    public static final int BUTTON_2 = 2;
    public static final int BUTTON_3 = 3;

    /**
     * Kept for the density and screen-width lookups in setDialogWidth, which runs from onCreate.
     */
    private Context context;

    /**
     * Uses the PopupDialogStyle theme, the same theme the Builder's one-argument constructor
     * passes on.
     */
    protected PopupDialog(Context context) {
        this(context, R.style.PopupDialogStyle);
    }

    /**
     * Sets only whether a touch outside cancels. The Builder does not use this constructor, and
     * build() sets that flag itself.
     */
    protected PopupDialog(Context context, boolean cancelable) {
        this(context);
        this.setCanceledOnTouchOutside(cancelable);
    }

    protected PopupDialog(Context context, int theme) {
        super(context, theme);
        this.context = context;
    }

    /**
     * Multiplies by the display density and adds 0.5 before the int cast, so the result rounds to
     * nearest. For example, 15dp at density 1.5 is 22.5, plus 0.5 gives 23.
     */
    public static int dpToPx(Context context, float dp) {
        float scale = context.getResources().getDisplayMetrics().density;
        return (int) (dp * scale + 0.5f);
    }

    /**
     * Reads the default display's metrics through the window service, so the result is the full
     * display width in pixels, not the width of any parent view.
     */
    public static int getScreenWidth(Context context) {
        DisplayMetrics dm = new DisplayMetrics();
        ((WindowManager) context.getSystemService(Context.WINDOW_SERVICE)).getDefaultDisplay().getMetrics(dm);
        return dm.widthPixels;
    }

    /**
     * Needs the window to exist and is called from onCreate. The width is the screen width less
     * 40dp on each side, then the smaller of that and AppUtils' pixel value for 300 is kept. At
     * density 2.0 on a 1080px screen, 40dp is 80px, giving 1080 - 160 = 920 before the cap.
     */
    public void setDialogWidth() {
        Window window = this.getWindow();
        WindowManager.LayoutParams attrs = window.getAttributes();
        int subWidth = dpToPx(context, 40);
        attrs.width = getScreenWidth(context) - subWidth * 2;
        attrs.width = Math.min(attrs.width, AppUtils.dpToPxFromContext(context, 300));
        window.setAttributes(attrs);
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Runs after super.onCreate, so the window width is set when the dialog is created, before
        // it first appears.
        setDialogWidth();
    }

    /**
     * App自定义的对话框创建类
     */
    @SuppressLint({"NewApi", "InflateParams"})
    public static class Builder {
        // Defaults to true, while canceledOnTouchOutside below defaults to false. build() passes
        // both to the dialog.
        private boolean cancelable = true;
        private boolean canceledOnTouchOutside;
        private CharSequence title;
        private Drawable icon;
        // The plain int colours are applied first in build(). A non-null ColorStateList of the
        // matching name then overrides them.
        private int titleColor, button1Color, button2Color, button3Color;
        private ColorStateList titleColorStateList, button1ColorStateList, button2ColorStateList, button3ColorStateList;
        private View customView;
        // dividerVisibility is a View visibility constant for the line under the title and is
        // applied only when the title row is shown. titleGravity goes to the title bar layout.
        private int dividerVisibility, titleGravity;
        // Passed to TextView.setTextSize(float), so these sizes are in sp.
        private float titleSize, button1Size, button2Size, button3Size;

        private CharSequence button1Text, button2Text, button3Text;
        // Any listener may be null, and the matching view then gets no click handler. Clicking
        // never dismisses the dialog by itself, so a listener must close it if that is wanted.
        private OnClickListener button1Listener, button2Listener, button3Listener;
        // 按钮标记分别为1、2、4，相加后决定按钮的显示方式
        private int button1Flag, button2Flag, button3Flag;

        // Used for resource lookups by the int-id setters and for inflating the layout in build().
        private Context context;
        // Created in the constructor and returned by build() and show(). Every build() call
        // reconfigures this same instance.
        private PopupDialog dialog;

        public Builder(Context context) {
            this(context, R.style.PopupDialogStyle);
        }

        // Because the dialog exists as soon as the Builder does, dismiss() and hide() act on it
        // even before build(). initDefaults fills the values that the setters may then replace.
        public Builder(Context context, int themeResId) {
            this.dialog = new PopupDialog(context, themeResId);
            this.context = context;
            this.initDefaults();
        }

        // All three buttons share one default colour and size 16sp. The title defaults to opaque
        // black at 18sp, centred, with its divider hidden.
        private void initDefaults() {
            button1Color = Color.parseColor("#808080");
            button2Color = Color.parseColor("#808080");
            button3Color = Color.parseColor("#808080");
            titleColor = 0xff000000;
            button1Size = 16;
            button2Size = 16;
            button3Size = 16;
            titleSize = 18;
            titleGravity = Gravity.CENTER;
            dividerVisibility = View.GONE;
        }

        // Bounds are set to the intrinsic size because build() uses setCompoundDrawables, which
        // draws with the drawable's current bounds.
        public Builder setIcon(int iconId) {
            this.icon = context.getResources().getDrawable(iconId);
            this.icon.setBounds(0, 0, this.icon.getIntrinsicWidth(), this.icon.getIntrinsicHeight());
            return this;
        }

        // Stored as given, without setting bounds, so the caller must give the drawable bounds for
        // it to appear at a visible size.
        public Builder setIcon(Drawable icon) {
            this.icon = icon;
            return this;
        }

        public Builder setTitle(int titleId) {
            this.title = context.getResources().getString(titleId);
            return this;
        }

        public Builder setTitle(CharSequence title) {
            this.title = title;
            return this;
        }

        // Expects View.VISIBLE, View.INVISIBLE or View.GONE. It affects the divider only when the
        // title row is shown.
        public Builder setDividerVisibility(int visibility) {
            dividerVisibility = visibility;
            return this;
        }

        /**
         * 设置标题位置，居左Gravity.LEFT，居中Gravity.CENTER和居右Gravity.RIGHT
         */
        public Builder setTitleGravity(int gravity) {
            this.titleGravity = gravity;
            return this;
        }

        public Builder setTitleColor(int color) {
            this.titleColor = color;
            return this;
        }

        public Builder setTitleColor(ColorStateList color) {
            this.titleColorStateList = color;
            return this;
        }

        public Builder setTitleSize(float size) {
            this.titleSize = size;
            return this;
        }

        // build() adds this view to the content area. A view that already has a parent cannot be
        // added again, so building twice with the same view needs it detached first.
        public Builder setCustomView(View customView) {
            this.customView = customView;
            return this;
        }

        // Builds, then shows. Each call re-inflates the layout, so setters called after an earlier
        // build take effect.
        public PopupDialog show() {
            build().show();
            return dialog;
        }

        // Shows the dialog as the last build() left it, without re-inflating. Setter changes made
        // since then are not applied.
        public void showBuilt() {
            if (dialog != null) {
                dialog.show();
            }
        }

        @SuppressLint("InflateParams")
        public PopupDialog build() {
            if (dialog == null) return null;

            // 设置样式
            LayoutInflater inflater = LayoutInflater.from(context);
            final View layout = inflater.inflate(R.layout.dialog_popupdialog, null);
            LinearLayout titleBarLayout = (LinearLayout) layout.findViewById(R.id.titlebar);
            // The title TextView is looked up with an id from the androidx.media R class, so the
            // layout's title view must carry that id.
            TextView titlebar = (TextView) layout.findViewById(androidx.media.R.id.title);
            LinearLayout addViewLayout = (LinearLayout) layout.findViewById(R.id.layout_addview);
            TextView buttonLeft = (TextView) layout.findViewById(R.id.button_left);
            TextView buttonCenter = (TextView) layout.findViewById(R.id.button_center);
            TextView buttonRight = (TextView) layout.findViewById(R.id.button_right);
            View btn_divider1 = layout.findViewById(R.id.btn_divider1);
            View btn_divider2 = layout.findViewById(R.id.btn_divider2);
            View msg_btn_divider = layout.findViewById(R.id.msg_btn_divider);
            LinearLayout btnLayout = (LinearLayout) layout.findViewById(R.id.btn_view);
            View title_divider = layout.findViewById(R.id.title_divider);

            // 标题
            if (title != null || icon != null) {
                titlebar.setVisibility(View.VISIBLE);
                titlebar.setText(title);
                titlebar.setTextSize(titleSize);
                // The int colour is applied first, and a colour state list, if one is set,
                // replaces it.
                titlebar.setTextColor(titleColor);
                if (titleColorStateList != null) {
                    titlebar.setTextColor(titleColorStateList);
                }
                // The icon goes on the left, and a null icon clears any left drawable.
                titlebar.setCompoundDrawables(icon, null, null, null);
                titleBarLayout.setGravity(titleGravity);
                title_divider.setVisibility(dividerVisibility);
            } else {
                // Only the title TextView is hidden here. The title bar layout and title divider
                // keep their layout-defined visibility.
                titlebar.setVisibility(View.GONE);
            }

            // 内容部分
            if (customView != null) {
                // Clears whatever the layout holds in the content area before adding the caller's
                // view.
                addViewLayout.removeAllViews();
                addViewLayout.addView(customView);
                addViewLayout.setGravity(Gravity.CENTER);
            }

            // 设置按钮
            switch (button1Flag + button2Flag + button3Flag) {
                case 1: // 显示一个按钮
                case 5:
                    // 居中显示
                    buttonCenter.setVisibility(View.VISIBLE);
                    buttonLeft.setVisibility(View.GONE);
                    buttonRight.setVisibility(View.GONE);
                    // The single-button selector replaces the layout's background for the centred
                    // view.
                    buttonCenter.setBackgroundResource(R.drawable.dialog_popupdialog_btn_single_selector);
                    // If button1Text is null, the centred view keeps the layout's own text and
                    // gets no listener.
                    if (button1Text != null) {
                        buttonCenter.setText(button1Text);
                        buttonCenter.setTextSize(button1Size);
                        buttonCenter.setTextColor(button1Color);
                        if (button1ColorStateList != null) {
                            buttonCenter.setTextColor(button1ColorStateList);
                        }
                        if (button1Listener != null) {
                            buttonCenter.setOnClickListener(new View.OnClickListener() {
                                @Override
                                public void onClick(View v) {
                                    // Reports the dialog and BUTTON_1, without dismissing.
                                    button1Listener.onClick(dialog, BUTTON_1);
                                }
                            });
                        }
                    }

                    break;
                case 3: // 显示两个按钮
                    buttonCenter.setVisibility(View.GONE);
                    buttonLeft.setVisibility(View.VISIBLE);
                    buttonRight.setVisibility(View.VISIBLE);
                    // The two-button layout shows one divider and hides the second.
                    btn_divider1.setVisibility(View.VISIBLE);
                    btn_divider2.setVisibility(View.GONE);
                    if (button1Text != null) {
                        buttonLeft.setText(button1Text);
                        buttonLeft.setTextSize(button1Size);
                        buttonLeft.setTextColor(button1Color);
                        if (button1ColorStateList != null) {
                            buttonLeft.setTextColor(button1ColorStateList);
                        }
                        if (button1Listener != null) {
                            buttonLeft.setOnClickListener(new View.OnClickListener() {
                                @Override
                                public void onClick(View v) {
                                    button1Listener.onClick(dialog, BUTTON_1);
                                }
                            });
                        }
                    }
                    // Button 2 maps to the right view here but to the centre view in the
                    // three-button layout.
                    if (button2Text != null) {
                        buttonRight.setText(button2Text);
                        buttonRight.setTextSize(button2Size);
                        buttonRight.setTextColor(button2Color);
                        if (button2ColorStateList != null) {
                            buttonRight.setTextColor(button2ColorStateList);
                        }
                        if (button2Listener != null) {
                            buttonRight.setOnClickListener(new View.OnClickListener() {
                                @Override
                                public void onClick(View v) {
                                    button2Listener.onClick(dialog, BUTTON_2);
                                }
                            });
                        }
                    }
                    break;
                case 7: // 显示三个按钮
                    buttonCenter.setVisibility(View.VISIBLE);
                    buttonLeft.setVisibility(View.VISIBLE);
                    buttonRight.setVisibility(View.VISIBLE);
                    btn_divider1.setVisibility(View.VISIBLE);
                    btn_divider2.setVisibility(View.VISIBLE);
                    // Left, centre and right show buttons 1, 2 and 3 in order, with both dividers
                    // visible.
                    if (button1Text != null) {
                        buttonLeft.setText(button1Text);
                        buttonLeft.setTextSize(button1Size);
                        buttonLeft.setTextColor(button1Color);
                        if (button1ColorStateList != null) {
                            buttonLeft.setTextColor(button1ColorStateList);
                        }
                        if (button1Listener != null) {
                            buttonLeft.setOnClickListener(new View.OnClickListener() {
                                @Override
                                public void onClick(View v) {
                                    button1Listener.onClick(dialog, BUTTON_1);
                                }
                            });
                        }
                    }
                    if (button2Text != null) {
                        buttonCenter.setText(button2Text);
                        buttonCenter.setText(button2Text);
                        buttonCenter.setTextSize(button2Size);
                        buttonCenter.setTextColor(button2Color);
                        if (button2ColorStateList != null) {
                            buttonCenter.setTextColor(button2ColorStateList);
                        }
                        if (button2Listener != null) {
                            buttonCenter.setOnClickListener(new View.OnClickListener() {
                                @Override
                                public void onClick(View v) {
                                    button2Listener.onClick(dialog, BUTTON_2);
                                }
                            });
                        }
                    }
                    if (button3Text != null) {
                        buttonRight.setText(button3Text);
                        buttonRight.setTextSize(button3Size);
                        buttonRight.setTextColor(button3Color);
                        if (button3ColorStateList != null) {
                            buttonRight.setTextColor(button3ColorStateList);
                        }
                        if (button3Listener != null) {
                            buttonRight.setOnClickListener(new View.OnClickListener() {
                                @Override
                                public void onClick(View v) {
                                    // Each listener gets its own BUTTON_ constant, so one listener
                                    // can serve several buttons by switching on which.
                                    button3Listener.onClick(dialog, BUTTON_3);
                                }
                            });
                        }
                    }
                    break;
                case 0:
                default:
                    // Hides both the button row and the divider between the content and the
                    // buttons.
                    btnLayout.setVisibility(View.GONE);
                    msg_btn_divider.setVisibility(View.GONE);
                    break;
            }

            // The cancel flags are applied on every build, so they override any earlier direct
            // calls on the dialog.
            dialog.setCancelable(cancelable);
            dialog.setCanceledOnTouchOutside(canceledOnTouchOutside);
            dialog.setContentView(layout);
            return dialog;
        }

        public void dismiss() {
            if (dialog != null) {
                dialog.dismiss();
            }
        }

        public Context getContext() {
            return context;
        }

        // Unlike dismiss(), hide() only hides the window, so showBuilt() can display it again.
        public void hide() {
            if (dialog != null) {
                dialog.hide();
            }
        }

        // 设置按钮
        public Builder setButton1(int buttonId, OnClickListener listener) {
            // Flag 1 marks button 1 as set. The string resource is read now, not at build time.
            this.button1Text = context.getResources().getString(buttonId);
            this.button1Listener = listener;
            this.button1Flag = 1;
            return this;
        }

        public Builder setButton1(CharSequence text, OnClickListener listener) {
            this.button1Text = text;
            this.button1Listener = listener;
            this.button1Flag = 1;
            return this;
        }

        public Builder setButton1Size(float size) {
            this.button1Size = size;
            return this;
        }

        public Builder setButton1Color(int color) {
            this.button1Color = color;
            return this;
        }

        public Builder setButton1Color(ColorStateList color) {
            this.button1ColorStateList = color;
            return this;
        }

        public Builder setButton2(int buttonId, OnClickListener listener) {
            this.button2Text = context.getResources().getString(buttonId);
            this.button2Listener = listener;
            // Flag 2 is the second bit of the sum that build() switches on.
            this.button2Flag = 2;
            return this;
        }

        public Builder setButton2(CharSequence text, OnClickListener listener) {
            this.button2Text = text;
            this.button2Listener = listener;
            this.button2Flag = 2;
            return this;
        }

        public Builder setButton2Size(float size) {
            this.button2Size = size;
            return this;
        }

        public Builder setButton2Color(int color) {
            this.button2Color = color;
            return this;
        }

        public Builder setButton2Color(ColorStateList color) {
            this.button2ColorStateList = color;
            return this;
        }

        public Builder setButton3(int buttonId, OnClickListener listener) {
            this.button3Text = context.getResources().getString(buttonId);
            this.button3Listener = listener;
            // Flag 4 marks button 3. On its own (sum 4) or with only button 2 (sum 6), build()
            // shows no buttons, so button 3 appears only together with buttons 1 and 2.
            this.button3Flag = 4;
            return this;
        }

        public Builder setButton3(CharSequence text, OnClickListener listener) {
            this.button3Text = text;
            this.button3Listener = listener;
            this.button3Flag = 4;
            return this;
        }

        public Builder setButton3Size(float size) {
            this.button3Size = size;
            return this;
        }

        public Builder setButton3Color(int color) {
            this.button3Color = color;
            return this;
        }

        public Builder setButton3Color(ColorStateList color) {
            this.button3ColorStateList = color;
            return this;
        }

        public Builder setCancelable(boolean cancelable) {
            this.cancelable = cancelable;
            return this;
        }

        // Only stored here; build() applies it to the dialog.
        public Builder setCanceledOnTouchOutside(boolean cancelableOnTouchOutside) {
            this.canceledOnTouchOutside = cancelableOnTouchOutside;
            return this;
        }
    }

    /**
     * which is BUTTON_1, BUTTON_2 or BUTTON_3 according to the view clicked, and dialog is the
     * PopupDialog this Builder built.
     */
    public interface OnClickListener {
        void onClick(Dialog dialog, int which);
    }
}
