/*
 * Shows a blog's articles one per page in a ViewPager. Above the pager sits a top bar with the
 * blog title, up to five position dots and an "(n/N)" counter. A collapsible options panel offers
 * favourite, share and font size. The host passes the list, title and start index through
 * setArguments(List, String, int) before the view is built, and those three values are saved in
 * and restored from the instance-state Bundle. onCreateView builds the pager, dots and title and
 * registers a local broadcast receiver that toggles the panel, which onDestroyView unregisters.
 * The shared index field follows the page on screen, and every favourite, share and tracking
 * action reads the article at that index.
 */
package com.lanrelor.telva.fragment;

import android.annotation.TargetApi;
import android.app.Activity;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Build;
import android.os.Bundle;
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
import com.lanrelor.telva.adapter.BlogPagerAdapter;
import com.lanrelor.telva.database.GestorDB;
import com.lanrelor.telva.interfaz.IHomeOptions;
import com.lanrelor.telva.interfaz.IOnClickFotoZoom;
import com.lanrelor.telva.interfaz.IOnClickLinkItem;
import com.lanrelor.telva.interfaz.IOnClickVideoItem;
import com.lanrelor.telva.modelo.BlogPost;
import com.lanrelor.telva.utils.TelvaUtils;
import com.lanrelor.telva.utils.TrackingHelper;
import com.lanrelor.utils.logmanager.LogManager;

import java.util.ArrayList;
import java.util.List;

/** Este fragmento muestra los artículos de un blog, uno por página */
public class BlogDetailFragment extends Fragment {

	/** Referencia a gestor de logs */
	private final LogManager logManager = new LogManager(BlogDetailFragment.class.getName());
	/** Guardar el ancho de la pantalla */
	private float screenWidth;
	/** Guardar el maximo ancho de los campos */
	private int maxWidth;
	/** Lista de artículos del blog */
	private List<BlogPost> listaBlogPosts;
	/** Titulo del blog */
	private String barTitle;
	/** Index del artículo mostrado */
	private int index;
	/** Contenedor del título de la barra */
	private LinearLayout layoutTitle, layoutNumeracion, layoutPuntos;
	/** Titulo de la pagina */
	private TextView topBarText, itemNumberText;
	/** Vistas de la barra de opciones */
	private View adjustView, adjustStar;
	/** ViewPager que contiene los artículos */
	private ViewPager pager;
	/** Pager adapter */
	private BlogPagerAdapter adapter;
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

	/** Se le pasan al fragment los artículos, el título del blog y el artículo a mostrar */
	public void setArguments(List<BlogPost> listaBlogPosts, String title, int index) {
		// This overloads Fragment.setArguments(Bundle) rather than overriding it, so the values
		// live only in fields and survive recreation only through onSaveInstanceState. The list
		// must be non-null and index must lie inside it, since onCreateView and onResume call
		// listaBlogPosts.get(index) without checks.
		this.listaBlogPosts = listaBlogPosts;
		this.barTitle = title;
		this.index = index;
	}

	@Override
	public void onAttach(Activity activity) {
		// Each callback interface is optional and stays null if the activity lacks it; the three
		// click callbacks go to the adapter as they are. The activity must implement IHomeOptions,
		// though, because onCreateView calls it without a null check.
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

		// The screen width is read on every attach and is used later by colocarTitulo to size the
		// title.
		screenWidth = TelvaUtils.getScreenWidth(activity);

		super.onAttach(activity);
	}

	/**
	 * putParcelableArrayList needs an ArrayList, so the list is copied into one whatever List type
	 * was passed in. The keys must match the ones read back in onCreate.
	 */
	@Override
	public void onSaveInstanceState(Bundle outState) {
		// Guardar la lista de artículos
		outState.putParcelableArrayList("listaBlogPosts", new ArrayList<BlogPost>(listaBlogPosts));
		// Guarda el titulo de la barra
		outState.putString("title", barTitle);
		// Guarda el index del articulo a mostrar
		outState.putInt("index", index);

		super.onSaveInstanceState(outState);
	}

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		// Saved state, when present, replaces whatever setArguments set. Because index is updated
		// on every page change, a recreated fragment reopens on the article that was showing.
		if (savedInstanceState != null) {
			listaBlogPosts = savedInstanceState.getParcelableArrayList("listaBlogPosts");
			barTitle = savedInstanceState.getString("title");
			index = savedInstanceState.getInt("index");
		}
	}

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		RelativeLayout content = (RelativeLayout) inflater.inflate(R.layout.blog_detail_fragment, container, false);

		// Mostrar el botón de opciones del detalle
		iHomeOptions.hideDetailOptionsButton(false);

		// Registrar el receiver para las acciones del menu
		LocalBroadcastManager.getInstance(getActivity()).registerReceiver(menuReceiver,
				new IntentFilter("com.lanrelor.telva.MOSTRAR_MENU"));

		// initViews must run before initializeOptionsViews, because it finds adjustView, where the
		// star and buttons are looked up. It also finds the layouts that pintarPuntos and
		// colocarTitulo use.
		initViews(content);
		initializeOptionsViews();

		// Pintar el punto correspondiente al número de página
		pintarPuntos(index);

		// Colocar el título
		colocarTitulo();

		return content;
	}

	@Override
	public void onResume() {
		super.onResume();
		// Iniciar el seguimiento
		TrackingHelper.startActivity(getActivity());
		// The screen is tracked on every resume with the article at index, so coming back from
		// another screen reports the article currently shown.
		TrackingHelper.trackPantalla(getString(R.string.blogs), barTitle, System.currentTimeMillis(),
				TrackingHelper.TIPO_CONTENIDO.ARTICULO_BLOG, null, listaBlogPosts.get(index).getTitle(), null);
	}

	/**
	 * This stop pairs with the startActivity call in onResume.
	 */
	@Override
	public void onPause() {
		// Detener el seguimiento
		TrackingHelper.stopActivity();
		super.onPause();
	}

	@Override
	public void onDestroyView() {
		// This pairs with the registration in onCreateView, so each created view holds exactly one
		// registration of menuReceiver.
		LocalBroadcastManager.getInstance(getActivity()).unregisterReceiver(menuReceiver);
		super.onDestroyView();
	}

	/** Recoger los elementos del layout e inicializarlos */
	private void initViews(View view) {
		// Recoger el panel para ajustar las opciones
		adjustView = view.findViewById(R.id.blog_detail_options_bar);

		// Recoger el título de la página
		layoutTitle = (LinearLayout) view.findViewById(R.id.layout_blog_title);
		topBarText = (TextView) view.findViewById(R.id.blog_detail_bar_title);
		topBarText.setText(barTitle);

		// Recoger los elementos de la numeración
		layoutNumeracion = (LinearLayout) view.findViewById(R.id.layout_numeracion);
		layoutPuntos = (LinearLayout) view.findViewById(R.id.layout_puntos);
		itemNumberText = (TextView) view.findViewById(R.id.blog_detail_page_number);

		// Obtener el pager de artículos
		pager = (ViewPager) view.findViewById(R.id.blog_post_list);

		// The adapter gets the click callbacks, so photo, video and link taps inside an article
		// reach the activity. It also reports and changes the text size that the font buttons use.
		adapter = new BlogPagerAdapter(getActivity(), listaBlogPosts, iOnClickFotoZoom, iOnClickVideoItem,
				iOnClickLinkItem);
		pager.setAdapter(adapter);
		// The current item is set after the adapter, so the pager opens at the requested article
		// instead of the first.
		pager.setCurrentItem(index);
		pager.invalidate();

		pager.setOnPageChangeListener(new ViewPager.OnPageChangeListener() {

			@Override
			public void onPageSelected(int position) {
				// Dots and counter are redrawn for the new page before index is updated. After
				// that, the star is refreshed from the database using the new article's link, and
				// the swipe is tracked with its title.
				pintarPuntos(position);

				// Guardar el index del artículo mostrado
				index = position;

				// Comprobar estado si está en favoritos
				if (GestorDB.getInstance(getActivity()).isArticleFav(listaBlogPosts.get(index).getLink())) {
					((ImageView) adjustStar).setImageResource(R.drawable.fav_on);
				} else {
					((ImageView) adjustStar).setImageResource(R.drawable.fav_off);
				}
				adjustView.requestLayout();

				// Trackear el cambio de artículo
				TrackingHelper.trackPantallaSwipe(getString(R.string.blogs), barTitle, System.currentTimeMillis(),
						TrackingHelper.TIPO_CONTENIDO.ARTICULO_BLOG, null, listaBlogPosts.get(index).getTitle(), null);
			}

			@Override
			public void onPageScrolled(int position, float positionOffset, int positionOffsetPixels) {}

			@Override
			public void onPageScrollStateChanged(int position) {}
		});
	}

	/** Pinta como mucho cinco puntos y la numeración "(n/N)" */
	private void pintarPuntos(int position) {
		// The dots are rebuilt from scratch on every call, so the old ones are removed first. The
		// counter always shows the real position, while the highlighted dot index below is
		// squeezed into the window.
		layoutPuntos.removeAllViews();

		itemNumberText.setText("(" + (position + 1) + "/" + listaBlogPosts.size() + ")");

		int puntosAPintar;
		// At most five dots are drawn. A shorter list gets one dot per article, and an empty list
		// gets none.
		if (listaBlogPosts.size() > 5) {
			puntosAPintar = 5;
		} else {
			puntosAPintar = listaBlogPosts.size();
		}

		// Ventana de cinco puntos sobre la lista, como en ContentDetailFragment
		if (position >= (puntosAPintar / 2)) {
			if ((listaBlogPosts.size() - position) < (puntosAPintar / 2 + 1)) {
				position = puntosAPintar - (listaBlogPosts.size() - position);
			} else {
				position = (puntosAPintar / 2);
			}
		}

		LinearLayout.LayoutParams params = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.WRAP_CONTENT,
				LinearLayout.LayoutParams.WRAP_CONTENT);

		for (int i = 0; i < puntosAPintar; i++) {
			ImageView punto = new ImageView(getActivity());

			if (i == 0) {
				params.setMargins(2, 0, 5, 0);
			} else {
				params.setMargins(5, 0, 5, 0);
			}

			// Only the dot at the windowed position is grey; every other dot is white.
			if (i == position) {
				punto.setImageResource(R.drawable.grey_circle);
			} else {
				punto.setImageResource(R.drawable.white_circle);
			}
			layoutPuntos.addView(punto, params);
		}
	}

	/** Acomodar el tamaño del título al espacio que dejan los puntos y la numeración */
	private void colocarTitulo() {
		// These wrap-content params are used only when the title wraps onto a second line, where
		// they replace the fixed width set below.
		final LinearLayout.LayoutParams paramsTitle = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.WRAP_CONTENT,
				LinearLayout.LayoutParams.WRAP_CONTENT);
		maxWidth = 0;

		// The widths are known only after layout, so the sizing runs in a global layout listener
		// on the numbering row.
		layoutNumeracion.getViewTreeObserver().addOnGlobalLayoutListener(new ViewTreeObserver.OnGlobalLayoutListener() {

			@Override
			@TargetApi(Build.VERSION_CODES.JELLY_BEAN)
			public void onGlobalLayout() {
				int widthPuntos;

				// From API 16 one pass is enough. The width taken is the dots plus the counter
				// plus 10 dp of spacing, and the listener is removed at once.
				if (Build.VERSION.SDK_INT >= 16) {
					widthPuntos = layoutPuntos.getWidth() + itemNumberText.getWidth() + (int) TelvaUtils.convertDpToPixels(10, getActivity());
					layoutNumeracion.getViewTreeObserver().removeOnGlobalLayoutListener(this);
				} else {
					// Older versions use a fixed 15 pixels of spacing and keep listening. The
					// field maxWidth holds the previous pass's width, starting at 0. Only when two
					// passes in a row agree is the listener removed, and then the whole numbering
					// row's width is used instead.
					widthPuntos = layoutPuntos.getWidth() + itemNumberText.getWidth() + 15;

					// Esperar a dos pasadas con el mismo ancho
					if (maxWidth == widthPuntos) {
						widthPuntos = layoutNumeracion.getWidth();
						layoutNumeracion.getViewTreeObserver().removeGlobalOnLayoutListener(this);
					} else {
						maxWidth = widthPuntos;
					}
				}

				// Fijar el maximo ancho que podrá tener el título
				float porcentajeAnchoPuntos = ((float) widthPuntos / screenWidth);
				// This local variable shadows the field. The title gets the width the numbering
				// leaves free: with screenWidth 720 and widthPuntos 180, the share is 0.25 and the
				// title gets 540 pixels.
				int maxWidth = (int) (screenWidth * (1 - porcentajeAnchoPuntos));
				topBarText.setLayoutParams(new LinearLayout.LayoutParams(maxWidth, LinearLayout.LayoutParams.WRAP_CONTENT));

				// Si el título ocupa más de una línea, colocarlo en vertical
				topBarText.getViewTreeObserver().addOnGlobalLayoutListener(new ViewTreeObserver.OnGlobalLayoutListener() {

					@Override
					public void onGlobalLayout() {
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

	/** Despliega o recoge el panel con los botones */
	private void toggleAdjustView() {
		// Visibility decides the direction, so repeated menu broadcasts alternate between opening
		// and closing the panel.
		if (adjustView.getVisibility() == View.VISIBLE) {
			collapse(adjustView);
		} else {
			expand(adjustView);
		}
		pager.invalidate();
	}

	/** Incializar los botones de la barra de opciones */
	private void initializeOptionsViews() {
		// The star shows whether the article at index is stored as a favourite, looked up by its
		// link.
		adjustStar = adjustView.findViewById(R.id.content_detail_star);

		// Comprobar estado si está en favoritos
		if (GestorDB.getInstance(getActivity()).isArticleFav(listaBlogPosts.get(index).getLink())) {
			((ImageView) adjustStar).setImageResource(R.drawable.fav_on);
		} else {
			((ImageView) adjustStar).setImageResource(R.drawable.fav_off);
		}

		adjustStar.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				// The database is asked again on every click instead of relying on the icon. The
				// favourite is then deleted by link, or the whole BlogPost is inserted, and the
				// icon is set to match.
				if (GestorDB.getInstance(getActivity()).isArticleFav(listaBlogPosts.get(index).getLink())) {
					GestorDB.getInstance(getActivity()).deleteFav(listaBlogPosts.get(index).getLink());
					((ImageView) adjustStar).setImageResource(R.drawable.fav_off);
				} else {
					GestorDB.getInstance(getActivity()).insertFavorito(listaBlogPosts.get(index));
					((ImageView) adjustStar).setImageResource(R.drawable.fav_on);
				}
			}
		});

		adjustView.findViewById(R.id.content_detail_share).setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				// This builds a plain-text share whose body is a string resource filled with the
				// current article's title and link. The chooser lets the user pick the receiving
				// app.
				Intent shareIntent = new Intent(Intent.ACTION_SEND);
				shareIntent.setType("text/plain");
				shareIntent.putExtra(Intent.EXTRA_SUBJECT, getString(R.string.compartir_articulos_blogs));
				String shareMessage = getString(R.string.compartir_noticia_texto,
						listaBlogPosts.get(index).getTitle(), listaBlogPosts.get(index).getLink());
				shareIntent.putExtra(Intent.EXTRA_TEXT, shareMessage);
				startActivity(Intent.createChooser(shareIntent, getString(R.string.compartir_articulo_titulo)));
			}
		});

		adjustView.findViewById(R.id.content_detail_font_minus).setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				// Si el tamaño actual de la fuente es mayor que el mínimo achicamos
				if (adapter.getTextSize() > TelvaApplication.MIN_TEXTSIZE) {
					// Shrinking stops at TelvaApplication.MIN_TEXTSIZE. notifyDataSetChanged then
					// asks the pager to refresh its pages with the new size.
					adapter.reduceText();
					adapter.notifyDataSetChanged();
				}
			}
		});

		adjustView.findViewById(R.id.content_detail_font_plus).setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				// Si el tamaño actual de la fuente es menor que el máximo ampliamos
				if (adapter.getTextSize() < TelvaApplication.MAX_TEXTSIZE) {
					// This is the growing counterpart, bounded by TelvaApplication.MAX_TEXTSIZE.
					adapter.expandText();
					adapter.notifyDataSetChanged();
				}
			}
		});
	}

	/** Animación para desplegar el panel con los botones */
	private void expand(final View view) {
		// The panel is measured first to learn its full height. Its height is then forced to 0 so
		// the animation starts from closed.
		view.measure(RelativeLayout.LayoutParams.MATCH_PARENT, RelativeLayout.LayoutParams.WRAP_CONTENT);
		final int targetHeight = view.getMeasuredHeight();

		view.getLayoutParams().height = 0;

		Animation animation = new Animation() {
			@Override
			protected void applyTransformation(float interpolatedTime, Transformation t) {
				// The panel becomes visible on the first frame and grows linearly: a 120-pixel
				// target gives 60 at half time. It ends at wrap content so later changes can
				// resize it. The pager is laid out again on every frame because the panel's growth
				// changes the pager's space.
				if (interpolatedTime == 0) {
					view.setVisibility(View.VISIBLE);
				}
				view.getLayoutParams().height = interpolatedTime == 1 ? RelativeLayout.LayoutParams.WRAP_CONTENT : (int) (targetHeight * interpolatedTime);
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
		// The start height is the last measured height, so the panel shrinks from what is on
		// screen. On the last frame it is hidden instead of being set to 0, and expand resets the
		// height itself before the next opening.
		final int initialHeight = view.getMeasuredHeight();

		Animation animation = new Animation() {
			@Override
			protected void applyTransformation(float interpolatedTime, Transformation t) {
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

	/** Broadcast Receiver para mostrar u ocultar el panel de botones */
	private class MenuReceiver extends BroadcastReceiver {
		@Override
		public void onReceive(Context context, Intent intent) {
			// The action is checked again, although the filter registered in onCreateView already
			// limits delivery to this action.
			if (intent.getAction().equals("com.lanrelor.telva.MOSTRAR_MENU")) {
				toggleAdjustView();
			}
		}
	}
}
