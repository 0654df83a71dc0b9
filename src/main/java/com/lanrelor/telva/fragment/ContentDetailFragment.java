package com.lanrelor.telva.fragment;

import android.annotation.TargetApi;
import android.app.Activity;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Build;
import android.os.Bundle;
import android.os.CountDownTimer;
import android.support.v4.app.Fragment;
import android.support.v4.content.LocalBroadcastManager;
import android.support.v4.view.ViewPager;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewTreeObserver;
import android.view.animation.Animation;
import android.view.animation.Transformation;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.lanrelor.telva.R;
import com.lanrelor.telva.TelvaApplication;
import com.lanrelor.telva.adapter.PublicationPagerAdapter;
import com.lanrelor.telva.database.GestorDB;
import com.lanrelor.telva.dialog.LoadingDialog;
import com.lanrelor.telva.dialog.TelvaDialog;
import com.lanrelor.telva.interfaz.IHomeOptions;
import com.lanrelor.telva.interfaz.IOnClickFotoZoom;
import com.lanrelor.telva.interfaz.IOnClickLinkItem;
import com.lanrelor.telva.interfaz.IOnClickVideoItem;
import com.lanrelor.telva.modelo.Favorito;
import com.lanrelor.telva.modelo.Publication;
import com.lanrelor.telva.services.GetPublicationsIntentService;
import com.lanrelor.telva.utils.ConnectivityUtils;
import com.lanrelor.telva.utils.TelvaUtils;
import com.lanrelor.telva.utils.TrackingHelper;
import com.lanrelor.utils.logmanager.LogManager;

import java.util.ArrayList;
import java.util.List;

/** Este fragmento maneja la logica del contenido de una sección */
public class ContentDetailFragment extends Fragment {

	/** Referencia a gestor de logs */
	private final LogManager logManager = new LogManager(ContentDetailFragment.class.getName());
	/** Guardar el ancho de la pantalla */
	private float screenWidth;
	/** Guardar el maximo ancho de los capos */
	private int maxWidth;
	/** Lista de publicaciones */
	private List<Publication> publications;
	/** Titulo de la pagina */
	private String barTitle;
	/** Vista raíz del fragment */
	private RelativeLayout content;
	/** Contenedor del título de la barra */
	private LinearLayout layoutTitle, layoutNumeracion, layoutPuntos;
	/** Titulo de la pagina */
	private TextView topBarText, itemNumberText;
	/** Vistas de la barra de adjustView */
	private View adjustView, adjustStar, adjustShare, adjustFontMinus, adjustFontPlus;
	/** ViewPager que contiene el contenido */
	private ViewPager pager;
	/** Pager adapter */
	private PublicationPagerAdapter adapter;
	/** Index de la página */
	private int index;
	/** Categoria de donde provienen las publicaciones */
	private int categoria;
	/** Publicación a la que acceder si no hemos obtenido las publicaciones con el servicio */
	private Publication publication;
	/** Nombre de la seccion */
	private String nombreSeccion;
	/** Nombre de la subseccion */
	private String nombreSubseccion;
	/** Indica si se ha llegado a este fragment a traves de un enlace directo aún sin resolver */
	private boolean fromHome = false;
	/** Indica si los articulos necesitados han sido descargados desde un servicio */
	private boolean serviceNeeded = false;
	/** Temporizador */
	private CountDownTimer timer;
	/** Dialog para las cargas o descargas */
	private LoadingDialog loadingDialog;
	/** Contenedor de los articulos */
	private LinearLayout llContenido;
	/** Interface para la acción de hacer click sobre una foto */
	private IOnClickFotoZoom iOnClickFotoZoom;
	/** Interface para la acción de hacer click sobre un video */
	private IOnClickVideoItem iOnClickVideoItem;
	/** Interface para la acción de hacer click sobre un link del articulo */
	private IOnClickLinkItem iOnClickLinkItem;
	/** Interface para acceder a las opciones del menu de la actividad */
	private IHomeOptions iHomeOptions;
	/** Receiver para recibir las acciones del menu */
	private final MenuReceiver menuReceiver = new MenuReceiver();
	/** Receiver para las publicaciones obtenidas de servicio */
	private final ObtencionPublicacionesReceiver publicacionesReceiver = new ObtencionPublicacionesReceiver();

	/** Se le pasan al fragment los parámetros mínimos para que funcione */
	public void setArguments(List<Publication> publications, int index, String bar_title) {
		this.publications = publications;
		this.barTitle = bar_title;
		this.index = index;
		fromHome = false;

		// Obtener la categoria de la página a mostrar
		int[] category = GestorDB.getInstance(getActivity()).getCategoryByLink(publications.get(index).getLink());
		this.categoria = category[0];
	}

	/** Se le pasan al fragment los parámetros mínimos para acceder directamente a una publicación */
	public void setDirectLink(int categoria, Publication publication) {
		this.categoria = categoria;
		this.publication = publication;
		this.fromHome = true;
	}

	@Override
	public void onAttach(Activity activity) {
		// All these interfaces are optional, except that iHomeOptions is called unconditionally in
		// onCreateView. The host activity must therefore implement IHomeOptions.
		if (activity instanceof IOnClickFotoZoom) {
			iOnClickFotoZoom = (IOnClickFotoZoom) activity;
		}
		if (activity instanceof IOnClickVideoItem) {
			iOnClickVideoItem = (IOnClickVideoItem) activity;
		}
		if (activity instanceof IOnClickLinkItem) {
			iOnClickLinkItem = (IOnClickLinkItem) activity;
		}

		if (activity instanceof IHomeOptions) {
			iHomeOptions = (IHomeOptions) activity;
		}

		// Used later to convert the numbering width into the maximum title width.
		screenWidth = TelvaUtils.getScreenWidth(activity);

		super.onAttach(activity);
	}

	@Override
	public void onSaveInstanceState(Bundle outState) {
		// Guardar la lista de publicaciones
		ArrayList<Publication> lista = new ArrayList<>(publications);
		// The list is copied because the Bundle needs an ArrayList. publications must not be null
		// at this point.
		outState.putParcelableArrayList("publications", lista);
		// Guarda el titulo de la barra
		outState.putString("title", barTitle);
		// Guarda el index del articulo a mostrar
		outState.putInt("index", index);

		super.onSaveInstanceState(outState);
	}

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		if (savedInstanceState != null) {
			// Recuperar la lista de publicaciones
			publications = savedInstanceState.getParcelableArrayList("publications");
			// Recuperar el titulo de la barra
			barTitle = savedInstanceState.getString("title");
			// Recuperamos el index del articulo a mostrar
			index = savedInstanceState.getInt("index");

			// Restored state takes priority over a direct link. fromHome is cleared so
			// onCreateView does not query the database or start the download again.
			fromHome = false;
			serviceNeeded = false;
		}
	}

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		// Recoger la interfaz
		content = (RelativeLayout) inflater.inflate(R.layout.content_detail_fragment, container, false);

		// Recoger el contenedor de la publicación
		llContenido = ((LinearLayout) content.findViewById(R.id.ll_contenido_publicacion));

		if (savedInstanceState != null) {
			// Recuperar la lista de publicaciones
			publications = savedInstanceState.getParcelableArrayList("publications");
			// Recuperar el titulo de la barra
			barTitle = savedInstanceState.getString("title");
			// Recuperamos el index del articulo a mostrar
			index = savedInstanceState.getInt("index");

			fromHome = false;
			serviceNeeded = false;
		}

		// Mostrar el botón de opciones del detalle
		iHomeOptions.hideDetailOptionsButton(false);

		// Registrar el receiver para las acciones del menu
		LocalBroadcastManager.getInstance(getActivity()).registerReceiver(menuReceiver,
				new IntentFilter("com.lanrelor.telva.MOSTRAR_MENU"));

		// Registrar el broadcast receiver
		LocalBroadcastManager.getInstance(getActivity()).registerReceiver(publicacionesReceiver,
				new IntentFilter("com.lanrelor.telva.PUBLICACIONES_OBTENIDAS_OK"));
		// One receiver listens for both the success action and the error action; onReceive tells
		// them apart by action.
		LocalBroadcastManager.getInstance(getActivity()).registerReceiver(publicacionesReceiver,
				new IntentFilter("com.lanrelor.telva.PUBLICACIONES_OBTENIDAS_ERROR"));

		// Comprobar si hay que descargar los artículos del servidor
		if (fromHome) {
			boolean categoryInDB = (GestorDB.getInstance(getActivity()).isCategoryInDatabase(categoria, 0));

			if (categoryInDB) {
				// Obtenemos la lista de puclicaciones de la base de datos
				publications = GestorDB.getInstance(getActivity()).getAllPublications(categoria, 0);
				// Obtenemos el titulo de la caja de la base de datos
				barTitle = GestorDB.getInstance(getActivity()).getTitleByCategory(categoria, 0);

				// Obtenemos el index de la publicación
				index = publications.indexOf(publication);
				// indexOf gives -1 when the direct-link publication is not among those stored.
				// Appending it as the last page keeps index valid for the pager and for
				// publications.get(index).
				if (index == -1) {
					publications.add(publication);
					index = publications.indexOf(publication);
				}

				serviceNeeded = false;
			} else {
				// The requested publication is shown alone until the download replaces the list.
				publications = new ArrayList<>();
				publications.add(publication);
				// Obtenemos el titulo de la caja de la base de datos
				barTitle = GestorDB.getInstance(getActivity()).getTitleByCategory(categoria, 0);
				// Descargar el resto de artículos
				if (ConnectivityUtils.isConnected(getActivity())) {
					// Show the dialog while downloading
					loadingDialog = new LoadingDialog(getActivity(), getActivity().getString(R.string.descargando_noticias));
					loadingDialog.show();

					// Obtener el XML de la categoria
					String xml = GestorDB.getInstance(getActivity()).getXMLByCategory(categoria, 0);

					// Lanzar el servicio de descarga y esperar su respuesta
					Intent service = new Intent(getActivity(), GetPublicationsIntentService.class);
					service.putExtra("xml", xml);
					service.putExtra("mCategoria", categoria);
					getActivity().startService(service);

					serviceNeeded = true;
				} else {
					// Si no hay conexión pintar solo la publicación que queremos mostrar y avisar al usuario
					// NOTA: Al pasar directamente una publicación, nunca existirán multiples publicaciones
					index = 0;

					serviceNeeded = false;

					// Mostrar el mensaje al usuario
					TelvaDialog dialog = new TelvaDialog(getActivity(), getActivity()
							.getString(R.string.dialog_error_no_connection_publications), null);
					dialog.show();
				}
			}
		}

		// When a download was started, the views are built later by
		// ObtencionPublicacionesReceiver. Building them here would show an incomplete list.
		if (!serviceNeeded) {
			inicializarContenido();
		}

		return content;
	}

	/** Inicializa los elementos una vez se tengan todos los articulos necesarios */
	private void inicializarContenido() {
		// El enlace directo queda resuelto: una vista posterior conserva la lista y la página
		fromHome = false;
		// Inicializar todos los componentes necesarios y sus listeners
		initViews(content);
		// Inicializar los botones del panel
		initializeOptionsViews();

		// Pintar el punto correspondiente al número de página
		pintarPuntos(index);

		// Colocar el título
		colocarTitulo();
	}

	@Override
	public void onResume() {
		super.onResume();
		// Iniciar el seguimiento
		TrackingHelper.startActivity(getActivity());

		// Obtenemos seccion y subseccion
		if (barTitle.contains("»")) {
			nombreSeccion = barTitle.substring(0, barTitle.indexOf("»")).trim();
			nombreSubseccion = barTitle.substring(barTitle.indexOf("»") + 1).trim();

			// Obtenemos nombre noticia
			String nombreNoticia;
			// publications can be null only if no list was ever set or restored. In that case the
			// single direct-link publication is tracked.
			if (publications != null) {
				nombreNoticia = publications.get(index).getTitle();
			} else {
				nombreNoticia = publication.getTitle();
			}

			// Trackear noticia
			TrackingHelper.trackPantalla(nombreSeccion, nombreSubseccion, System.currentTimeMillis(),
					"Noticia normal", null, nombreNoticia, null);
		} else {
			// Obtenemos nombre noticia
			String nombreNoticia = publications.get(index).getTitle();

			// Trackear noticia
			TrackingHelper.trackPantalla(barTitle, null, System.currentTimeMillis(), "Noticia normal", null,
					nombreNoticia, null);
		}

	}

	@Override
	public void onPause() {
		// Detener el seguimiento
		TrackingHelper.stopActivity();
		super.onPause();
	}

	@Override
	public void onDestroyView() {
		// Unregisters what onCreateView registered and closes the dialog it showed. Each new view
		// registers both receivers again, so this must stay paired with view destruction.
		LocalBroadcastManager.getInstance(getActivity()).unregisterReceiver(menuReceiver);
		LocalBroadcastManager.getInstance(getActivity()).unregisterReceiver(publicacionesReceiver);
		if (loadingDialog != null)
			loadingDialog.dismiss();
		super.onDestroyView();
	}

	/** Recoger los elementos del layout e inicializarlos */
	private void initViews(View view) {
		// Recoger el panel para ajustar las opciones
		adjustView = view.findViewById(R.id.content_detail_options_bar);
		adjustStar = adjustView.findViewById(R.id.content_detail_star);
		adjustShare = adjustView.findViewById(R.id.content_detail_share);
		adjustFontMinus = adjustView.findViewById(R.id.content_detail_font_minus);
		adjustFontPlus = adjustView.findViewById(R.id.content_detail_font_plus);

		// Recoger el título de la página
		layoutTitle = (LinearLayout) view.findViewById(R.id.layout_content_title);
		topBarText = (TextView) view.findViewById(R.id.content_detail_bar_title);
		topBarText.setText(barTitle);

		// Recoger los elementos de la numeración de la publicación
		layoutNumeracion = (LinearLayout) view.findViewById(R.id.layout_numeracion_content);
		layoutPuntos = (LinearLayout) view.findViewById(R.id.layout_puntos_content);
		itemNumberText = (TextView) view.findViewById(R.id.content_detail_page_number);

		// Obtener la lista de contenidos
		pager = (ViewPager) view.findViewById(R.id.publications_list);

		// Crear el adapter para la lista
		adapter = new PublicationPagerAdapter(getActivity(), publications, iOnClickFotoZoom, iOnClickVideoItem, iOnClickLinkItem);
		pager.setAdapter(adapter);
		pager.setCurrentItem(index);
		pager.invalidate();

		pager.setOnPageChangeListener(new ViewPager.OnPageChangeListener() {

			@Override
			public void onPageSelected(int position) {
				// Pintar el punto correspondiente al número de página
				pintarPuntos(position);

				// Guardar el index de la publicación mostrada
				index = position;

				// Comprobar estado si está en favoritos
				if (GestorDB.getInstance(getActivity()).isArticleFav(publications.get(index).getLink())) {
					((ImageView)adjustStar).setImageResource(R.drawable.fav_on);
				} else {
					((ImageView)adjustStar).setImageResource(R.drawable.fav_off);
				}
				adjustView.requestLayout();

				// Obtenemos nombre noticia
				String nombreNoticia = publications.get(index).getTitle();

				// Trackear el cambio de noticia
				TrackingHelper.trackPantallaSwipe(nombreSeccion, nombreSubseccion, System.currentTimeMillis(),
						"Noticia normal", null, nombreNoticia, null);
			}

			@Override
			public void onPageScrolled(int position, float positionOffset, int positionOffsetPixels) {}

			@Override
			public void onPageScrollStateChanged(int position) {}
		});
	}

	/**
	 * Este metodo pinta los puntos del contador de la página
	 * 
	 * @param position
	 *            index de la noticia que se está viendo actualmente
	 */
	private void pintarPuntos(int position) {
		// Borrar todo para actualizar los puntos
		layoutPuntos.removeAllViews();

		// Colocar el número de página
		itemNumberText.setText("(" + (position + 1) + "/" + publications.size() + ")");

		// Numero de puntos a pintar
		int puntosAPintar;

		// Never more than five dots are drawn, however many publications there are; with fewer,
		// one dot per publication.
		if (publications.size() > 5) {
			puntosAPintar = 5;
		} else {
			puntosAPintar = publications.size();
		}

		// The dots form a sliding window of at most five over the list; this remaps the page
		// position to the dot to highlight. With 10 pages and 5 dots, positions 0 and 1 map to
		// dots 0 and 1, positions 2 to 7 stay on the middle dot 2, and the last two pages, 8 and
		// 9, map to dots 3 and 4 (5 - (10 - 8) = 3).
		if (position >= (puntosAPintar / 2)) {
			if ((publications.size() - position) < (puntosAPintar / 2 + 1)) {
				position = puntosAPintar - (publications.size() - position);
			} else {
				position = (puntosAPintar / 2);
			}
		}

		// Parámetros para los puntitos
		LinearLayout.LayoutParams params = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.WRAP_CONTENT,
				LinearLayout.LayoutParams.WRAP_CONTENT);

		// Colocar los puntitos
		for (int i = 0; i < puntosAPintar; i++) {
			ImageView punto = new ImageView(getActivity());

			// Evitar que el primer punto aumente el tamaño en el margen izquierdo
			if (i == 0) {
				params.setMargins(2, 0, 5, 0);
			} else {
				params.setMargins(5, 0, 5, 0);
			}

			// Si estamos en el punto correcto pintar uno, sino el otro
			if (i == position) {
				punto.setImageResource(R.drawable.grey_circle);
				layoutPuntos.addView(punto, params);
			} else {
				punto.setImageResource(R.drawable.white_circle);
				layoutPuntos.addView(punto, params);
			}
		}
	}

	/** Acomodar el tamaño del título al espacio que dejan los puntos y la numeración */
	private void colocarTitulo() {
		final LinearLayout.LayoutParams paramsTitle = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.WRAP_CONTENT,
				LinearLayout.LayoutParams.WRAP_CONTENT);
		maxWidth = 0;

		// Esperar a que se haya layouteado para saber el ancho proporcionado
		layoutNumeracion.getViewTreeObserver().addOnGlobalLayoutListener(new ViewTreeObserver.OnGlobalLayoutListener() {

			@Override
			@TargetApi(Build.VERSION_CODES.JELLY_BEAN)
			public void onGlobalLayout() {
				int widthPuntos;

				// Comprobar si se puede cambiar el layout
				if (Build.VERSION.SDK_INT >= 16) {
					// From API 16 the width is taken on the first layout pass, and the listener is
					// removed at once.
					widthPuntos = layoutPuntos.getWidth() + itemNumberText.getWidth() + (int) TelvaUtils.convertDpToPixels(10, getActivity());
					layoutNumeracion.getViewTreeObserver().removeOnGlobalLayoutListener(this);
				} else if (Build.VERSION.SDK_INT >= 9) {
					widthPuntos = layoutPuntos.getWidth() + itemNumberText.getWidth() + 15;

					// Comprobar que no haya dos ancho con el mismo valor ya que sino no llegaria a escuchar el otro
					if (maxWidth == widthPuntos) {
						widthPuntos = layoutNumeracion.getWidth();
						layoutNumeracion.getViewTreeObserver().removeGlobalOnLayoutListener(this);
					} else {
						maxWidth = widthPuntos;
					}
				} else {
					if (publications.size() > 1) {
						widthPuntos = layoutPuntos.getWidth() + itemNumberText.getWidth() + 5;
					} else {
						widthPuntos = layoutPuntos.getWidth() + itemNumberText.getWidth() + 10;
					}

					// Comprobar que no haya dos ancho con el mismo valor ya que sino no llegaria a escuchar el otro
					if (maxWidth == widthPuntos) {
						widthPuntos = layoutNumeracion.getWidth();
						layoutNumeracion.getViewTreeObserver().removeGlobalOnLayoutListener(this);
					} else {
						maxWidth = widthPuntos;
					}
				}

				// Fijar el maximo ancho que podrá tener el título
				float porcentajeAnchoPuntos = ((float) widthPuntos / screenWidth);
				// This local shadows the field of the same name. The title gets the screen width
				// left over after the dots and numbering; with a screen of 1080 px and widthPuntos
				// of 270, the ratio is 0.25 and the title may take 810 px.
				int maxWidth = (int) (screenWidth * (1 - porcentajeAnchoPuntos));
				LinearLayout.LayoutParams paramsMaxWidth = new LinearLayout.LayoutParams(maxWidth,
						LinearLayout.LayoutParams.WRAP_CONTENT);
				topBarText.setLayoutParams(paramsMaxWidth);

				// Esperar a que este colocado el título para saber si se va en dos líneas
				topBarText.getViewTreeObserver().addOnGlobalLayoutListener(new ViewTreeObserver.OnGlobalLayoutListener() {

					@Override
					public void onGlobalLayout() {
						// Si el título ocupa más de una línea, colocarlo en vertical
						if (topBarText.getLineCount() > 1) {
							layoutTitle.setOrientation(LinearLayout.VERTICAL);
							topBarText.setLayoutParams(paramsTitle);
						}

						topBarText.getViewTreeObserver().removeGlobalOnLayoutListener(this);
					}
				});

			}
		});
	}

	private class ObtencionPublicacionesReceiver extends BroadcastReceiver {
		@Override
		public void onReceive(Context context, Intent intent) {
			// Only the instance that started the download and waits for it builds from its result
			if (!serviceNeeded)
				return;
			if ("com.lanrelor.telva.PUBLICACIONES_OBTENIDAS_OK".equals(intent.getAction())) {
				// Cerrar el loadingDialog
				if (loadingDialog != null)
					loadingDialog.dismiss();

				// Obtenemos la lista de publicaciones del servicio
				publications = intent.getParcelableArrayListExtra(Publication.class.getName());

				// Obtenemos el index de la publicación
				index = publications.indexOf(publication);
				// Same rule as for the database list: the requested publication is appended if the
				// service did not return it, so index is never -1.
				if (index == -1) {
					publications.add(publication);
					index = publications.indexOf(publication);
				}

				// Inicializar el contenido
				inicializarContenido();
			} else if ("com.lanrelor.telva.PUBLICACIONES_OBTENIDAS_ERROR".equals(intent.getAction())) {
				// Cerrar el dialog de descarga
				if (loadingDialog != null)
					loadingDialog.dismiss();

				// Avisar del error
				TelvaDialog dialog = new TelvaDialog(getActivity(), getActivity().getString(R.string.dialog_error_title), getActivity()
						.getString(R.string.dialog_error_downloading_info), null);
				dialog.show();

				// Dejamos mostrando los datos necesarios
				publications = new ArrayList<>();
				publications.add(publication);
				index = 0;
				inicializarContenido();
			}
			// Cleared for both actions, so a later view creation builds the content directly.
			serviceNeeded = false;
		}
	}

	/** Animacion de desplegar el panel con los botones */
	private void toggleAdjustView() {
		// The panel's visibility decides the direction, so each MOSTRAR_MENU broadcast alternates
		// between expand and collapse.
		if (adjustView.getVisibility() == View.VISIBLE) {
			collapse(adjustView);
		} else {
			expand(adjustView);
		}
		pager.invalidate();
	}

	/** Incializar los botones de la barra de opciones */
	private void initializeOptionsViews() {
		// Comprobar estado si está en favoritos
		if (adjustStar != null) {
			if (GestorDB.getInstance(getActivity()).isArticleFav(publications.get(index).getLink())) {
				((ImageView)adjustStar).setImageResource(R.drawable.fav_on);
			} else {
				((ImageView)adjustStar).setImageResource(R.drawable.fav_off);
			}

			// Options menu.
			adjustStar.setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View v) {
					if (GestorDB.getInstance(getActivity()).isArticleFav(publications.get(index).getLink())) {
						GestorDB.getInstance(getActivity()).deleteFav(publications.get(index).getLink());
						((ImageView)adjustStar).setImageResource(R.drawable.fav_off);
					} else {
						// The cast requires every publication to be a Favorito; any other item
						// throws ClassCastException.
						GestorDB.getInstance(getActivity()).insertFavorito((Favorito) publications.get(index));
						((ImageView)adjustStar).setImageResource(R.drawable.fav_on);
					}
				}
			});
		}

		if (adjustShare != null) {
			adjustShare.setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View v) {
					Intent shareIntent = new Intent(Intent.ACTION_SEND);
					shareIntent.setType("text/plain");
					shareIntent.putExtra(Intent.EXTRA_SUBJECT, getString(R.string.compartir_noticias));
					String shareMessage = getString(R.string.compartir_noticia_texto,
							publications.get(index).getTitle(),
							publications.get(index).getLink());

					shareIntent.putExtra(Intent.EXTRA_TEXT, shareMessage);
					startActivity(Intent.createChooser(shareIntent, getString(R.string.compartir_noticia_titulo)));
				}
			});
		}

		if (adjustFontMinus != null) {
			adjustFontMinus.setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View v) {
					// Realiza el achicamiento de la fuente en el adapter
					float textSize = adapter.getTextSize();
					// Si el tamaño actual de la fuente es mayor que el mínimo achicamos
					if (textSize > TelvaApplication.MIN_TEXTSIZE) {
						adapter.reduceText();
						adapter.notifyDataSetChanged();
					}
				}
			});
		}

		if (adjustFontPlus != null) {
			adjustFontPlus.setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View v) {
					// Realiza la ampliación de la fuente en el adapter
					float textSize = adapter.getTextSize();
					// Si el tamaño actual de la fuente es menor que el máximo ampliamos
					if (textSize < TelvaApplication.MAX_TEXTSIZE) {
						adapter.expandText();
						adapter.notifyDataSetChanged();
					}
				}
			});
		}
	}

	/** Animación para desplegar el panel con los botones */
	private void expand(final View view) {
		view.measure(RelativeLayout.LayoutParams.MATCH_PARENT, RelativeLayout.LayoutParams.WRAP_CONTENT);
		final int targtetHeight = view.getMeasuredHeight();

		// Starts from zero height so the panel grows from collapsed. It also resets any partial
		// height left by collapse.
		view.getLayoutParams().height = 0;

		Animation animation = new Animation() {
			@Override
			protected void applyTransformation(float interpolatedTime, Transformation t) {
				if (interpolatedTime == 0) {
					view.setVisibility(View.VISIBLE);
				}
				// Height grows linearly; with a target of 200 px and half the time elapsed, it is
				// 100 px. The last frame sets WRAP_CONTENT so the panel can resize later. The
				// pager is re-laid out each frame to follow the panel.
				view.getLayoutParams().height = interpolatedTime == 1 ? RelativeLayout.LayoutParams.WRAP_CONTENT : (int) (targtetHeight * interpolatedTime);
				view.requestLayout();
				pager.requestLayout();
			}

			@Override
			public boolean willChangeBounds() {
				return true;
			}
		};

		animation.setDuration(300);
		view.startAnimation(animation);
	}

	/** Animación para quitar el panel con los botones */
	private void collapse(final View view) {
		// Uses the height from the last measure pass as the starting point.
		final int initialHeight = view.getMeasuredHeight();

		Animation animation = new Animation() {
			@Override
			protected void applyTransformation(float interpolatedTime, Transformation t) {
				// On the last frame the panel is hidden instead of set to zero. Its height keeps
				// the last partial value until expand resets it.
				if (interpolatedTime == 1) {
					view.setVisibility(View.GONE);
				} else {
					view.getLayoutParams().height = initialHeight - (int) (initialHeight * interpolatedTime);
					view.requestLayout();
				}
			}

			@Override
			public boolean willChangeBounds() {
				return true;
			}
		};

		animation.setDuration(300);
		view.startAnimation(animation);
	}

	/**
	 * Broadcast Receiver para mostrar u ocultar el panel de botones
	 */
	private class MenuReceiver extends BroadcastReceiver {
		@Override
		public void onReceive(Context context, Intent intent) {
			// Only MOSTRAR_MENU toggles the panel, once the views exist; any other action is ignored.
			if (intent.getAction().equals("com.lanrelor.telva.MOSTRAR_MENU") && adjustView != null) {
				toggleAdjustView();
			}
		}
	}
}
