package com.lanrelor.telva.fragment;

import android.content.Intent;
import android.graphics.Typeface;
import android.graphics.drawable.Drawable;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v4.content.LocalBroadcastManager;
import android.text.Spannable;
import android.text.SpannableString;
import android.text.method.LinkMovementMethod;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.Animation;
import android.view.animation.Transformation;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.lanrelor.telva.MainActivity;
import com.lanrelor.telva.R;
import com.lanrelor.telva.dialog.TelvaDialog;
import com.lanrelor.telva.services.EnviarConsultaIntentService;
import com.lanrelor.telva.utils.TextUtils;

import java.util.regex.Matcher;
import java.util.regex.Pattern;

/**
 * Fragmento desde el que se crea la pregunta que se enviará.
 *
 */
public class EscribirConsultaFragment extends Fragment {

	//Layout principal
	private View contentLayout;
	//Elementos del layout
	private EditText etTitulo;
	private EditText etConsulta;
	private TextView tvEscogerCategoria;
	private LinearLayout desplegableCategorias;
	private TextView tvCategoriaAlimentacion;
	private TextView tvCategoriaBelleza;
	private TextView tvCategoriaModa;
	private CheckBox cbAceptoNormas;
	private Button btEnviar;
	//Elementos necesarios para la construccion de los mismos
	private Drawable drawable;

	private final int CATEGORIA_BELLEZA = 6;
	private final int CATEGORIA_ALIMENTACION = 5;
	private final int CATEGORIA_MODA = 2;

	/**
	 * 0 means no category has been chosen. Sending is blocked while it is 0, and it is neither
	 * saved nor restored.
	 */
	private int categoria = 0;
	private String tituloPregunta;
	private String pregunta;
	private String login;
	private String pass;
	
	
	//Metodo para recibir los argumentos de la activity contenedora
	public void setArguments (String user, String pass){
		this.login=user;
		this.pass=pass;
	}

	/**
	 * Metodo que guarda los los datos externos recibidos y los titulos y contenidos de las preguntas escritas
	 */
	@Override
	public void onSaveInstanceState(Bundle outState) {
		super.onSaveInstanceState(outState);

		// Login data is always saved so that onCreate can restore it after the fragment is
		// recreated.
		outState.putString("login", this.login);
		outState.putString("pass", this.pass);

		// An empty title is not saved, so getString returns null on restore and the field is left
		// as it is.
		if (this.etTitulo != null)
			if (!this.etTitulo.getText().toString().equals(""))
				outState.putString("tituloPregunta", this.etTitulo.getText().toString());


		if (this.etConsulta != null)
			if (!this.etConsulta.getText().toString().equals(""))
				outState.putString("pregunta", this.etConsulta.getText().toString());

		// If this key is absent, getBoolean returns false on restore and the box ends up
		// unchecked.
		if (this.cbAceptoNormas != null)
			outState.putBoolean("normas", this.cbAceptoNormas.isChecked());

		if (this.categoria != 0)
			outState.putInt("categoria", this.categoria);
	}

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		//Recoge los datos de login si existen
		if (savedInstanceState != null) {
			this.login = savedInstanceState.getString("login");
			this.pass = savedInstanceState.getString("pass");
		}

		((MainActivity) getActivity()).showWriteConsultButton(true);
	}

	/**
	 * Metodo que inicializa el fragment, realizando los inflados necesarios para rellenar los elementos del Layout.
	 */
	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {

		this.contentLayout = inflater.inflate(R.layout.escribir_consulta_fragment, container, false);

		// The views must be looked up before listeners are set or state is restored, because both
		// use these fields.
		this.initViews();
		
		this.setListeners();

		if (savedInstanceState != null) {
			//Titulo
			if (savedInstanceState.getString("tituloPregunta") != null) 
				this.etTitulo.setText(savedInstanceState.getString("tituloPregunta"));
			//Consulta
			if (savedInstanceState.getString("pregunta") != null) 
				this.etConsulta.setText(savedInstanceState.getString("pregunta"));
			//Estado del checkbox de las normas
			this.cbAceptoNormas.setChecked(savedInstanceState.getBoolean("normas"));
			//Categoria elegida
			if (savedInstanceState.getInt("categoria") != 0) {
				categoria = savedInstanceState.getInt("categoria");
				
				switch (this.categoria) {
				case CATEGORIA_MODA:
					//Se personalizan los titulos redirigiendo a los 'strings'
					this.tvEscogerCategoria.setText(this.getString(R.string.categoria_moda));
					this.tvEscogerCategoria.setTypeface(null, Typeface.BOLD);
					this.tvCategoriaAlimentacion.setCompoundDrawablesWithIntrinsicBounds(null, null, null, null);
					this.tvCategoriaBelleza.setCompoundDrawablesWithIntrinsicBounds(null, null, null, null);
					this.tvCategoriaModa.setCompoundDrawablesWithIntrinsicBounds(null, null, drawable, null);
					break;
				case CATEGORIA_BELLEZA:
					//Se personalizan los titulos redirigiendo a los 'strings'
					this.tvEscogerCategoria.setText(this.getString(R.string.categoria_belleza));
					this.tvEscogerCategoria.setTypeface(null, Typeface.BOLD);
					this.tvCategoriaAlimentacion.setCompoundDrawablesWithIntrinsicBounds(null, null, null, null);
					this.tvCategoriaBelleza.setCompoundDrawablesWithIntrinsicBounds(null, null, drawable, null);
					this.tvCategoriaModa.setCompoundDrawablesWithIntrinsicBounds(null, null, null, null);
					break;
				case CATEGORIA_ALIMENTACION:
					//Se personalizan los titulos redirigiendo a los 'strings'
					this.tvEscogerCategoria.setText(this.getString(R.string.categoria_alimentacion));
					this.tvEscogerCategoria.setTypeface(null, Typeface.BOLD);
					this.tvCategoriaAlimentacion.setCompoundDrawablesWithIntrinsicBounds(null, null, drawable, null);
					this.tvCategoriaBelleza.setCompoundDrawablesWithIntrinsicBounds(null, null, null, null);
					this.tvCategoriaModa.setCompoundDrawablesWithIntrinsicBounds(null, null, null, null);
					break;
				}
			}
		}//end if savedInstanceState's not null

		//Crea el texto link para la pregunta de aceptar las normas.
		//Una de las frases no es enlace.
		TextView mTvNormas = (TextView) this.contentLayout.findViewById(R.id.tv_ver_normas);
		// The text is cleared first so that only the two spans appended below are shown.
		mTvNormas.setText("");
		mTvNormas.setLinksClickable(true);
		// Without a LinkMovementMethod, clicks on the link spans would not reach their listeners.
		mTvNormas.setMovementMethod(LinkMovementMethod.getInstance());

		//Crea las frases que van a funcionar a modo de enlace en cada caso
		SpannableString normas1 = TextUtils.makeLinkSpan("Estoy de acuerdo con ", false, new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				//Cambia el estado del checkbox, marcándolo o desmarcándolo según el estado actual.
				EscribirConsultaFragment.this.cbAceptoNormas.setChecked(!EscribirConsultaFragment.this.cbAceptoNormas.isChecked());
			}

		}, null);
		
		normas1.setSpan(0, 0, normas1.length(), Spannable.SPAN_INCLUSIVE_EXCLUSIVE);
		mTvNormas.append(normas1);
		
		SpannableString normas2 = TextUtils.makeLinkSpan("las normas", true, new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				//Crea un dialog para mostrar las normas
				TelvaDialog normas = new TelvaDialog(getActivity(), getString(R.string.normas_titulo), getString(R.string.normas_de_participacion), null);
				normas.show();
			}

		}, null);
		mTvNormas.append(normas2);
		
		return this.contentLayout;
	}

	/**
	 * Inicia todos los elementos del layout
	 */
	private void initViews() {
		this.etTitulo = (EditText) this.contentLayout.findViewById(R.id.et_titulo_consulta);
		this.etConsulta = (EditText) this.contentLayout.findViewById(R.id.et_consulta);

		this.tvEscogerCategoria = (TextView) this.contentLayout.findViewById(R.id.escoge_categoria);

		this.desplegableCategorias = (LinearLayout) this.contentLayout.findViewById(R.id.desplegable_categorias);
		this.tvCategoriaAlimentacion = (TextView) this.desplegableCategorias.findViewById(R.id.categoria_alimentacion);
		this.tvCategoriaBelleza = (TextView) this.desplegableCategorias.findViewById(R.id.categoria_belleza);
		this.tvCategoriaModa = (TextView) this.desplegableCategorias.findViewById(R.id.categoria_moda);

		this.cbAceptoNormas = (CheckBox) this.contentLayout.findViewById(R.id.acepto_normas);

		this.btEnviar = (Button) this.contentLayout.findViewById(R.id.button_enviar_consulta);

		//Inicia un elemento usado en el layout
		this.drawable = getResources().getDrawable(R.drawable.check_lista);
	}
	
	/**
	 * Establece todos los listener de los elementos del layout
	 */
	private void setListeners() {
		this.tvEscogerCategoria.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				//LLama al metodo para mostrar/ocultar las diferentes categorias posibles
				toggleDesplegableCategorias();
			}
		});

		this.tvCategoriaAlimentacion.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				//Establece categoria alimentacion como la elegida
				categoria = CATEGORIA_ALIMENTACION;
				//Se personalizan los titulos redirigiendo a los 'strings'
				tvEscogerCategoria.setText(getString(R.string.categoria_alimentacion));
				//Marcándose en negrita
				tvEscogerCategoria.setTypeface(null, Typeface.BOLD);
				//Se cuadra el estilo de los elementos de la lista para mostrar la seleccionado.
				tvCategoriaAlimentacion.setCompoundDrawablesWithIntrinsicBounds(null, null, drawable, null);
				tvCategoriaBelleza.setCompoundDrawablesWithIntrinsicBounds(null, null, null, null);
				tvCategoriaModa.setCompoundDrawablesWithIntrinsicBounds(null, null, null, null);
				//LLama al metodo para ocultar el despegable
				toggleDesplegableCategorias();
			}
		});

		this.tvCategoriaBelleza.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				//Establece categoria belleza como la elegida
				categoria = CATEGORIA_BELLEZA;
				//Se personalizan los titulos redirigiendo a los 'strings'
				tvEscogerCategoria.setText(getString(R.string.categoria_belleza));
				//Marcándose en negrita
				tvEscogerCategoria.setTypeface(null, Typeface.BOLD);
				//Se cuadra el estilo de los elementos de la lista para mostrar la seleccionado.
				tvCategoriaAlimentacion.setCompoundDrawablesWithIntrinsicBounds(null, null, null, null);
				tvCategoriaBelleza.setCompoundDrawablesWithIntrinsicBounds(null, null, drawable, null);
				tvCategoriaModa.setCompoundDrawablesWithIntrinsicBounds(null, null, null, null);
				//LLama al metodo para ocultar el despegable
				toggleDesplegableCategorias();
			}
		});

		this.tvCategoriaModa.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				//Establece categoria moda como la elegida
				categoria = CATEGORIA_MODA;
				//Se personalizan los titulos redirigiendo a los 'strings'
				tvEscogerCategoria.setText(getString(R.string.categoria_moda));
				//Marcándose en negrita
				tvEscogerCategoria.setTypeface(null, Typeface.BOLD);
				//Se cuadra el estilo de los elementos de la lista para mostrar la seleccionado.
				tvCategoriaAlimentacion.setCompoundDrawablesWithIntrinsicBounds(null, null, null, null);
				tvCategoriaBelleza.setCompoundDrawablesWithIntrinsicBounds(null, null, null, null);
				tvCategoriaModa.setCompoundDrawablesWithIntrinsicBounds(null, null, drawable, null);
				//LLama al metodo para ocultar el despegable
				toggleDesplegableCategorias();
			}
		});
		
		this.btEnviar.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				//Comprueba todos los valores del formulario y avisa de cualquier problema una vez un usuario pulsa en enviar
				
				if (!cbAceptoNormas.isChecked()) {
					// The checks run in a fixed order and stop at the first failure. Rules and
					// category problems show a toast, while text problems are marked on the field
					// itself.
					Toast.makeText(getActivity(), getString(R.string.normas_no_aceptadas), Toast.LENGTH_LONG).show();
					return;
				}
				
				if (categoria == 0) {
					Toast.makeText(getActivity(), getString(R.string.categoria_no_seleccionada), Toast.LENGTH_LONG).show();
					return;
				}

				// Only an exactly empty string is rejected here. Text made only of spaces passes
				// this check and is caught by the letter check below instead.
				if (etTitulo.getText().toString().equals("")) {
					etTitulo.setError(getString(R.string.titulo_vacio));
					etTitulo.requestFocus();
					// The other field's error is cleared so that only one error message shows at a
					// time.
					etConsulta.setError(null);
					return;
				}

				if (etConsulta.getText().toString().equals("")) {
					etConsulta.setError(getString(R.string.pregunta_vacia));
					etConsulta.requestFocus();
					etTitulo.setError(null);
					return;
				}

				// Each field needs at least one unaccented ASCII letter somewhere. "a1" passes,
				// but "¿?" or "ñ" alone is rejected.
				Pattern pattern = Pattern.compile("[A-Za-z]+");
				Matcher matcher = pattern.matcher(etTitulo.getText());
				if (!matcher.find()) {
					etTitulo.setError(getString(R.string.titulo_no_valido));
					etTitulo.requestFocus();
					etConsulta.setError(null);
					return;
				}

				matcher = pattern.matcher(etConsulta.getText());
				if (!matcher.find()) {
					etConsulta.setError(getString(R.string.pregunta_no_valida));
					etConsulta.requestFocus();
					etTitulo.setError(null);
					return;
				}

				//Obtiene los valores del formulario ya comprobados
				tituloPregunta = etTitulo.getText().toString();
				pregunta= etConsulta.getText().toString();
				//Se borran posibles errores si los hubiera
				etConsulta.setError(null);
				etTitulo.setError(null);
				
				//Se llama a un IntentService para enviar la consulta en segundo plano

				Intent mIntent = new Intent (getActivity(), EnviarConsultaIntentService.class);

				//Se introducen todos los parametros necesarios para crear la pregunta
				mIntent.putExtra("mCategoria", categoria);
				mIntent.putExtra("user", login);
				mIntent.putExtra("pass", pass);
				mIntent.putExtra("titulo", tituloPregunta);
				mIntent.putExtra("pregunta", pregunta);
				
				//Se inicia el servicio en segundo plano
				getActivity().startService(mIntent);

				//Se avisa mediante un broadcast local de que la pregunta se ha enviado
				Intent mIntentBroadcast = new Intent("com.lanrelor.telva.PREGUNTA_ENVIADA");
				// This is sent as soon as the service is started, so it does not report whether
				// the send itself succeeded.
				LocalBroadcastManager.getInstance(getActivity()).sendBroadcast(mIntentBroadcast);
			}
		}); 
	}
	
	/**
	 * Metodo para mostrar/ocultar la lista de seleccion de categorias
	 */
	private void toggleDesplegableCategorias () {
		// The current visibility decides the direction. Collapse ends with the list GONE, so the
		// next call expands it.
		if (this.desplegableCategorias.getVisibility() == View.VISIBLE) { 
			collapse(this.desplegableCategorias); 
		} else { 
			// This brings the list to the front so it draws over the sibling views while it is
			// open.
			this.desplegableCategorias.bringToFront(); 
			expand(this.desplegableCategorias); 
		} 
		this.contentLayout.invalidate(); 
	}

	/**
	 * Metodo para expandir la lista de seleccion de categorias
	 */
	private void expand(final View view) {
		// The natural height is measured here so that the animation knows the height to grow to.
		view.measure(LinearLayout.LayoutParams.MATCH_PARENT,  ViewGroup.LayoutParams.WRAP_CONTENT);
		final int targetHeight = view.getMeasuredHeight();

		// The height starts at 0 so the first frame does not flash the list at full size.
		view.getLayoutParams().height = 0;
		Animation a = new Animation(){ 
			@Override 
			protected void applyTransformation(float interpolatedTime, Transformation t) {
				// The list becomes visible only once the animation has started, with the height
				// still 0.
				if (interpolatedTime == 0)
					view.setVisibility(View.VISIBLE);

				// For example, with a target of 200 px the height is 100 px halfway through. On
				// the last frame it becomes WRAP_CONTENT so the list can still resize afterwards.
				view.getLayoutParams().height = interpolatedTime == 1 ? ViewGroup.LayoutParams.WRAP_CONTENT : (int)(targetHeight * interpolatedTime);
				view.requestLayout(); 
			} 
			// Returning true tells the framework that the layout bounds change on every frame.
			@Override public boolean willChangeBounds() {
				return true;
			}
		}; 

		a.setDuration(300); 
		view.startAnimation(a);
	}

	/**
	 * Metodo para colapsar la lista de seleccion de categorias
	 */
	private void collapse(final View view) { 
		// This reuses the last measured height. For example, 200 px at a quarter of the way
		// through gives 150 px.
		final int initialHeight = view.getMeasuredHeight();  
		Animation a = new Animation(){ 
			@Override protected void applyTransformation(float interpolatedTime, Transformation t) {
				// The height is left at its last value, and expand resets it to 0 before the next
				// opening.
				if(interpolatedTime == 1) { 
					view.setVisibility(View.GONE); 
				} else { 
					view.getLayoutParams().height = initialHeight - (int)(initialHeight * interpolatedTime); 
					view.requestLayout(); 
				}
			} 
			@Override public boolean willChangeBounds() {
				return true; 
			} 
		};

		// The duration matches expand so that opening and closing take the same time.
		a.setDuration(300); // 300 ms 
		view.startAnimation(a); 
	}

}
