/*
 * Collects a user name and password, hands them to LoginIntentService and waits for its answer as
 * a local broadcast. The receiver is registered when the view is created and unregistered when it
 * is destroyed, so results only reach a fragment that has a view. On success, the credentials are
 * written to the "usuario" preferences and a follow-up broadcast, chosen by nextScreen, tells the
 * next screen to proceed. On failure, the fields are cleared and an error message is shown.
 * setArguments(int, int) must run before the first display, and the saved state carries
 * nextScreen, codConcurso and any typed text across recreation.
 */
package com.lanrelor.telva.fragment;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.net.Uri;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v4.content.LocalBroadcastManager;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.ViewGroup;
import android.view.inputmethod.EditorInfo;
import android.widget.Button;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.lanrelor.telva.MainActivity;
import com.lanrelor.telva.R;
import com.lanrelor.telva.dialog.LoadingDialog;
import com.lanrelor.telva.services.LoginIntentService;
import com.lanrelor.telva.utils.TrackingHelper;

public class LoginFragment extends Fragment{

    /**
     * Values of nextScreen: they pick the intro text and the broadcast that follows a successful
     * login. Any other value leaves the intro text as the layout set it and sends no follow-up
     * broadcast.
     */
    public static final int CONSULTORIO = 1;
    public static final int CONCURSOS = 2;

    private EditText mEtUser;
    private EditText mEtPass;
    private TextView mTvLoginError;
    private LinearLayout layoutLoginError;
    private int nextScreen;
    /**
     * Only forwarded in the LOGIN_CONCURSOS broadcast as cod_concurso.
     */
    private int codConcurso;
    /**
     * Created anew for each login attempt and dismissed by the receiver when any result arrives.
     */
    private LoadingDialog dialog;
    /**
     * A single instance per fragment, so registration and unregistration refer to the same
     * receiver.
     */
    private final LoginReceiver loginReceiver = new LoginReceiver();


	/**
	 * Overload separate from Fragment.setArguments(Bundle); the values live only in fields and
	 * survive recreation through onSaveInstanceState.
	 */
	public void setArguments(int screen, int cod_concurso) {
		this.nextScreen = screen;
		this.codConcurso = cod_concurso;
	}

    @Override
    public void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        outState.putInt("nextScreen", this.nextScreen);
        outState.putInt("codConcurso", this.codConcurso);
        // Empty fields are not saved, so on restore the null checks leave them as inflated.
        if (mEtUser != null && !mEtUser.getText().toString().equals("")) {
            outState.putString("user", mEtUser.getText().toString());
        }
        if (mEtPass != null && !mEtPass.getText().toString().equals("")) {
            outState.putString("pass", mEtPass.getText().toString());
        }
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
    	
    	super.onCreateView(inflater, container, savedInstanceState);
    	
        // Listens for all three outcomes of LoginIntentService on the app-local bus; registered
        // here and removed in onDestroyView, giving one registration per view.
        IntentFilter iFilter = new IntentFilter("com.lanrelor.telva.LOGIN_VALIDO");
        iFilter.addAction("com.lanrelor.telva.LOGIN_INVALIDO");
        iFilter.addAction("com.lanrelor.telva.LOGIN_ERROR");
        LocalBroadcastManager.getInstance(getActivity()).registerReceiver(loginReceiver, iFilter);
        // Creo el layout
        View layout = inflater.inflate(R.layout.login_fragment, container, false);
        // Cojo las referencias a los campos de usuario y contraseña
        mEtUser = (EditText) layout.findViewById(R.id.et_usuario);
        mEtPass = (EditText) layout.findViewById(R.id.et_password);

        // Recupero el estado guardado
        if (savedInstanceState != null) {
            this.nextScreen = savedInstanceState.getInt("nextScreen");
            // Falls back to the current value when the key is absent.
            this.codConcurso = savedInstanceState.getInt("codConcurso", this.codConcurso);
            if(savedInstanceState.getString("user") != null) {
                mEtUser.setText(savedInstanceState.getString("user"));
            }
            if(savedInstanceState.getString("pass") != null) {
                mEtPass.setText(savedInstanceState.getString("pass"));
            }
        }

        // Establezco el texto de la pantalla
        TextView textoIntroduccion = (TextView) layout.findViewById(R.id.texto_consulta);
        if(this.nextScreen == CONSULTORIO) {
            textoIntroduccion.setText(getString(R.string.texto_consulta));
        } else if(this.nextScreen == CONCURSOS){
            textoIntroduccion.setText(getString(R.string.texto_concursos));
        }

        // Si pulsamos en 'hecho' del teclado, equivale a pulsar el boton de login
        mEtPass.setImeActionLabel(getString(R.string.login), KeyEvent.KEYCODE_ENTER);
        // Returning false keeps the default IME handling even after login() has run.
        mEtPass.setOnEditorActionListener(new TextView.OnEditorActionListener() {
            @Override
            public boolean onEditorAction(TextView v, int actionId, KeyEvent event) {
                if (actionId == EditorInfo.IME_ACTION_DONE) {
                    login();
                }
                return false;
            }
        });

        // Botón de login
        Button mBtLogin = (Button) layout.findViewById(R.id.button_login);
        final TextView mTvForgotPassword = (TextView) layout.findViewById(R.id.forget_pass);
        final TextView mTvRegistro = (TextView) layout.findViewById(R.id.tv_registro);
        layoutLoginError = (LinearLayout) layout.findViewById(R.id.login_error);
        mTvLoginError = (TextView) layout.findViewById(R.id.et_login_error);
        mBtLogin.setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View v) {
                //Instrucciones a ejecutar cuando se hace click en el boton
                login();
            }
        });
        mTvForgotPassword.setOnClickListener(new OnClickListener() {
			@Override
			public void onClick(View v) {
                // Opens the page in an outside browser and then records the click as an exit link,
                // using the label text.
                Intent browserIntent = new Intent(Intent.ACTION_VIEW, Uri.parse("http://app.magazine.example/registro/olvido_clave.html"));
                startActivity(browserIntent);
                TrackingHelper.tracklink("http://app.magazine.example/registro/olvido_clave.html", TrackingHelper.LINK_TYPE.LINK_TYPE_EXIT, mTvForgotPassword.getText().toString());
            }
        });
        mTvRegistro.setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View v) {
                Intent browser = new Intent(Intent.ACTION_VIEW, Uri.parse("http://app.magazine.example/registro/registro.html"));
                startActivity(browser);
                TrackingHelper.tracklink("http://app.magazine.example/registro/registro.html", TrackingHelper.LINK_TYPE.LINK_TYPE_EXIT, mTvRegistro.getText().toString());
            }
        });
        return layout;
    }


    /**
     * Método que, a la hora de hacer login con un usuario, identifica
     * una situación de error si:
     *      1. Alguno de los campos user o pass están en blanco
     * En otro caso, lanza el servicio de login con las credenciales
     * introducidas.
     */
    private void login() {
        String user = mEtUser.getText().toString();
        String pass = mEtPass.getText().toString();

        // The user field is checked first, so with both fields empty only the user field shows an
        // error. Each branch clears the other field's error so that one message shows at a time.
        if(user.equals("")) {
            mEtUser.requestFocus();
            mEtUser.setError(getString(R.string.introduce_usuario));
            mEtPass.setError(null);
        } else if(pass.equals("")) {
            mEtPass.requestFocus();
            mEtPass.setError(getString(R.string.introduce_password));
            mEtUser.setError(null);
        } else {
            mEtPass.setError(null);
            mEtUser.setError(null);
            // The dialog stays up until LoginReceiver dismisses it on any of the three result
            // broadcasts.
            this.dialog = new LoadingDialog(getActivity(), getString(R.string.identificando));
            dialog.show();
            // Credentials go to the service as extras; the answer comes back asynchronously
            // through loginReceiver.
            Intent intent = new Intent(getActivity(), LoginIntentService.class);
            intent.putExtra("user", user);
            intent.putExtra("pass", pass);
            getActivity().startService(intent);
        }
    }

    @Override
    public void onResume() {
        super.onResume();
        TrackingHelper.startActivity(getActivity());
    }

    @Override
    public void onPause() {
        super.onPause();
        TrackingHelper.stopActivity();
    }

    @Override
    public void onDestroyView() {
        LocalBroadcastManager.getInstance(getActivity()).unregisterReceiver(loginReceiver);
        super.onDestroyView();
    }

    /**
     * Clase que, dependiendo del resultado del login, guarda las
     * credenciales y avisa a la pantalla siguiente, o muestra el
     * mensaje de error correspondiente.
     */
    private class LoginReceiver extends BroadcastReceiver {

        @Override
        public void onReceive(Context context, Intent intent) {
            // Dismissed first for every action; null if no login has been started in this
            // instance.
            if(dialog != null) {
                dialog.dismiss();
            }
            if("com.lanrelor.telva.LOGIN_VALIDO".equals(intent.getAction())) {
                TrackingHelper.trackLogin();
                layoutLoginError.setVisibility(View.GONE);
                // The fields are read again when the answer arrives, rather than reusing the
                // values sent with the request.
                String user = mEtUser.getText().toString();
                String pass = mEtPass.getText().toString();
                SharedPreferences prefs = getActivity().getSharedPreferences("usuario", Context.MODE_PRIVATE);
                SharedPreferences.Editor editor = prefs.edit();
                editor.putString("user", user);
                editor.putString("pass", pass);
                editor.commit();
                ((MainActivity) getActivity()).showLogoutButton(true);
                // CONSULTORIO sends a bare broadcast, while CONCURSOS also carries cod_concurso
                // and the credentials; other values send nothing.
                if(nextScreen == CONSULTORIO) {
                    LocalBroadcastManager.getInstance(getActivity()).sendBroadcast(new Intent("com.lanrelor.telva.LOGIN_CONSULTORIO"));
                } else if (nextScreen == CONCURSOS) {
                    Intent i = new Intent("com.lanrelor.telva.LOGIN_CONCURSOS");
                    i.putExtra("cod_concurso", codConcurso);
                    i.putExtra("user", user);
                    i.putExtra("pass", pass);
                    LocalBroadcastManager.getInstance(getActivity()).sendBroadcast(i);
                }
            } else if("com.lanrelor.telva.LOGIN_INVALIDO".equals(intent.getAction())) {
                // Invalid credentials and service errors are handled alike apart from the message:
                // both fields are cleared, the error panel is shown and focus returns to the user
                // field.
                mEtUser.setText("");
                mEtPass.setText("");
                layoutLoginError.setVisibility(View.VISIBLE);
                mTvLoginError.setText(getText(R.string.bad_password));
                mEtUser.requestFocus();
            } else if("com.lanrelor.telva.LOGIN_ERROR".equals(intent.getAction())) {
                mEtUser.setText("");
                mEtPass.setText("");
                layoutLoginError.setVisibility(View.VISIBLE);
                mTvLoginError.setText(getText(R.string.login_error));
                mEtUser.requestFocus();
            }

        }
    }


}
