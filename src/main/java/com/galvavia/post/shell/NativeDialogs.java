/*
 * Builds card-style alert dialogs. A Builder collects the title, message, hint, step progress,
 * list items and button callbacks, and create wraps it in a CardDialog. The CardDialog reads those
 * fields in onCreate and lays out a scrollable card with an icon header, optional step dots,
 * permission rows or plain choice buttons, and a button bar. Colors come from a dark flag read
 * once when the dialog is built, from app preferences, falling back to the system night mode.
 * Every button, including item buttons, dismisses the dialog before it forwards the dialog and an
 * index to its listener.
 */
package com.galvavia.post.shell;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.res.ColorStateList;
import android.content.res.Configuration;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.Path;
import android.graphics.drawable.GradientDrawable;
import android.graphics.drawable.RippleDrawable;
import android.os.Bundle;
import android.view.Gravity;
import android.view.View;
import android.view.Window;
import android.view.WindowManager;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.ScrollView;
import android.widget.TextView;

final class NativeDialogs {
    static Builder builder(Activity activity) { return new Builder(activity); }

    /**
     * The dialog keeps this spec by reference, so fields changed after create but before the
     * dialog is first shown still take effect, and CardDialog.setMessage writes back into it.
     */
    static final class Builder {
        final Activity activity;
        CharSequence title = "", message = "", hint = "";
        /**
         * step is zero-based and -1 means no progress indicator; total is the number of dots, 3 by
         * default.
         */
        int step = -1, total = 3;
        CharSequence positive, negative;
        DialogInterface.OnClickListener positiveClick, negativeClick, itemClick;
        DialogInterface.OnCancelListener cancel;
        CharSequence[] items;
        /**
         * True renders items as labelled rows that each have a grant button; setChoices clears it
         * to get plain full-width buttons, and setItems never sets it back.
         */
        boolean permissionItems = true;
        Builder(Activity activity) { this.activity = activity; }
        Builder setTitle(CharSequence value) { title = value; return this; }
        Builder setMessage(CharSequence value) { message = value; return this; }
        Builder setHint(CharSequence value) { hint = value; return this; }
        Builder setStep(int current, int count) { step = current; total = count; return this; }
        Builder setPositiveButton(CharSequence value, DialogInterface.OnClickListener click) {
            positive = value; positiveClick = click; return this;
        }
        Builder setNegativeButton(CharSequence value, DialogInterface.OnClickListener click) {
            negative = value; negativeClick = click; return this;
        }
        Builder setItems(CharSequence[] value, DialogInterface.OnClickListener click) {
            items = value; itemClick = click; return this;
        }
        Builder setChoices(CharSequence[] value, DialogInterface.OnClickListener click) {
            items = value; itemClick = click; permissionItems = false; return this;
        }
        Builder setOnCancelListener(DialogInterface.OnCancelListener value) { cancel = value; return this; }
        /**
         * Only the cancel listener is copied onto the dialog here; every other field is read from
         * this builder when the dialog builds its views.
         */
        AlertDialog create() {
            CardDialog dialog = new CardDialog(this);
            if (cancel != null) dialog.setOnCancelListener(cancel);
            return dialog;
        }
    }

    private static final class CardDialog extends AlertDialog {
        final NativeDialogs.Builder spec; final boolean dark; TextView body;
        /**
         * These colors are fixed for the dialog's lifetime by the dark flag; accent is the same in
         * both themes.
         */
        final int ink, muted, surface, line, accent = 0xFF00DC7D;
        CardDialog(NativeDialogs.Builder builder) {
            super(builder.activity, R.style.WorkbenchDialog);
            spec = builder;
            Configuration config = builder.activity.getResources().getConfiguration();
            boolean system = (config.uiMode & Configuration.UI_MODE_NIGHT_MASK) == Configuration.UI_MODE_NIGHT_YES;
            // A saved preference overrides the system night mode, which is only the default value.
            dark = builder.activity.getSharedPreferences("workbench-shell", Activity.MODE_PRIVATE).getBoolean("dark", system);
            ink = dark ? 0xFFF1F6F3 : 0xFF232624;
            muted = dark ? 0xFFACBAB1 : 0xFF67736C;
            surface = dark ? 0xFF202A24 : Color.WHITE;
            line = dark ? 0xFF405247 : 0xFFDCE5DF;
        }
        /**
         * Converts dp to pixels with rounding, e.g. 24dp at density 2.75 gives 66px.
         */
        int dp(float value) { return Math.round(value * getContext().getResources().getDisplayMetrics().density); }
        GradientDrawable shape(int fill, int stroke, float radius) {
            GradientDrawable drawable = new GradientDrawable(); drawable.setColor(fill); drawable.setCornerRadius(dp(radius));
            // A stroke color of 0 means no border; otherwise the border is always 1dp wide.
            if (stroke != 0) drawable.setStroke(dp(1), stroke); return drawable;
        }
        TextView text(CharSequence value, float size, int color, boolean bold) {
            TextView view = new TextView(getContext()); view.setText(value); view.setTextSize(size);
            view.setTextColor(color); view.setFontFeatureSettings("kern"); view.setIncludeFontPadding(false);
            view.setLineSpacing(dp(3), 1); if (bold) view.setTypeface(null, android.graphics.Typeface.BOLD);
            return view;
        }
        /**
         * w and h are passed through raw, so -1 and -2 are the platform's match-parent and
         * wrap-content sizes.
         */
        LinearLayout.LayoutParams lp(int w, int h, int topDp) {
            LinearLayout.LayoutParams p = new LinearLayout.LayoutParams(w, h); p.topMargin = dp(topDp); return p;
        }
        @Override protected void onCreate(Bundle state) {
            super.onCreate(state); LinearLayout root = new LinearLayout(getContext());
            root.setOrientation(LinearLayout.VERTICAL); root.setPadding(dp(24), dp(24), dp(24), dp(24));
            root.setBackground(shape(surface, 0, 24));
            LinearLayout header = new LinearLayout(getContext()); header.setGravity(Gravity.CENTER_VERTICAL);
            header.addView(new Mark(getContext(), spec.title.toString(), dark), new LinearLayout.LayoutParams(dp(44), dp(44)));
            // This zero-width, weight-1 spacer pushes the step counter and dots to the right edge,
            // after the 44dp icon.
            header.addView(new View(getContext()), new LinearLayout.LayoutParams(0, 1, 1));
            // Progress shows only when step >= 0. For example, step 1 of 3 shows "2 / 3", draws
            // the first two dots in the accent color and the third in the line color.
            if (spec.step >= 0) {
                TextView count = text((spec.step + 1) + " / " + spec.total, 12, muted, false);
                // The spoken description repeats the same one-based step and the total for screen
                // readers.
                count.setContentDescription("第" + (spec.step + 1) + "步，共" + spec.total + "步");
                header.addView(count);
                for (int i = 0; i < spec.total; i += 1) {
                    View dot = new View(getContext()); dot.setBackground(shape(i <= spec.step ? accent : line, 0, 3));
                    LinearLayout.LayoutParams dotParams = new LinearLayout.LayoutParams(dp(14), dp(4));
                    dotParams.leftMargin = dp(5); header.addView(dot, dotParams);
                }
            }
            root.addView(header, lp(-1, -2, 0));
            TextView heading = text(spec.title, 21, ink, true);
            heading.setAccessibilityHeading(true);
            root.addView(heading, lp(-1, -2, 20));
            // body stays hidden while the message is empty; setMessage shows it.
            body = text(spec.message, 14, ink, false); root.addView(body, lp(-1, -2, 12));
            if (spec.message.length() == 0) body.setVisibility(View.GONE);
            // Each item becomes either a plain button (choice mode) or a permission row. Both
            // report the item index, not the -1/-2 button codes.
            if (spec.items != null) for (int i = 0; i < spec.items.length; i += 1) {
                if (!spec.permissionItems) { final int which = i;
                    // which is captured per iteration so each button reports its own index; the
                    // action wrapper dismisses first, then this calls itemClick with the dialog
                    // itself.
                    root.addView(action(spec.items[i], false, (d, index) -> { if (spec.itemClick != null) spec.itemClick.onClick(this, which); }, which),
                            lp(-1, -2, 12)); continue;
                }
                // Splits at the first separator only: "A · B · C" gives the label "A" and the
                // status "B · C". Without a separator only the label line is shown.
                String[] parts = spec.items[i].toString().split(" · ", 2);
                LinearLayout row = new LinearLayout(getContext()); row.setOrientation(LinearLayout.HORIZONTAL);
                row.setGravity(Gravity.CENTER_VERTICAL); row.setPadding(0, dp(8), 0, dp(8)); row.setMinimumHeight(dp(60));
                row.setClickable(true); row.setFocusable(true);
                LinearLayout labels = new LinearLayout(getContext()); labels.setOrientation(LinearLayout.VERTICAL);
                labels.addView(text(parts[0], 15, ink, true));
                if (parts.length > 1) {
                    // Only this exact status string is tinted green; any other status uses the
                    // muted color.
                    boolean ready = parts[1].equals("已允许");
                    labels.addView(text(parts[1], 12, ready ? (dark ? 0xFF9FF0C4 : 0xFF087D50) : muted, false),
                            lp(-1, -2, 5));
                }
                row.addView(labels, new LinearLayout.LayoutParams(0, -2, 1));
                // The per-row grant button carries the row index and is the click and focus
                // target, which is why the row's clickable and focusable flags end up false.
                final int which = i; Button grant = action("去授权", false,
                        (d, index) -> { if (spec.itemClick != null) spec.itemClick.onClick(this, which); }, which);
                grant.setTextColor(dark ? 0xFF9FF0C4 : 0xFF087D50);
                grant.setContentDescription(parts[0] + "，去授权");
                LinearLayout.LayoutParams buttonParams = new LinearLayout.LayoutParams(dp(88), -2);
                buttonParams.leftMargin = dp(12);
                row.addView(grant, buttonParams);
                row.setClickable(false);
                row.setFocusable(false);
                // Only the first row gets a top margin; dividers go between rows, with none after
                // the last.
                root.addView(row, lp(-1, -2, i == 0 ? 12 : 0));
                if (i < spec.items.length - 1) {
                    View divider = new View(getContext());
                    divider.setBackgroundColor(line);
                    root.addView(divider, new LinearLayout.LayoutParams(-1, dp(1)));
                }
            }
            if (spec.hint.length() > 0) {
                root.addView(text(spec.hint, 12, muted, false), lp(-1, -2, 16));
            }
            LinearLayout buttons = new LinearLayout(getContext()); buttons.setOrientation(LinearLayout.HORIZONTAL);
            buttons.setGravity(Gravity.CENTER_VERTICAL);
            // Negative reports -2 and positive -1, the platform's BUTTON_NEGATIVE and
            // BUTTON_POSITIVE codes. The positive button gets slightly more weight (1.15 to 1),
            // and the 10dp gap is added only when both buttons exist.
            if (spec.negative != null) buttons.addView(action(spec.negative, false, spec.negativeClick, -2), new LinearLayout.LayoutParams(0, -2, 1));
            if (spec.positive != null) {
                Button primary = action(spec.positive, true, spec.positiveClick, -1);
                LinearLayout.LayoutParams p = new LinearLayout.LayoutParams(0, -2, 1.15f);
                if (spec.negative != null) p.leftMargin = dp(10); buttons.addView(primary, p);
            }
            // Only the content scrolls; the button bar is added to the card outside the
            // ScrollView.
            ScrollView scroll = new ScrollView(getContext()); scroll.setFillViewport(false); scroll.addView(root);
            LinearLayout card = new LinearLayout(getContext()) {
                @Override protected void onMeasure(int widthSpec, int heightSpec) {
                    // Caps the card at 84% of screen height, e.g. 1680px on a 2000px screen.
                    // Because the scroll view is weighted, long content scrolls while the button
                    // bar keeps its place.
                    int maxHeight = (int) (getContext().getResources().getDisplayMetrics().heightPixels * 0.84f);
                    super.onMeasure(widthSpec, View.MeasureSpec.makeMeasureSpec(maxHeight, View.MeasureSpec.AT_MOST));
                }
            };
            card.setOrientation(LinearLayout.VERTICAL); card.setBackground(shape(surface, 0, 24));
            card.setClipToOutline(true); card.addView(scroll, new LinearLayout.LayoutParams(-1, -2, 1));
            // The bar is added only when at least one button exists, so a dialog with only items
            // ends at the list or the hint.
            if (spec.positive != null || spec.negative != null) {
                buttons.setPadding(dp(24), dp(12), dp(24), dp(24)); card.addView(buttons, new LinearLayout.LayoutParams(-1, -2));
            }
            setContentView(card);
            Window window = getWindow();
            if (window != null) {
                // A transparent window background lets the card's rounded corners show, with a
                // custom dim amount behind it.
                window.setBackgroundDrawableResource(android.R.color.transparent); window.addFlags(WindowManager.LayoutParams.FLAG_DIM_BEHIND);
                WindowManager.LayoutParams attributes = window.getAttributes(); attributes.dimAmount = 0.38f;
                window.setAttributes(attributes);
            }
        }
        /**
         * Primary buttons use the accent fill; the others use the surface fill with a line-colored
         * border. Either is then wrapped in a ripple whose mask has the same 12dp corners.
         */
        Button action(CharSequence label, boolean primary, DialogInterface.OnClickListener click, int which) {
            Button button = new Button(getContext()); button.setText(label);
            button.setTextSize(14); button.setTypeface(null, android.graphics.Typeface.BOLD);
            button.setAllCaps(false); button.setStateListAnimator(null); button.setElevation(0);
            button.setTextColor(primary ? 0xFF153628 : ink); button.setPadding(dp(12), dp(12), dp(12), dp(12));
            button.setMinHeight(0); button.setMinimumHeight(dp(48));
            button.setMinWidth(0); button.setMinimumWidth(0); button.setBackground(
                    shape(primary ? accent : surface, primary ? 0 : line, 12));
            ColorStateList ripple = ColorStateList.valueOf(dark ? 0x33FFFFFF : 0x1A087D50);
            button.setBackground(new RippleDrawable(ripple, button.getBackground(), shape(Color.WHITE, 0, 12)));
            // Dismisses before invoking the listener; a null listener just dismisses.
            button.setOnClickListener(v -> { dismiss(); if (click != null) click.onClick(this, which); });
            return button;
        }
        @Override protected void onStart() {
            super.onStart(); Window window = getWindow();
            // Width is the smaller of screen width minus 40dp and 360dp, e.g. 720px at density 2
            // gives min(640, 720) = 640px; height wraps the content.
            if (window != null) window.setLayout(Math.min(getContext().getResources()
                    .getDisplayMetrics().widthPixels - dp(40), dp(360)), -2);
        }
        /**
         * Once the card exists, the body view is updated and made visible even if the new text is
         * empty.
         */
        @Override public void setMessage(CharSequence value) {
            // Before the card is built, the spec keeps the text for onCreate.
            spec.message = value;
            if (body != null) { body.setText(value); body.setVisibility(View.VISIBLE); } else super.setMessage(value);
        }
    }

    /**
     * Draws the header icon with vector primitives in a 44-unit design space. The kind is picked
     * once from title substrings, tested in order so the first match wins, with "update" as the
     * fallback, and the view is hidden from accessibility services.
     */
    private static final class Mark extends View {
        final boolean dark; final String kind; final Paint paint = new Paint(Paint.ANTI_ALIAS_FLAG | Paint.FILTER_BITMAP_FLAG);
        Mark(Context context, String title, boolean dark) {
            super(context); this.dark = dark;
            kind = title.contains("相机") || title.contains("素材") ? "camera" :
                    title.contains("麦克风") ? "mic" : title.contains("通知") ? "bell" :
                    title.contains("悬浮") ? "window" : title.contains("权限") ? "shield" : "update";
            setImportantForAccessibility(View.IMPORTANT_FOR_ACCESSIBILITY_NO);
        }
        @Override protected void onDraw(Canvas canvas) {
            // Scales by width only, so the glyph fits correctly only in a square view, as the
            // header's 44dp by 44dp layout gives. save and restore keep the scale from leaking
            // out.
            float scale = getWidth() / 44f; canvas.save(); canvas.scale(scale, scale);
            paint.setStyle(Paint.Style.FILL); paint.setColor(dark ? 0xFF214A34 : 0xFFDCF8E9);
            canvas.drawRoundRect(0, 0, 44, 44, 14, 14, paint);
            // Every glyph is a round-capped 1.8-unit outline in the theme's stroke color, drawn
            // over the filled rounded tile.
            int stroke = dark ? 0xFF9FF0C4 : 0xFF087D50; paint.setColor(stroke);
            paint.setStyle(Paint.Style.STROKE); paint.setStrokeWidth(1.8f);
            paint.setStrokeCap(Paint.Cap.ROUND); paint.setStrokeJoin(Paint.Join.ROUND);
            Path path = new Path();
            if (kind.equals("camera")) {
                canvas.drawRoundRect(10, 15, 34, 32, 3, 3, paint); path.moveTo(15, 15);
                path.lineTo(18, 11); path.lineTo(26, 11); path.lineTo(29, 15); canvas.drawPath(path, paint);
                canvas.drawCircle(22, 23, 5, paint);
            } else if (kind.equals("mic")) {
                canvas.drawRoundRect(18, 10, 26, 25, 4, 4, paint);
                canvas.drawArc(14, 15, 30, 30, 0, 180, false, paint);
                canvas.drawLine(22, 30, 22, 34, paint); canvas.drawLine(18, 34, 26, 34, paint);
            } else if (kind.equals("bell")) {
                path.moveTo(13, 29); path.lineTo(16, 25); path.lineTo(16, 19); path.cubicTo(16, 10, 28, 10, 28, 19);
                path.lineTo(28, 25); path.lineTo(31, 29); path.close(); canvas.drawPath(path, paint);
                canvas.drawArc(19, 29, 25, 35, 0, 180, false, paint);
            } else if (kind.equals("window")) {
                canvas.drawRoundRect(11, 12, 33, 32, 3, 3, paint); canvas.drawLine(11, 18, 33, 18, paint);
                canvas.drawRoundRect(22, 23, 29, 28, 1, 1, paint);
            } else if (kind.equals("shield")) {
                path.moveTo(22, 10); path.lineTo(32, 14); path.lineTo(31, 24); path.quadTo(29, 31, 22, 35);
                path.quadTo(15, 31, 13, 24); path.lineTo(12, 14); path.close(); canvas.drawPath(path, paint);
                path.reset(); path.moveTo(17, 22); path.lineTo(21, 26); path.lineTo(27, 19); canvas.drawPath(path, paint);
            } else {
                canvas.drawArc(12, 12, 32, 32, 45, 290, false, paint);
                path.moveTo(29, 11); path.lineTo(31, 18); path.lineTo(24, 17); canvas.drawPath(path, paint);
                canvas.drawLine(22, 16, 22, 27, paint); path.reset(); path.moveTo(18, 23); path.lineTo(22, 27);
                path.lineTo(26, 23); canvas.drawPath(path, paint);
            }
            canvas.restore();
        }
    }
}
