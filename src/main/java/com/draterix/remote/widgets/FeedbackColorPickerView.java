/*
 * Builds a small popup panel with a hide/show button, a reset-size button and a grid of colour
 * swatches from COLORS, each reporting through OnColorPickerListener and then closing the popup.
 * The constructor lays out all the children; showAsPopup must run afterwards to display the panel,
 * and dismiss closes the window that call created.
 */
package com.draterix.remote.widgets;

import android.content.Context;
import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.graphics.drawable.GradientDrawable;
import android.view.View;
import android.widget.Button;
import android.widget.GridLayout;
import android.widget.LinearLayout;
import android.widget.PopupWindow;

public class FeedbackColorPickerView extends LinearLayout {

    /**
     * Position in this array is the index handed to onColorSelected, so reordering changes which
     * colour an index refers to.
     */
    public static final int[] COLORS = {
        0xFFFFFFFF, // Bianco
        0xFF00E676, // Verde
        0xFFFFEB3B, // Giallo
        0xFFFF8C00, // Arancione
        0xFFFF5252, // Rosso
        0xFF00BCD4, // Ciano
        0xFFE040FB  // Viola
    };

    private PopupWindow popup;
    private OnColorPickerListener listener;

    public interface OnColorPickerListener {
        void onHideShowClicked(boolean currentlyHidden);
        void onResetSizeClicked();
        void onColorSelected(int colorIndex);
    }

    /**
     * currentlyHidden only picks the button label and is passed back unchanged on click; the
     * listener decides what to do with it.
     */
    public FeedbackColorPickerView(Context context, boolean currentlyHidden, OnColorPickerListener listener) {
        super(context);
        this.listener = listener;
        setOrientation(VERTICAL);
        setPadding(12, 12, 12, 12);
        // Sizes, paddings and margins in this class are plain pixel values, not scaled by screen
        // density.
        setLayoutParams(new LayoutParams(320, LayoutParams.WRAP_CONTENT));

        // Hide / Show button
        Button hideShowBtn = new Button(context);
        hideShowBtn.setText(currentlyHidden ? "Show" : "Hide");
        hideShowBtn.setAllCaps(false);
        GradientDrawable hideShowDrawable = new GradientDrawable();
        hideShowDrawable.setShape(GradientDrawable.RECTANGLE);
        hideShowDrawable.setColor(0xFF555555);
        hideShowDrawable.setCornerRadius(4f);
        hideShowBtn.setBackground(hideShowDrawable);
        LayoutParams hideShowParams = new LayoutParams(LayoutParams.MATCH_PARENT, 60);
        hideShowParams.setMargins(0, 0, 0, 8);
        hideShowBtn.setLayoutParams(hideShowParams);
        // The click lambdas use the constructor parameter listener, which shadows the field of the
        // same name.
        hideShowBtn.setOnClickListener(v -> {
            if (listener != null) listener.onHideShowClicked(currentlyHidden);
            dismiss();
        });

        // Reset Size button
        Button resetSizeBtn = new Button(context);
        resetSizeBtn.setText("Reset Size");
        resetSizeBtn.setAllCaps(false);
        GradientDrawable resetDrawable = new GradientDrawable();
        resetDrawable.setShape(GradientDrawable.RECTANGLE);
        resetDrawable.setColor(0xFF555555);
        resetDrawable.setCornerRadius(4f);
        resetSizeBtn.setBackground(resetDrawable);
        LayoutParams resetParams = new LayoutParams(LayoutParams.MATCH_PARENT, 60);
        resetParams.setMargins(0, 0, 0, 16);
        resetSizeBtn.setLayoutParams(resetParams);
        resetSizeBtn.setOnClickListener(v -> {
            if (listener != null) listener.onResetSizeClicked();
            dismiss();
        });

        addView(hideShowBtn);
        addView(resetSizeBtn);

        // Color grid (4 per row) using GridLayout
        GridLayout grid = new GridLayout(context);
        grid.setColumnCount(4);
        // Ceiling division: 7 colours at 4 per row gives (7 + 3) / 4 = 2 rows.
        grid.setRowCount((COLORS.length + 3) / 4);

        for (int i = 0; i < COLORS.length; i++) {
            Button colorBtn = new Button(context);
            GradientDrawable drawable = new GradientDrawable();
            drawable.setShape(GradientDrawable.RECTANGLE);
            drawable.setColor(COLORS[i]);
            drawable.setCornerRadius(4f);
            colorBtn.setBackground(drawable);
            colorBtn.setText("");
            // Copy of the loop index for the lambda, which needs an effectively final variable.
            final int colorIndex = i;
            colorBtn.setOnClickListener(v -> {
                if (listener != null) listener.onColorSelected(colorIndex);
                dismiss();
            });
            GridLayout.LayoutParams params = new GridLayout.LayoutParams();
            params.width = 80;
            params.height = 80;
            params.setMargins(8, 8, 8, 8);
            grid.addView(colorBtn, params);
        }

        addView(grid);
    }

    public void showAsPopup(View anchor) {
        // Focusable and with a background set, so the popup takes input and a tap outside closes
        // it; each call creates a new window and replaces the stored reference.
        popup = new PopupWindow(this, 320, LayoutParams.WRAP_CONTENT, true);
        popup.setBackgroundDrawable(new ColorDrawable(0xFF1e1e1e));
        // Opens 8 px below the anchor.
        popup.showAsDropDown(anchor, 0, 8);
    }

    public void dismiss() {
        // Does nothing if showAsPopup has not run yet.
        if (popup != null) popup.dismiss();
    }
}
