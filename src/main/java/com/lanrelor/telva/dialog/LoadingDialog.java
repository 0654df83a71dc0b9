package com.lanrelor.telva.dialog;

import android.app.Dialog;
import android.content.Context;
import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.view.LayoutInflater;
import android.view.View;
import android.view.Window;
import android.widget.TextView;

import com.lanrelor.telva.R;

/**
 * Clase que muestra un di√°logo de carga
 */

public class LoadingDialog extends Dialog {

    private String title;

    public LoadingDialog(Context context) {
        super(context);
        setCanceledOnTouchOutside(false);
        // Transparent window background, so only the inflated layout's own shape is drawn.
        getWindow().setBackgroundDrawable(new ColorDrawable(Color.TRANSPARENT));

    }

    public LoadingDialog(Context context, String message) {
        super(context);
        setCanceledOnTouchOutside(false);
        title = message;
        getWindow().setBackgroundDrawable(new ColorDrawable(Color.TRANSPARENT));
    }

    @Override
    public void show() {
        // Has to run before setContentView below, because Android rejects window features
        // requested after content is set; so only on the first show, before the window has content.
        if (getWindow().peekDecorView() == null) {
            requestWindowFeature(Window.FEATURE_NO_TITLE);
        }
        View view = LayoutInflater.from(getContext()).inflate(R.layout.loading_dialog, null);
        // With no message, the layout's own title text is kept.
        if (title != null) {
            TextView textView = (TextView) view.findViewById(R.id.loading_dialog_title);
            textView.setText(title);
        }
        super.setContentView(view);
        super.show();

    }

    @Override
    public void setCancelable(boolean flag) {
        // Ignores the flag, so the back key can never cancel this dialog.
        super.setCancelable(false);
    }
}
