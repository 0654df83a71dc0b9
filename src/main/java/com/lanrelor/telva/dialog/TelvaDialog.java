package com.lanrelor.telva.dialog;

import android.app.Dialog;
import android.content.Context;
import android.os.Bundle;
import android.text.Html;
import android.view.View;
import android.view.Window;
import android.widget.Button;
import android.widget.TextView;

import com.lanrelor.telva.R;

/**
 * Di√°logo personalizado para mostrar mensajes de error
 */

public class TelvaDialog extends Dialog implements View.OnClickListener {

    private String title;
    private String message;
    private View.OnClickListener listener;

    //El que utilizaremos con el titulo y el mensaje por defecto
    public TelvaDialog(Context context) {
        super(context);
    }

    /**
     * With no title, the layout's default title is shown.
     */
    public TelvaDialog(Context context, String mensaje, View.OnClickListener listener) {
        super(context);
        this.listener = listener;
        this.message = mensaje;
    }

    public TelvaDialog(Context context, String titulo, String mensaje, View.OnClickListener listener) {
        super(context);
        this.listener = listener;
        this.message = mensaje;
        this.title = titulo;
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        //Para que no salgan las rayas del dialog por defecto ni el titulo
        requestWindowFeature(Window.FEATURE_NO_TITLE);
        // onCreate runs on the first show(), so title, message and listener must be set before
        // showing.
        setContentView(R.layout.custom_alert_dialog);
        setCanceledOnTouchOutside(false);
        setCancelable(false);

        Button bt_aceptar = (Button) findViewById(R.id.dialog_button_aceptar);
        TextView titleText = (TextView) findViewById(R.id.dialog_title);
        TextView messageText = (TextView) findViewById(R.id.dialog_message);

        // Both texts are parsed as HTML, so a literal '<' or '&' in plain text must be escaped.
        if (title != null) titleText.setText(Html.fromHtml(title));
        if (message != null) messageText.setText(Html.fromHtml(message));

        //Asignamos el listener si se pasa por parametro o posteriormente
        if (listener == null) bt_aceptar.setOnClickListener(this);
        else bt_aceptar.setOnClickListener(listener);
    }

    /**
     * Used only when no listener was passed. A caller's own listener replaces this, and then the
     * button does not dismiss the dialog unless that listener does.
     */
    @Override
    public void onClick(View v) {
        switch (v.getId()) {
            case R.id.dialog_button_aceptar:
                dismiss();
                break;
        }
        dismiss();
    }
}
