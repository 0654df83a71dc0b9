/*
 * Shows the detail screen of one contest: its date, title, header image, a description body built
 * from a mixed list of text, link and image items, a button to take part and a button that shows
 * the contest rules. onCreate takes the Concurso from the saved state or the arguments.
 * onCreateView registers the result receiver, binds the views and calls fillData, which fills the
 * header and then calls showText to build the body. The participate button sends a local broadcast
 * with the contest, and the inner receiver shows a dialog when one of the two result actions
 * arrives. onDestroyView unregisters the receiver, and every step reads the shared concurso field
 * set in onCreate.
 */
package com.lanrelor.telva.fragment;

import android.app.Activity;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.graphics.drawable.Drawable;
import android.os.Bundle;
import android.os.Parcelable;
import android.support.v4.app.Fragment;
import android.support.v4.content.LocalBroadcastManager;
import android.text.Html;
import android.text.SpannableString;
import android.text.Spanned;
import android.text.method.LinkMovementMethod;
import android.text.style.DynamicDrawableSpan;
import android.text.style.ForegroundColorSpan;
import android.text.style.ImageSpan;
import android.text.util.Linkify;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.FrameLayout;
import android.widget.FrameLayout.LayoutParams;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.TextView;

import com.lanrelor.telva.R;
import com.lanrelor.telva.database.GestorDB;
import com.lanrelor.telva.dialog.TelvaDialog;
import com.lanrelor.telva.interfaz.IOnClickFotoZoom;
import com.lanrelor.telva.interfaz.IOnClickLinkItem;
import com.lanrelor.telva.modelo.BlogDirectory;
import com.lanrelor.telva.modelo.BlogPost;
import com.lanrelor.telva.modelo.Concurso;
import com.lanrelor.telva.modelo.Enlace;
import com.lanrelor.telva.modelo.Imagen;
import com.lanrelor.telva.modelo.ObjetoDescripcion;
import com.lanrelor.telva.modelo.Publication;
import com.lanrelor.telva.modelo.Texto;
import com.lanrelor.telva.modelo.multimedia.Galeria;
import com.lanrelor.telva.utils.BitmapUtils;
import com.lanrelor.telva.utils.ConnectivityUtils;
import com.lanrelor.telva.utils.TextUtils;
import com.lanrelor.telva.utils.TrackingHelper;
import com.nostra13.universalimageloader.core.assist.FailReason;
import com.nostra13.universalimageloader.core.assist.ImageLoadingListener;

import java.util.List;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

/**
 * The hosting activity is expected to implement IOnClickLinkItem and IOnClickFotoZoom, because
 * link and image taps are handed to it instead of being handled here.
 */
public class ConcursoDetailFragment extends Fragment {

	/**
	 * A single instance is registered for both result actions, so the one unregisterReceiver call
	 * in onDestroyView removes both registrations at once.
	 */
	private final InscripcionReceiver receiver = new InscripcionReceiver();

	/**
	 * Left null when the activity does not implement the interface; only the link click listeners
	 * built in showText read it.
	 */
	private IOnClickLinkItem iOnClickLinkItem;
	/**
	 * Left null when the activity does not implement the interface; only image click listeners
	 * read it, and they are set only while the device is online.
	 */
	private IOnClickFotoZoom iOnClickFotoZoom;
	/**
	 * Set in onCreate and read by fillData, showText, tracking, the participate and rules buttons,
	 * and several click listeners.
	 */
	private Concurso concurso;

	private TextView tvFecha;
	private TextView tvTitulo;
	private ImageView ivImagen;
	private LinearLayout llContenidoConcurso;
	private ProgressBar mProgress;

	@Override
	public void onAttach(Activity activity) {
		if (activity instanceof IOnClickLinkItem) {
			iOnClickLinkItem = (IOnClickLinkItem) activity;
		}
		if(activity instanceof IOnClickFotoZoom) {
			iOnClickFotoZoom = (IOnClickFotoZoom) activity;
		}
		super.onAttach(activity);
	}

	@Override
	public void onSaveInstanceState(Bundle outState) {
		super.onSaveInstanceState(outState);
		// Uses the same key as the fragment arguments, so onCreate can read the contest back from
		// either bundle.
		outState.putParcelable(Concurso.class.getName(), concurso);
	}

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		// Requires arguments to have been set; getArguments() returning null would make this line
		// throw.
		concurso = getArguments().getParcelable(Concurso.class.getName());
		// A saved bundle overrides the arguments, so the restored contest is used after
		// recreation.
		if (savedInstanceState != null) {
			concurso = savedInstanceState.getParcelable(Concurso.class.getName());
		}
		// With no contest the activity is asked to go back, but this method still returns
		// normally, so later lifecycle steps may run before the fragment is removed.
		if (concurso == null) {
			getActivity().onBackPressed();
		}
	}

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		super.onCreateView(inflater, container, savedInstanceState);
		// Registered on every view creation and paired with the unregister in onDestroyView, so
		// the result dialogs only appear while this view exists.
		LocalBroadcastManager.getInstance(getActivity()).registerReceiver(receiver, new IntentFilter("com.lanrelor.telva.INSCRIPCION_OK"));
		LocalBroadcastManager.getInstance(getActivity()).registerReceiver(receiver, new IntentFilter("com.lanrelor.telva.INSCRIPCION_ERROR"));
		View view = inflater.inflate(R.layout.concursos_detail_fragment, container, false);
		tvFecha = (TextView) view.findViewById(R.id.concurso_detail_fecha);
		tvTitulo = (TextView) view.findViewById(R.id.concurso_detail_title);
		ivImagen = (ImageView) view.findViewById(R.id.concurso_detail_image);
		mProgress = (ProgressBar) view.findViewById(R.id.concurso_loading_image);   
		Button btParticipar = (Button) view.findViewById(R.id.button_participa);
		TextView tvBases = (TextView) view.findViewById(R.id.concurso_detail_bases);
		llContenidoConcurso = (LinearLayout) view.findViewById(R.id.concurso_detail_body);

		// Must run after the findViewById calls above, because fillData and showText write to
		// those fields.
		fillData();		

		// Connectivity is checked only once, when the view is created; the button keeps the
		// behaviour chosen here even if the network changes while the screen is shown.
		if(ConnectivityUtils.isConnected(getActivity())) {
			btParticipar.setOnClickListener(new View.OnClickListener() {

				@Override
				public void onClick(View v) {
					Intent i = new Intent("com.lanrelor.telva.PARTICIPAR_CONCURSO");
					// The cast selects the Parcelable overload of putExtra, and the key matches
					// the one used in the arguments.
					i.putExtra(Concurso.class.getName(), (Parcelable) concurso);
					LocalBroadcastManager.getInstance(getActivity()).sendBroadcast(i);
				}
			});
		} else {
			// Offline, a tap only shows a TelvaDialog built with the activity alone, and nothing
			// is broadcast.
			btParticipar.setOnClickListener(new View.OnClickListener() {

				@Override
				public void onClick(View v) {
					TelvaDialog dialog = new TelvaDialog(getActivity());
					dialog.show();
				}
			});
		}
		
		tvBases.setOnClickListener(new View.OnClickListener() {
			
			@Override
			public void onClick(View v) {
				// The rules text of the contest is shown as the dialog body under the rules title
				// string.
				TelvaDialog dialogBases = new TelvaDialog(getActivity(), getString(R.string.bases), concurso.getBases(), null);
				dialogBases.show();
			}
		});
		
		return view;		
	}
	
	@Override
	public void onResume() {
		super.onResume();
		// Tracking is started here and stopped in onPause, so each visible period of the screen is
		// one tracked span.
		TrackingHelper.startActivity(getActivity());
		TrackingHelper.trackPantalla(this.getString(R.string.concursos), null, System.currentTimeMillis(), "Concurso",
				null, concurso.getTitle(), null);
	}
	
	@Override
	public void onPause() {
		TrackingHelper.stopActivity();
		super.onPause();
	}

	@Override
	public void onDestroyView() {
		super.onDestroyView();
		LocalBroadcastManager.getInstance(getActivity()).unregisterReceiver(receiver);
	}

	private void fillData() {
		// parseFecha expects a dotted day.month.year string and throws if it has fewer than three
		// parts or a non-numeric month.
		String fecha = parseFecha(concurso.getFecha());
		tvFecha.setText(fecha);
		tvTitulo.setText(Html.fromHtml(concurso.getTitle()));
		// These params are only applied once the image has loaded, so the view keeps its layout
		// sizing until then.
		final LayoutParams paramsImagen = new LayoutParams(
				LayoutParams.MATCH_PARENT, LayoutParams.WRAP_CONTENT);
		paramsImagen.gravity = Gravity.CENTER_HORIZONTAL
				| Gravity.CENTER_VERTICAL;
		// setMargins takes pixels, so the side margins are 10 px whatever the screen density.
		paramsImagen.setMargins(10, 0, 10, 0);
		if(ConnectivityUtils.isConnected(getActivity())) {
			// Online only; the listener shows the spinner while loading and hides it when the load
			// finishes, fails or is cancelled.
			BitmapUtils.loadImagen(getActivity(), ivImagen, concurso.getImagen().getSrc(), new ImageLoadingListener() {

				@Override
				public void onLoadingStarted(String imageUri, View view) {
					mProgress.setVisibility(View.VISIBLE);
				}

				@Override
				public void onLoadingFailed(String imageUri, View view,
						FailReason failReason) {
					mProgress.setVisibility(View.GONE);
					// Removes whatever background the layout gave the ImageView, so a failed load
					// leaves it empty instead of showing that background.
					ivImagen.setBackgroundResource(0);

				}

				@Override
				public void onLoadingComplete(String imageUri, View view,
						Bitmap bitmap) {
					mProgress.setVisibility(View.GONE);
					ivImagen.setBackgroundResource(0);
					ivImagen.setLayoutParams(paramsImagen);

				}

				@Override
				public void onLoadingCancelled(String imageUri, View view) {
					mProgress.setVisibility(View.GONE);
				}
			});
			
			// Tapping the header image hands its source URL to the activity for zooming; this
			// listener is only installed when online.
			ivImagen.setOnClickListener(new View.OnClickListener() {
				
				@Override
				public void onClick(View v) {
					iOnClickFotoZoom.onClickFotoZoom(concurso.getImagen().getSrc());
				}
			});

		} else {
			// Offline, the header image is not requested at all, and only the spinner is hidden.
			mProgress.setVisibility(View.GONE);
		}

		showText();

	}

	/**
	 * Builds the body by walking the description in order, grouping consecutive text and link
	 * items into one TextView and inserting a separate image block for each Imagen. A TextView is
	 * added to llContenidoConcurso only when an image arrives or the list ends, and only if
	 * contador shows it received something.
	 */
	private void showText() {
		// TextView.setTextSize(float) reads the value in scaled pixels, so the body text scales
		// with the user font setting.
		float textSize = 17;
		List<ObjetoDescripcion> contenido = concurso.getDescripcion();
		LinearLayout.LayoutParams params = new LinearLayout.LayoutParams(
				LinearLayout.LayoutParams.MATCH_PARENT,
				LinearLayout.LayoutParams.WRAP_CONTENT);
		params.setMargins(10, 0, 10, 0);

		/* "contador" cuenta los elementos añadidos al TextView en curso.
		   Cuando vale 0 (al principio o después de una imagen) se arranca
		   un nuevo TextView en el siguiente texto*/
		int contador = 0;
		
		/*boolean para controlar si después de un SpannableString viene texto
		   y hay que concatenar el siguiente con un espacio en blanco antes.*/
		boolean linkAdded = false;

		// This first TextView is not replaced by the contador check until a Texto item arrives, so
		// links that come before any text are appended to it.
		TextView bodyText = new TextView(getActivity());
		bodyText.setTextColor(getActivity().getResources().getColor(
				R.color.black));
		bodyText.setTextSize(textSize);
		// Auto-linking turns plain URLs and similar patterns in the text into links, and
		// LinkMovementMethod is what makes both those links and the ClickableSpans from
		// makeLinkSpan respond to taps.
		bodyText.setAutoLinkMask(Linkify.ALL);
		bodyText.setLinksClickable(true);
		bodyText.setMovementMethod(LinkMovementMethod.getInstance());

		for (ObjetoDescripcion objetoDescripcion : contenido) {
			if (objetoDescripcion instanceof Texto) {
				/* Si el contador=0 arrancamos nuevo TextView*/
				if(contador == 0) {
					bodyText = new TextView(getActivity());
					bodyText.setTextColor(getActivity().getResources().getColor(
							R.color.black));
					bodyText.setTextSize(textSize);
					bodyText.setAutoLinkMask(Linkify.ALL);
					bodyText.setLinksClickable(true);
					bodyText.setMovementMethod(LinkMovementMethod.getInstance());
				}
/* Comprobamos si anteriormente se ha añadido un enlace, si es así, miramos a ver si el 
		    texto comienza en blanco, y se lo concatenamos*/
				if(linkAdded) {
					// Tags are removed before the check, so a text such as "<b> más</b>" still
					// counts as starting with a space.
					String titulo = ((Texto) objetoDescripcion).getTexto().replaceAll("<[^>]+>", "");
					if(titulo.startsWith(" ")) {
						bodyText.append(" ");
					}
					linkAdded = false;
				}
				String texto = ((Texto) objetoDescripcion).getTexto();
				
				// True only when the text ends inside an unclosed paragraph; for
				// "Hola</p><p>Adiós" the last "<p>" is at 8 and the last "</p>" at 4, so it is
				// split. Text with no "<p>" gives -1, which is never greater, and goes to the else
				// branch.
				if (texto.lastIndexOf("<p>") > texto
						.lastIndexOf("</p>")) {
					// Takes everything before the first "<p>"; in the example that is "Hola</p>",
					// which has tags but also a closing paragraph, so no extra breaks are added.
					String textoAntesDeParrafo = texto.substring(0, texto.indexOf("<p>"));
					Pattern pattern = Pattern.compile("<[^>]+>");
					Matcher comprobarEtiquetas = pattern.matcher(textoAntesDeParrafo);
					boolean etiquetasAntesDeParrafo = comprobarEtiquetas.find();
					if(etiquetasAntesDeParrafo && !textoAntesDeParrafo.contains("</p>")) {
						bodyText.append(Html.fromHtml("<br/><br/>"));
					}
					
					// Everything before the last "<p>" is rendered first, with empty paragraphs
					// turned into double breaks; in the example this appends "Hola</p>".
					String textoNuevo = texto.substring(0, texto.lastIndexOf("<p>"));
					bodyText.append(Html.fromHtml(textoNuevo.replace("<p></p>", "<br/><br/>")));
					
					/* Si "contador" es distinto de cero ya hay texto en el TextView,
					        luego lo separamos con dos saltos de línea*/
					if(contador != 0 && (texto.lastIndexOf("</p>") >= -1 || texto.lastIndexOf("</p>") <= 1)) {
						bodyText.append(Html.fromHtml("<br/><br/>"));
					}
					
					/* cogemos el texto a partir del último <p> hasta el final */
					texto = texto.substring(	texto.lastIndexOf("<p>") + 3, texto.length());
					
					/* Si tiene algún párrafo vacío, se sustituye por un doble enter*/
					texto = texto.replace("<p></p>", "<br/><br/>");
					// The pattern also matches an empty string, so a text ending in a bare "<p>"
					// leaves an empty remainder that gets the two breaks added below.
					Pattern patron = Pattern.compile("(<[^>]+>)*");
					Matcher elementos = patron.matcher(texto);
					boolean matches = elementos.matches();
					/*comprobamos si el texto solo está formado por etiquetas, en cuyo caso no se ve.
								        Le añadimos unos enters para que ese texto luego se vea a distancia del texto
								        siguiente*/
					if(matches && !texto.contains("<br/>")) {
						texto = texto + "<br/><br/>";
					}
					// In the example only "Adiós" remains after the last "<p>" and it is appended
					// as is.
					bodyText.append(Html.fromHtml(texto));

				} else {
					bodyText.append(Html.fromHtml(texto));

				}
				// Counted after every text, so the next image knows this TextView has content and
				// must be added first.
				contador++;

			} else if (objetoDescripcion instanceof Enlace) {
			/* El enlace se añade como SpannableString al TextView en curso.
				  Tipos contemplados:
				  0.-Fotogaleria
				  1.-Publication
				  3.-Blog o BlogPost
				  El resto se tratan como link normal*/
				
				/* Incrementamos el contador: el enlace forma parte del TextView en curso*/
				contador++;
				
				/*como vamos a añadir un link se indica con "linkAdded" que después 
				    de este tenemos que concatenarle un espacio si el siguiente texto lo necesita*/
				linkAdded = true;

				// The URL is cut after its last slash before the gallery lookup, so "a/b/c" is
				// looked up as "a/b/", and a URL ending in a slash is left whole.
				if (((Enlace) objetoDescripcion).getTipo() == Enlace.TIPO_ENLACE.ALBUM) {
					final String enlace = ((Enlace) objetoDescripcion).getUrl().substring(0, 
							(((Enlace) objetoDescripcion).getUrl().lastIndexOf("/")+1));
					final Galeria galeria = GestorDB
							.getInstance(getActivity())
							.getGaleria(enlace);
					
					if(galeria != null) {
						final  String textoLink = ((Enlace) objetoDescripcion).getTexto();
						
						// When the visible link text starts with a space, a literal space is
						// appended before the link so it stays apart from the preceding content.
						String titulo = textoLink.replaceAll("<[^>]+>", "");
						if(titulo.startsWith(" ")) {
							bodyText.append(" ");
						}
						/* Le añado un " ." al final para dejar sitio al icono,
						        que sustituye al último carácter*/
						final Spanned textoSpannable = Html.fromHtml(((Enlace) objetoDescripcion).getTexto() + " .");
						SpannableString link = TextUtils.makeLinkSpan(textoSpannable,
								new View.OnClickListener() {
							public void onClick(View v) {
								iOnClickLinkItem.onClickMultimediaItem(galeria);
								TrackingHelper.tracklink(enlace, TrackingHelper.LINK_TYPE.LINK_TYPE_CUSTOM, textoLink);
							}

						});
						
						/* Color del enlace e icono de cámara en el último carácter*/	
						ForegroundColorSpan fcs = new ForegroundColorSpan(Color.rgb(255, 0, 149));
						// The colour covers the whole spanned text, including the extra " ." slot
						// the icon will sit in.
						link.setSpan(fcs, 0, (textoSpannable.length()), Spanned.SPAN_INCLUSIVE_EXCLUSIVE);
						
						Drawable icono = getActivity().getResources().getDrawable(R.drawable.camara_sin_padding);
						// Fixed 20 by 20 pixel bounds, so the icon size does not follow text size
						// or density.
						icono.setBounds(0, 0, 20, 20);
						ImageSpan image = new ImageSpan(icono, DynamicDrawableSpan.ALIGN_BASELINE);
						// For link text "Fotos" the spanned text is "Fotos ." with length 7, so
						// the icon replaces the dot at index 6 and the space keeps it apart from
						// the text.
						link.setSpan(image, textoSpannable.length() - 1, textoSpannable.length(), Spanned.SPAN_INCLUSIVE_EXCLUSIVE);
						bodyText.append(link);
					} else {
						final String textoLink = ((Enlace) objetoDescripcion).getTexto();
						String titulo = textoLink.replaceAll("<[^>]+>", "");
						if(titulo.startsWith(" ")) {
							bodyText.append(" ");
						}
						final String url = ((Enlace) objetoDescripcion).getUrl();
						SpannableString link = TextUtils.makeLinkSpan(Html
								.fromHtml(((Enlace) objetoDescripcion)
										.getTexto()), new View.OnClickListener() {
									public void onClick(View v) {
										iOnClickLinkItem.onClickLinkItem(url);
										TrackingHelper.tracklink(url, TrackingHelper.LINK_TYPE.LINK_TYPE_CUSTOM, textoLink);
									}

								});
						bodyText.append(link);
					}
				} else if (((Enlace) objetoDescripcion).getTipo() == Enlace.TIPO_ENLACE.NOTICIAS) {
					final String enlace = ((Enlace) objetoDescripcion).getUrl();
					final String textoLink = ((Enlace) objetoDescripcion).getTexto();
					
					String titulo = textoLink.replaceAll("<[^>]+>", "");
					if(titulo.startsWith(" ")) {
						bodyText.append(" ");
					}
					
					// A stored publication with this link turns the tap into opening it within its
					// category list; otherwise the plain URL is passed on.
					final Publication noticia = GestorDB.getInstance(
							getActivity()).getPublicationByLink(enlace);

					SpannableString link = null;
					if (noticia != null) {
						// The lookup returns two numbers, and both are passed together, both to
						// load the category list and to get its title.
						final int[] categoria = GestorDB.getInstance(
								getActivity()).getCategoryByLink(
										enlace);
						// The list is loaded while the body is built, but the category title is
						// only looked up when the link is tapped.
						final List<Publication> listaNoticias = GestorDB
								.getInstance(getActivity())
								.getAllPublications(categoria[0],
										categoria[1]);

						link = TextUtils.makeLinkSpan(Html
								.fromHtml(((Enlace) objetoDescripcion)
										.getTexto()), new View.OnClickListener() {
									public void onClick(View v) {
										// indexOf relies on the Publication equality rules to find
										// the tapped item inside the freshly loaded list.
										iOnClickLinkItem.onClickPublicationItem(listaNoticias,
												listaNoticias.indexOf(noticia),
												GestorDB.getInstance(
														getActivity()).getTitleByCategory(
																categoria[0], categoria[1]));
										TrackingHelper.tracklink(enlace, TrackingHelper.LINK_TYPE.LINK_TYPE_CUSTOM, textoLink);
									}

								});
					} else {
						link = TextUtils.makeLinkSpan(Html
								.fromHtml(((Enlace) objetoDescripcion)
										.getTexto()), new View.OnClickListener() {
									public void onClick(View v) {
										iOnClickLinkItem.onClickLinkItem(enlace);
										TrackingHelper.tracklink(enlace, TrackingHelper.LINK_TYPE.LINK_TYPE_CUSTOM, textoLink);
									}

								});
					}
					bodyText.append(link);
				} else if (((Enlace) objetoDescripcion).getTipo() == Enlace.TIPO_ENLACE.BLOGS) {
					final String enlace = ((Enlace) objetoDescripcion).getUrl();
					final String textoLink = ((Enlace) objetoDescripcion).getTexto();

					String titulo = textoLink.replaceAll("<[^>]+>", "");
					if(titulo.startsWith(" ")) {
						bodyText.append(" ");
					}

					SpannableString link = null;
					// A URL ending in "/" is looked up as a whole blog, while any other URL is
					// looked up as a single blog post.
					if(enlace.endsWith("/")) {
						final BlogDirectory blog = GestorDB
								.getInstance(getActivity())
								.getBlogByLink(enlace);
						if(blog != null) {
							link = TextUtils.makeLinkSpan(Html.fromHtml(textoLink),
									new View.OnClickListener() {
										public void onClick(View v) {

											iOnClickLinkItem.onClickBlogItem(blog.getTitle(), blog.getLink());
											TrackingHelper.tracklink(enlace, TrackingHelper.LINK_TYPE.LINK_TYPE_CUSTOM, textoLink);
										}
									});
						} else {
							link = TextUtils.makeLinkSpan(Html.fromHtml(textoLink),
									new View.OnClickListener() {
										public void onClick(View v) {
											iOnClickLinkItem.onClickLinkItem(enlace);
											TrackingHelper.tracklink(enlace, TrackingHelper.LINK_TYPE.LINK_TYPE_CUSTOM, textoLink);
										}
									});

						}
					} else {
						final BlogPost mBlogPost = GestorDB
								.getInstance(getActivity())
								.getBlogPostByLink(enlace);

						if (mBlogPost != null) {
							final List<BlogPost> listaPosts = GestorDB
									.getInstance(getActivity())
									.getAllBlogPosts(mBlogPost.getParentLink());
							link = TextUtils.makeLinkSpan(Html.fromHtml(textoLink),
									new View.OnClickListener() {
										public void onClick(View v) {
											iOnClickLinkItem.onClickBlogPostItem(
													listaPosts, listaPosts.indexOf(mBlogPost),
													mBlogPost.getBlogTitle());
											TrackingHelper.tracklink(enlace, TrackingHelper.LINK_TYPE.LINK_TYPE_CUSTOM, textoLink);
										}

									});
						} else {
							link = TextUtils.makeLinkSpan(Html.fromHtml(textoLink),
									new View.OnClickListener() {
										public void onClick(View v) {

											iOnClickLinkItem.onClickLinkItem(enlace);
											TrackingHelper.tracklink(enlace, TrackingHelper.LINK_TYPE.LINK_TYPE_CUSTOM, textoLink);
										}
									});
						}
					}
					bodyText.append(link);
				} else {
					// Any other link type becomes a plain link whose URL is passed to the activity
					// and tracked.
					final String textoLink = ((Enlace) objetoDescripcion).getTexto();
					String titulo = textoLink.replaceAll("<[^>]+>", "");
					if(titulo.startsWith(" ")) {
						bodyText.append(" ");
					}
					
					final String url = ((Enlace) objetoDescripcion).getUrl();
					SpannableString link = TextUtils.makeLinkSpan(Html
							.fromHtml(((Enlace) objetoDescripcion).getTexto()),
							new View.OnClickListener() {
								public void onClick(View v) {
									iOnClickLinkItem.onClickLinkItem(url);
									TrackingHelper.tracklink(url, TrackingHelper.LINK_TYPE.LINK_TYPE_CUSTOM, textoLink);
								}

							});
					bodyText.append(link);
				}
			} else if(objetoDescripcion instanceof Imagen) {
				/* Antes de la imagen se añade el TextView en curso, si tiene
				    contenido, y se pone el contador a cero*/
				if(contador > 0) {
					llContenidoConcurso.addView(bodyText, params);
					contador = 0;
				}
				// Inflated with no parent, and added below without layout params, so the block
				// gets default params from the LinearLayout.
				FrameLayout layoutImagen = (FrameLayout) LayoutInflater.from(getActivity()).inflate(R.layout.loading_image, null);
				final ImageView imagen = (ImageView) layoutImagen.findViewById(R.id.blog_detail_image);
				final ProgressBar mProgress = (ProgressBar) layoutImagen.findViewById(R.id.blog_loading_image);		
				final String imageSource = ((Imagen) objetoDescripcion).getSrc();
				// Added before loading starts, so the block keeps its place in the body order
				// whatever the load time.
				llContenidoConcurso.addView(layoutImagen);
				final LayoutParams paramsImagen = new LayoutParams(
						LayoutParams.MATCH_PARENT, LayoutParams.WRAP_CONTENT);
				paramsImagen.gravity = Gravity.CENTER_HORIZONTAL
						| Gravity.CENTER_VERTICAL;
				paramsImagen.setMargins(10, 0, 10, 0);
				if(ConnectivityUtils.isConnected(getActivity())) {
					BitmapUtils.loadImagen(getActivity(), imagen, imageSource,
							new ImageLoadingListener() {

								@Override
								public void onLoadingStarted(String imageUri, View view) {
									
								}

								@Override
								public void onLoadingFailed(String imageUri, View view,
										FailReason failReason) {
									mProgress.setVisibility(View.GONE);
								}

								@Override
								public void onLoadingComplete(String imageUri,
										View view, Bitmap loadedImage) {
									mProgress.setVisibility(View.GONE);
									imagen.setBackgroundResource(0);
									imagen.setLayoutParams(paramsImagen);
								}

								@Override
								public void onLoadingCancelled(String imageUri, View view) {
									mProgress.setVisibility(View.GONE);
									// A cancelled load shows the broken image drawable, while a
									// failed load only hides the spinner.
									imagen.setImageResource(R.drawable.broken_image);
								}
							});
				} else {
					// Offline, an image is only shown if the loader already has it cached, and
					// then it is loaded with no listener; otherwise the view is left as inflated.
					if(BitmapUtils.isImageCached(imageSource)) {
						BitmapUtils.loadImagen(getActivity(), imagen, imageSource, null);
						imagen.setBackgroundResource(0);
						imagen.setLayoutParams(paramsImagen);
					}
					mProgress.setVisibility(View.GONE);
				}
				// Connectivity is checked again here, and only online images get the zoom tap.
				if(ConnectivityUtils.isConnected(getActivity())) {
					imagen.setOnClickListener(new View.OnClickListener() {
						
						@Override
						public void onClick(View v) {
							iOnClickFotoZoom.onClickFotoZoom(imageSource);
						}
					});

				}
			}
		}

		// Adds the last text group, which no following image flushed; a body with no text or links
		// adds nothing here.
		if (contador > 0) {
			llContenidoConcurso.addView(bodyText, params);
		}
	}

	/**
	 * Handles the two result actions registered in onCreateView and shows a success or error
	 * dialog; any other action is ignored.
	 */
	private class InscripcionReceiver extends BroadcastReceiver
	{

		@Override
		public void onReceive(Context context, Intent intent) {
			if("com.lanrelor.telva.INSCRIPCION_OK".equals(intent.getAction())) {
				TelvaDialog dialogOK = new TelvaDialog(getActivity(), getString(R.string.inscripcion_correcta), null);
				dialogOK.show();
			} else if("com.lanrelor.telva.INSCRIPCION_ERROR".equals(intent.getAction())) {
				TelvaDialog dialog = new TelvaDialog(getActivity(), getString(R.string.error_inscripcion), null);
				dialog.show();
			}
		}

	}

	/**
	 * Turns a dotted date into words; for "09.04.Y" the day loses its leading zero, month 4
	 * becomes the April string, and the result is "9 <April string> Y".
	 */
	private String parseFecha(String date) {
		String[] fechaCompleta = date.split("\\."); 
		String mes = fechaCompleta[1];
		String dia = fechaCompleta[0];
		String year = fechaCompleta[2];
		// Only one leading zero is removed, so "00" becomes "0".
		if(dia.startsWith("0")) {
			dia = dia.substring(1);
		}
		// parseInt accepts leading zeros such as "04"; a month outside 1 to 12 matches no case and
		// stays as the original digits.
		switch (Integer.parseInt(mes)) {
		case 1:
			mes = getString(R.string.enero);
			break;
		case 2:
			mes = getString(R.string.febrero);
			break;
		case 3:
			mes = getString(R.string.marzo);
			break;
		case 4:
			mes = getString(R.string.abril);
			break;
		case 5:
			mes = getString(R.string.mayo);
			break;
		case 6:
			mes = getString(R.string.junio);
			break;
		case 7:
			mes = getString(R.string.julio);
			break;
		case 8:
			mes = getString(R.string.agosto);
			break;
		case 9:
			mes = getString(R.string.septiembre);
			break;
		case 10:
			mes = getString(R.string.octubre);
			break;
		case 11:
			mes = getString(R.string.noviembre);
			break;
		case 12:
			mes = getString(R.string.diciembre);
			break;
		}
		return dia +" "+mes+" "+year;
	}
}
