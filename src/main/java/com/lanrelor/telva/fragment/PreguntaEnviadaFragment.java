/*
 * Shows the progress and result of sending a question. A receiver registered with
 * LocalBroadcastManager in onCreate and removed in onDestroy listens for PREGUNTA_OK and
 * PREGUNTA_ERROR. On either one it records the outcome in estadoRespuesta and swaps the "sending"
 * text and progress bar for a result message and a button. onSaveInstanceState stores the text,
 * both visibilities and that state so onCreateView can rebuild the screen. The button sends
 * VOLVER_HOME after success or presses back after an error.
 */
package com.lanrelor.telva.fragment;

import android.app.Activity;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v4.content.LocalBroadcastManager;
import android.text.Html;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.ProgressBar;
import android.widget.TextView;

import com.lanrelor.telva.R;
import com.lanrelor.telva.interfaz.IHomeOptions;
import com.lanrelor.utils.logmanager.LogManager;

/**
 * Clase que maneja la elección de la opción del menú de la izquierda de "Enviar pregunta".
 *
 *
 */
public class PreguntaEnviadaFragment extends Fragment {

    /**
     * Set in onAttach only when the activity implements IHomeOptions, yet onCreateView calls it
     * without a null check, so the host activity must implement it.
     */
    private IHomeOptions iHomeOptions;

    private ProgressBar mLoading;

    private TextView texto;

    private Button btVolver;

    /**
     * The three codes below are the only values estadoRespuesta takes; they are constant ints, so
     * the restored click listener can use them as switch case labels.
     */
    private final int RESPUESTA_NO_RECIBIDA = 0;

    private final int RESPUESTA_RECIBIDA_OK = 1;

    private final int RESPUESTA_RECIBIDA_ERROR = 2;

    /**
     * Logger class name
     */
    private final LogManager logManager = new LogManager(PreguntaEnviadaFragment.class.getName());

    /**
     * The field starts at RESPUESTA_NO_RECIBIDA, meaning no result has arrived yet.
     */
    private int estadoRespuesta = RESPUESTA_NO_RECIBIDA;

    /**
     * Receptor de la respuesta de la consulta, sea exitosa o no
     */
    private final RespuestaReceiver respuestaReceiver = new RespuestaReceiver();

    /**
     * {@inheritDoc}
     */
    @Override
    public void onAttach(Activity activity) {
        super.onAttach(activity);

        if(activity instanceof IHomeOptions) {
            iHomeOptions = (IHomeOptions) activity;
        }
    }

    @Override
    public void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);

        // toString() keeps only the characters of the Spanned text, so after a restore the message
        // is shown without the styling Html.fromHtml gave it.
        outState.putString("texto", texto.getText().toString());
        outState.putInt("visibility_loading", mLoading.getVisibility());
        outState.putInt("visibility_boton", btVolver.getVisibility());
        outState.putInt("estadoRespuesta", estadoRespuesta);
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        // Registered in onCreate rather than onCreateView, so a result that arrives while the view
        // is destroyed (fragment on the back stack) is still recorded in estadoRespuesta for
        // onCreateView to replay.
        IntentFilter filter = new IntentFilter("com.lanrelor.telva.PREGUNTA_OK");
        filter.addAction("com.lanrelor.telva.PREGUNTA_ERROR");
        LocalBroadcastManager.getInstance(getActivity()).registerReceiver(respuestaReceiver, filter);

        super.onCreate(savedInstanceState);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        super.onCreateView(inflater, container, savedInstanceState);

        // Antes de nada, ocultamos en la actividad MainActivity el botón de opciones del detalle
        iHomeOptions.hideDetailOptionsButton(true);

        View content = inflater.inflate(R.layout.consulta_enviada_fragment, container, false);

        texto = (TextView) content.findViewById(R.id.tv_pregunta_enviada);
        mLoading = (ProgressBar) content.findViewById(R.id.enviando_pregunta);

        btVolver = (Button) content.findViewById(R.id.bt_volver_tras_pregunta);

        // Si se estaba recreando la actividad, volvemos a poner el TextView
        if(savedInstanceState != null) {
            // The restored visibilities are the View constants saved by onSaveInstanceState, so
            // the screen reappears in whichever of its two states it was in.
            texto.setText(savedInstanceState.getString("texto"));
            mLoading.setVisibility(savedInstanceState.getInt("visibility_loading"));
            btVolver.setVisibility(savedInstanceState.getInt("visibility_boton"));
            estadoRespuesta = savedInstanceState.getInt("estadoRespuesta");

            // The receiver's click listener belonged to the old button and is lost, so this one
            // picks its action from the saved state; with RESPUESTA_NO_RECIBIDA a click does
            // nothing, and a later broadcast replaces this listener.
            btVolver.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    switch(estadoRespuesta) {
                        case RESPUESTA_NO_RECIBIDA:
                            break;
                        case RESPUESTA_RECIBIDA_OK:
                            LocalBroadcastManager.getInstance(getActivity()).sendBroadcast(new Intent("com.lanrelor.telva.VOLVER_HOME"));

                            break;
                        case RESPUESTA_RECIBIDA_ERROR:
                            getActivity().onBackPressed();
                            break;
                        default:
                            break;
                    }
                }
            });
        } else {
            // With no saved state (a first creation, or a view rebuilt from the back stack) the
            // "sending" text and the progress bar are shown, and the button is hidden; a result
            // already recorded then replaces them as the receiver does.
            texto.setText(Html.fromHtml(getString(R.string.enviando_pregunta)));
            mLoading.setVisibility(View.VISIBLE);
            btVolver.setVisibility(View.GONE);
            // For example, if PREGUNTA_OK arrived while the view was destroyed, estadoRespuesta is
            // 1, so the receiver is called directly with a PREGUNTA_OK intent and redoes its
            // updates on the newly inflated widgets.
            if (estadoRespuesta != RESPUESTA_NO_RECIBIDA) {
                respuestaReceiver.onReceive(getActivity(), new Intent(estadoRespuesta == RESPUESTA_RECIBIDA_OK
                        ? "com.lanrelor.telva.PREGUNTA_OK" : "com.lanrelor.telva.PREGUNTA_ERROR"));
            }
        }

        return content;
    }

    @Override
    public void onDestroy() {
        // Matches the registration in onCreate, so the receiver stays registered for the whole
        // life of the fragment instance, not just its view.
        LocalBroadcastManager.getInstance(getActivity()).unregisterReceiver(respuestaReceiver);
        super.onDestroy();
    }

    /**
     * Receptor broadcast del resultado de la ejecución en segundo término de la consulta
     */
    private class RespuestaReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            // The action is compared as the argument of equals so a null action does not throw;
            // any other action leaves the state and the widgets unchanged.
            if("com.lanrelor.telva.PREGUNTA_OK".equals(intent.getAction())) {
                estadoRespuesta = RESPUESTA_RECIBIDA_OK;

                logManager.info("Recibida notificación de consulta enviada");

                texto.setText(Html.fromHtml(getString(R.string.pregunta_enviada)));
                mLoading.setVisibility(View.GONE);

                btVolver.setText(getString(R.string.volver_tras_pregunta));
                btVolver.setVisibility(View.VISIBLE);

                // The listener is set again on each result because the button's action differs
                // between success and error.
                btVolver.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        LocalBroadcastManager.getInstance(getActivity()).sendBroadcast(new Intent("com.lanrelor.telva.VOLVER_HOME"));
                    }
                });
            } else if("com.lanrelor.telva.PREGUNTA_ERROR".equals(intent.getAction())) {
                estadoRespuesta = RESPUESTA_RECIBIDA_ERROR;
                logManager.info("Notificación de envío erróneo de consulta");

                texto.setText(Html.fromHtml(getString(R.string.pregunta_error)));
                mLoading.setVisibility(View.GONE);

                btVolver.setText(getString(R.string.volver_tras_error));
                btVolver.setVisibility(View.VISIBLE);

                // After an error, going back lets the user return to the previous screen instead
                // of going home.
                btVolver.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        getActivity().onBackPressed();
                    }
                });
            }
        }
    }
}
