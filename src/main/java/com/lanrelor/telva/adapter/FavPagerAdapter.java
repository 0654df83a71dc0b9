/*
 * Shows the user's favourites as swipeable pages, one page per list entry, built differently for a
 * Publication or a BlogPost. Publication pages are filled by an AsyncTask that does database
 * lookups and builds link spans in the background, posting every view change to the UI thread in
 * body order. Blog posts get a ListView with a header, filled by ContenidoBlogPostAdapter. Both
 * kinds fetch a comment count over HTTP into a bubble that opens the comments page. The text sizes
 * and icon bounds are mutable fields, changed by reduceText/expandText and read when a page is
 * built, and getItemPosition's POSITION_NONE lets notifyDataSetChanged rebuild pages with the new
 * values.
 */
package com.lanrelor.telva.adapter;

import android.app.Activity;
import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.graphics.drawable.Drawable;
import android.os.AsyncTask;
import android.support.v4.view.PagerAdapter;
import android.text.Html;
import android.text.Spannable;
import android.text.SpannableString;
import android.text.Spanned;
import android.text.method.LinkMovementMethod;
import android.text.style.ForegroundColorSpan;
import android.text.style.ImageSpan;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.ProgressBar;
import android.widget.ScrollView;
import android.widget.TextView;

import com.loopj.android.http.AsyncHttpClient;
import com.loopj.android.http.AsyncHttpResponseHandler;
import com.lanrelor.telva.R;
import com.lanrelor.telva.database.GestorDB;
import com.lanrelor.telva.interfaz.IOnClickFotoZoom;
import com.lanrelor.telva.interfaz.IOnClickLinkItem;
import com.lanrelor.telva.interfaz.IOnClickVideoItem;
import com.lanrelor.telva.modelo.BlogDirectory;
import com.lanrelor.telva.modelo.BlogPost;
import com.lanrelor.telva.modelo.Enlace;
import com.lanrelor.telva.modelo.Favorito;
import com.lanrelor.telva.modelo.ObjetoDescripcion;
import com.lanrelor.telva.modelo.Publication;
import com.lanrelor.telva.modelo.Texto;
import com.lanrelor.telva.modelo.multimedia.Galeria;
import com.lanrelor.telva.utils.BitmapUtils;
import com.lanrelor.telva.utils.ConnectivityUtils;
import com.lanrelor.telva.utils.TelvaUtils;
import com.lanrelor.telva.utils.TextUtils;
import com.nostra13.universalimageloader.core.assist.FailReason;
import com.nostra13.universalimageloader.core.assist.ImageLoadingListener;

import java.util.List;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

/**
 * Each page is the inflated fav_detail_page view itself, so that view doubles as the key object
 * ViewPager hands back to isViewFromObject and destroyItem.
 */
public class FavPagerAdapter extends PagerAdapter {


	/**
	 * Cast to Activity for every runOnUiThread call in PintarPublicacion, so it has to be an
	 * Activity, not just any Context.
	 */
	private final Context context;
	/**
	 * Held by reference: getCount reads its size live, and each position indexes straight into it.
	 */
	private final List<Favorito> listaFavoritos;
	private final LayoutInflater inflater;
	private final IOnClickFotoZoom iOnClickFotoZoom;
	private final IOnClickVideoItem iOnClickVideoItem;
	private final IOnClickLinkItem iOnClickLinkItem;
	/**
	 * Points taken off or added to each of the four text sizes by one reduceText or expandText
	 * call.
	 */
	private final int sizeStep = 3;
	/**
	 * The three drawable steps are dp amounts for the camera icon bounds; top moves the opposite
	 * way to right and bottom.
	 */
	private final int drawableBottomSizeStep = 2;
	private final int drawableTopSizeStep = 3;
	private final int drawableRightSizeStep = 4;
	
	/**
	 * Text sizes go to TextView.setTextSize(float), which reads them as sp.
	 */
	private float titleTextSize = 13.3f;
	private float descripTextSize = 25.0f;
	private float authorDateTextSize = 10f;
	private float bodyTextSize = 15.5f;
	/**
	 * Camera icon bounds in dp, turned into pixels in addAlbumLink and also passed to
	 * ContenidoBlogPostAdapter; the top one starts negative.
	 */
	private float topBoundsDrawable = -5f;
	private float rightBoundsDrawable = 15f;
	private float bottomBoundsDrawable = 15f;

	public FavPagerAdapter(Context context, List<Favorito> listaFavoritos, IOnClickFotoZoom iOnClickFoto, IOnClickVideoItem iOnClickVideo, IOnClickLinkItem iOnClickLink) {
		this.context = context;
		this.listaFavoritos = listaFavoritos;
		this.iOnClickFotoZoom = iOnClickFoto;
		this.iOnClickVideoItem = iOnClickVideo;
		this.iOnClickLinkItem = iOnClickLink;
		inflater = LayoutInflater.from(context);
	}
 
	@Override
	public int getCount() {
		return listaFavoritos.size();
	}
 
	@Override
	public boolean isViewFromObject(View view, Object object) {
		// The cast needs the root of fav_detail_page to be a LinearLayout, or this throws
		// ClassCastException.
		return view == ((LinearLayout) object);
	}
 
	@Override
	public void destroyItem(ViewGroup container, int position, Object object) {
		container.removeView((LinearLayout) object);
	}
	
	@Override
	public int getItemPosition(Object object) {
	    // POSITION_NONE makes ViewPager drop and re-create every page on notifyDataSetChanged,
	    // which is how new text sizes reach pages already shown.
	    return POSITION_NONE;
	}
 
	@Override
	public Object instantiateItem(ViewGroup container, int position) {
 
		// Inflated with attachToRoot false because the page is added to the container by hand
		// further down.
		final View content = inflater.inflate(R.layout.fav_detail_page, container, false);
		
		// A favourite that is neither type is shown as the bare inflated layout.
		if(listaFavoritos.get(position) instanceof Publication) {
			// The task reads the position from params[0][0] and the page view from params[0][1].
			new PintarPublicacion().execute(new Object[][] { { position, content } });
		} else if(listaFavoritos.get(position) instanceof BlogPost) {
			pintarBlogPost(position, content);
		}
		
		// Added at once, before the task finishes; the task itself shows a spinner while the body
		// is being built.
		container.addView(content);

		return content;
	}
	
	/**
	 * Runs entirely on the UI thread: it swaps the publication scroll view for the blog layout and
	 * hands the description items to a list adapter.
	 */
	private void pintarBlogPost(int position, View content) {
		LinearLayout layoutContenidoBlog = (LinearLayout) content.findViewById(R.id.fav_detail_blog_post_layout);
		ScrollView scrollContenidoPublication = (ScrollView) content.findViewById(R.id.fav_detail_content_layout);
		scrollContenidoPublication.setVisibility(View.GONE);
		layoutContenidoBlog.setVisibility(View.VISIBLE);
		
		ListView listView = (ListView) content.findViewById(R.id.lista_contenido_blog_post);
		// Sizes and drawable bounds are copied in now, so a later reduceText/expandText reaches
		// this page only when it is rebuilt.
		ContenidoBlogPostAdapter adapter = new ContenidoBlogPostAdapter(context, listaFavoritos.get(position).getDescripcion(), iOnClickFotoZoom, iOnClickVideoItem, iOnClickLinkItem, bodyTextSize, topBoundsDrawable, rightBoundsDrawable, bottomBoundsDrawable);
		
		BlogPost post = (BlogPost) listaFavoritos.get(position);
		 
		// Inflated without a parent; addHeaderView is called before setAdapter, which older
		// ListView versions require.
		View header = inflater.inflate(R.layout.contenido_blog_post_header, null);
 		final TextView blogTitle = (TextView) header.findViewById(R.id.blog_detail_title);
 		final TextView tvNumComentarios = (TextView) header.findViewById(R.id.blog_num_comentarios);
 	
 		blogTitle.setText(Html.fromHtml(post.getTitle()));
 		blogTitle.setTextSize(descripTextSize);
 		tvNumComentarios.setMovementMethod(LinkMovementMethod.getInstance());
 		inicializarBocadilloComentarios(post, tvNumComentarios);

 		listView.addHeaderView(header);
		listView.setAdapter(adapter);
		listView.requestLayout();

	}
	
	/**
	 * Builds both comment URLs from the post link with the site host removed and "&id=" plus the
	 * guid appended; e.g. a link path "/blog/entrada.html" with guid 42 becomes the parameter
	 * "/blog/entrada.html&id=42".
	 */
	private void inicializarBocadilloComentarios(final BlogPost post, final TextView tvNumComentarios) {
		int guid = post.getGuid();
		String linkBlogPost = post.getLink();
		String linkBlog = "";
		
		linkBlogPost = linkBlogPost.replace("http://www.revista.example", "");
		linkBlog = linkBlogPost + "&id=" + guid;
		final String linkNumComentarios = "http://www.revista.example/movil/numero_comentarios_blogs.html?noticia=" + linkBlog;
		final String linkVerComentarios = "http://www.revista.example/movil/comentarios_blogs.html?noticia=" + linkBlog;
		
				AsyncHttpClient client = new AsyncHttpClient();
				// loopj holds the handler only weakly while its answer waits in the main looper, so
				// the bubble keeps it
				AsyncHttpResponseHandler respuesta;
				client.get(linkNumComentarios, respuesta = new AsyncHttpResponseHandler() {

					@Override
					public void onSuccess(String nComentarios) {
						// The response is compared verbatim, so only an exact "0" or an empty body
						// counts as no comments and shows the pencil bubble without a number.
						if(nComentarios.equals("0") || nComentarios.equals("")) {
							tvNumComentarios.setText("");
							tvNumComentarios.setBackgroundResource(R.drawable.bocadillo_comentarios_lapiz);
						} else {
							tvNumComentarios.setBackgroundResource(R.drawable.bocadillo_comentarios);
							tvNumComentarios.setText(nComentarios);
						}
					}
					
					@Override
					public void onFailure(Throwable throwable, String content) {
						tvNumComentarios.setText("");
						tvNumComentarios.setBackgroundResource(R.drawable.bocadillo_comentarios_lapiz);
					}

				});
				tvNumComentarios.setTag(respuesta);
		
		// Tapping the bubble opens the comments page whatever count was shown.
		tvNumComentarios.setOnClickListener(new View.OnClickListener() {
			
			@Override
			public void onClick(View v) {
				iOnClickLinkItem.onClickLinkItem(linkVerComentarios);
			}
		});
	}

	/**
	 * Fills a Publication page. Database lookups and spans are prepared in the background, and
	 * every change to the page's views is posted to the UI thread in body order.
	 */
	private class PintarPublicacion extends AsyncTask<Object[], Void, Void> {
		
		/**
		 * The three fields are set in doInBackground and read again in onPostExecute, so one task
		 * instance serves exactly one page.
		 */
		private View content;
		private LinearLayout layoutContenido;
		private ProgressBar loading;

		@Override
		protected Void doInBackground(Object[]... params) {
			// Only findViewById lookups happen here; every change to these views is posted through
			// runOnUiThread.
			content = (View) params[0][1];
			
			final LinearLayout layoutContenidoBlog = (LinearLayout) content.findViewById(R.id.fav_detail_blog_post_layout);
			final ScrollView scrollContenidoPublication = (ScrollView) content.findViewById(R.id.fav_detail_content_layout);
			layoutContenido = (LinearLayout) scrollContenidoPublication.findViewById(R.id.layout_contenido_content);
			loading = (ProgressBar) content.findViewById(R.id.pb_loading_content);

			final TextView bodyText = (TextView) layoutContenido.findViewById(R.id.content_detail_text);
			// The boxed position from instantiateItem is unboxed to pick the favourite.
			final Publication publication = (Publication) listaFavoritos.get((Integer) params[0][0]);

			((Activity) context).runOnUiThread(new Runnable() {
				@Override
				public void run() {
					// This runnable is queued before any body runnable, so the header is filled
					// and the spinner shown before text is appended; the content stays hidden
					// until onPostExecute.
					layoutContenidoBlog.setVisibility(View.GONE);
					scrollContenidoPublication.setVisibility(View.VISIBLE);
					loading.setVisibility(View.VISIBLE);
					layoutContenido.setVisibility(View.GONE);

					final ImageView imagenNoticia = (ImageView) scrollContenidoPublication.findViewById(R.id.content_detail_image);
					final ImageView playButton = (ImageView) scrollContenidoPublication.findViewById(R.id.video_play_button);
			
					TextView titleText = (TextView) layoutContenido.findViewById(R.id.content_detail_title);
					titleText.setTextSize(titleTextSize);
			
					TextView descripText = (TextView) layoutContenido.findViewById(R.id.content_detail_summary);
					descripText.setTextSize(descripTextSize);
			
					TextView authorDateText = (TextView) layoutContenido.findViewById(R.id.content_detail_author_date);
					authorDateText.setTextSize(authorDateTextSize);
					authorDateText.setLinksClickable(true);
					authorDateText.setMovementMethod(LinkMovementMethod.getInstance());
			
					bodyText.setTextSize(bodyTextSize);
					bodyText.setLinksClickable(true);
					bodyText.setMovementMethod(LinkMovementMethod.getInstance());
			
					// Applied to the image only once it has loaded, so the image spans the width
					// and keeps its own height.
					final FrameLayout.LayoutParams layoutParams = new FrameLayout.LayoutParams(FrameLayout.LayoutParams.MATCH_PARENT, FrameLayout.LayoutParams.WRAP_CONTENT);
					final ProgressBar mProgress = (ProgressBar) content.findViewById(R.id.loading_image);
					final TextView tvNumComentarios = (TextView) content.findViewById(R.id.content_num_comentarios);
					tvNumComentarios.setMovementMethod(LinkMovementMethod.getInstance());
			
					// Resolves to PintarPublicacion's Publication overload, not the adapter's
					// BlogPost one.
					inicializarBocadilloComentarios(publication, tvNumComentarios);
			
					// Called from this UI-thread runnable, so ponerImagen's own runOnUiThread
					// block runs at once, not later.
					ponerImagen(publication, imagenNoticia, mProgress, playButton, layoutParams);
						
					titleText.setText(publication.getMediaTitle());
					descripText.setText(publication.getTitle());
					String authorDate = publication.getFechaPublicacion();
					//Regex para validar el formato de la fecha
					//en este caso se cambia el formato de aaaa-mm-dd a dd.mm.aaaa
					Pattern pattern = Pattern.compile("[0-9]{4}[-][0-9]{2}[-][0-9]{2}");
			        // find() takes the first yyyy-mm-dd anywhere in the string and the whole value
			        // is replaced by dd.mm.yyyy, so any text around the match is dropped; without
			        // a match the original string is kept.
			        Matcher matcher = pattern.matcher(authorDate);
			        if (matcher.find()){
			            String[] partesFecha = matcher.group().split("-");
			            String year = partesFecha[0];
			            String mes  = partesFecha[1];
			            String dia  = partesFecha[2];
			            authorDate = dia+"."+mes+"."+year;
			        }
	        
					// Author and date are joined with " | " and parsed as HTML so links in the
					// author text stay clickable.
					authorDateText.setText(Html.fromHtml((publication.getAuthor() + " | " + authorDate).trim()));
				}
			});

			List<ObjetoDescripcion> contenido = publication.getDescripcion();
			// linkAdded turns true at the first Enlace and stays true; contador counts every item,
			// including unknown types, and is the item's index when addTexto sees it.
			boolean linkAdded = false;
			int contador = 0;
			for (ObjetoDescripcion objetoDescripcion : contenido) {
				if (objetoDescripcion instanceof Texto) {
					addTexto(objetoDescripcion, bodyText, linkAdded, contador);
				} else if (objetoDescripcion instanceof Enlace) {

					linkAdded = true;
					switch (((Enlace) objetoDescripcion).getTipo()) {
					case Enlace.TIPO_ENLACE.ALBUM:
						addAlbumLink(objetoDescripcion, bodyText);
						break;
					case Enlace.TIPO_ENLACE.NOTICIAS:
						addNewsLink(objetoDescripcion, bodyText);
						break;
					case Enlace.TIPO_ENLACE.EXTERNO:
						addExternalLink(objetoDescripcion, bodyText);
						break;
					case Enlace.TIPO_ENLACE.BLOGS:
						addBlogLink(objetoDescripcion, bodyText);
						break;
					// An unknown link type appends nothing, but linkAdded has already been set.
					default:
						break;
					}
				}
				contador++;
			}

			// Returning schedules onPostExecute on the main looper after every runnable already
			// queued, so the body is complete before it is revealed.
			return null;
		}

		/**
		 * A text starting with a space gets a separate space appended first, keeping the gap
		 * between the link and what precedes it.
		 */
		private void addExternalLink(ObjetoDescripcion objetoDescripcion, final TextView bodyText) {
			if (((Enlace) objetoDescripcion).getTexto().startsWith(" ")) {
				((Activity) context).runOnUiThread(new Runnable() {
					@Override
					public void run() {
						bodyText.append(" ");
					}
				});
			}
			
			final String url = ((Enlace) objetoDescripcion).getUrl();

			// The span is built on the background thread; only the append is posted.
			final SpannableString link = TextUtils.makeLinkSpan(Html.fromHtml(((Enlace) objetoDescripcion).getTexto()), new View.OnClickListener() {
				@Override
				public void onClick(View v) {
					iOnClickLinkItem.onClickLinkItem(url);
				}
			});

			((Activity) context).runOnUiThread(new Runnable() {
				@Override
				public void run() {
					bodyText.append(link);
				}
			});
		}

		/**
		 * Database lookups decide what a tap opens: a blog or post found locally opens in the app,
		 * anything else goes to onClickLinkItem with the raw URL.
		 */
		private void addBlogLink(ObjetoDescripcion objetoDescripcion, final TextView bodyText) {
			final String enlace = ((Enlace) objetoDescripcion).getUrl();
			final String textoLink = ((Enlace) objetoDescripcion).getTexto();
			final SpannableString link;

			if (textoLink.startsWith(" ")) {
				((Activity) context).runOnUiThread(new Runnable() {
					@Override
					public void run() {
						bodyText.append(" ");
					}
				});
			}

			// Un enlace terminado en "/" apunta a un blog; si no, a una entrada
			if(enlace.endsWith("/")) {
				// A trailing "/" means a blog address, looked up as a BlogDirectory.
				final BlogDirectory blog = GestorDB.getInstance(context).getBlogByLink(enlace);
				
				if (blog == null) {
					link = TextUtils.makeLinkSpan(
							Html.fromHtml(textoLink),
							new View.OnClickListener() {
								@Override
								public void onClick(View v) {
									iOnClickLinkItem.onClickLinkItem(enlace);
								}
							});	
				} else {
					link = TextUtils.makeLinkSpan(
							Html.fromHtml(textoLink),
							new View.OnClickListener() {
								@Override
								public void onClick(View v) {
									iOnClickLinkItem.onClickBlogItem(blog.getTitle(), blog.getLink());
								}
							});	
				}
			} else {
				// Otherwise the URL is taken as a single entry; when found, all posts of its
				// parent blog are loaded now, and the index in that list is worked out at tap
				// time.
				final BlogPost post = GestorDB.getInstance(context).getBlogPostByLink(enlace);
				
				if(post == null) {
					link = TextUtils.makeLinkSpan(Html.fromHtml(textoLink), new View.OnClickListener() {
						@Override
						public void onClick(View v) {
							iOnClickLinkItem.onClickLinkItem(enlace);
						}
					});
				} else {
					final List<BlogPost> listaPosts = GestorDB.getInstance(context).getAllBlogPosts(post.getParentLink());
					
					link = TextUtils.makeLinkSpan(Html.fromHtml(textoLink),
							new View.OnClickListener() {
								@Override
								public void onClick(View v) {
									iOnClickLinkItem.onClickBlogPostItem(listaPosts, listaPosts.indexOf(post), post.getBlogTitle());
								}
							});
				}
			}

			((Activity) context).runOnUiThread(new Runnable() {
				@Override
				public void run() {
					bodyText.append(link);
				}
			});
		}

		/**
		 * A publication found locally opens in the in-app reader together with the other
		 * publications of its category; otherwise the URL goes to onClickLinkItem.
		 */
		private void addNewsLink(ObjetoDescripcion objetoDescripcion, final TextView bodyText) {
			final String enlace = ((Enlace) objetoDescripcion).getUrl();
			final SpannableString link;

			if (((Enlace) objetoDescripcion).getTexto().startsWith(" ")) {
				((Activity) context).runOnUiThread(new Runnable() {
					@Override
					public void run() {
						bodyText.append(" ");
					}
				});
			}

			final Publication noticia = GestorDB.getInstance(context).getPublicationByLink(enlace);
			if (noticia != null) {
				// The first two ints of the returned array are used as the category pair for both
				// the list query and the title query.
				final int[] categoria = GestorDB.getInstance(context).getCategoryByLink(enlace);
				final List<Publication> listaNoticias = GestorDB.getInstance(context).getAllPublications(categoria[0], categoria[1]);

				link = TextUtils.makeLinkSpan(Html.fromHtml(((Enlace) objetoDescripcion).getTexto()), new View.OnClickListener() {
					@Override
					public void onClick(View v) {
						// The category title is fetched from the database when the link is tapped,
						// not when the span is built.
						iOnClickLinkItem.onClickPublicationItem(listaNoticias, listaNoticias.indexOf(noticia), GestorDB.getInstance(context).getTitleByCategory(categoria[0], categoria[1]));
					}
				});
			} else {
				link = TextUtils.makeLinkSpan(Html.fromHtml(((Enlace) objetoDescripcion).getTexto()), new View.OnClickListener() {
					@Override
					public void onClick(View v) {
						iOnClickLinkItem.onClickLinkItem(enlace);
					}
				});
			}

			((Activity) context).runOnUiThread(new Runnable() {
				@Override
				public void run() {
					bodyText.append(link);
				}
			});
		}

		/**
		 * A URL that resolves to a Galeria gets a pink link ending in a camera icon that opens the
		 * gallery; otherwise it becomes a plain link.
		 */
		private void addAlbumLink(ObjetoDescripcion objetoDescripcion, final TextView bodyText) {
			final SpannableString link;
			final String enlace = ((Enlace) objetoDescripcion).getUrl();
			final Galeria galeria = TextUtils.getGaleriaByUrl(context, enlace);

			if (galeria != null) {
				// With the two spaces added, an empty link text still counts as starting with a
				// space, so a space is appended for it as well.
				if ((((Enlace) objetoDescripcion).getTexto() + "  ").startsWith(" ")) {
					((Activity) context).runOnUiThread(new Runnable() {
						@Override
						public void run() {
							bodyText.append(" ");
						}
					});
				}

				// The appended " ." gives a last character for the icon to replace; e.g. "Fotos"
				// becomes "Fotos ." with length 7.
				Spanned textoSpannable = Html.fromHtml(((Enlace) objetoDescripcion).getTexto() + " .");
				link = TextUtils.makeLinkSpan(textoSpannable, new View.OnClickListener() {

					@Override
					public void onClick(View v) {
						iOnClickLinkItem.onClickMultimediaItem(galeria);
					}
				});
				
				// The colour covers the whole text, icon slot included: indices 0 to 7 in the
				// "Fotos ." case.
				ForegroundColorSpan fcs = new ForegroundColorSpan(Color.rgb(255, 0, 149));
				link.setSpan(fcs, 0, textoSpannable.length(), Spannable.SPAN_INCLUSIVE_EXCLUSIVE);
				
				// El último carácter (".") se sustituye por el icono de la cámara
				Drawable d = context.getResources().getDrawable(R.drawable.camara);
				// Bounds are read from the current dp fields, so pages built after
				// reduceText/expandText get an icon scaled to match; with the defaults they are
				// top -5, right 15, bottom 15 dp.
				int top =(int) TelvaUtils.convertDpToPixels(topBoundsDrawable, context);
				int right =(int) TelvaUtils.convertDpToPixels(rightBoundsDrawable, context);
				int bottom =(int) TelvaUtils.convertDpToPixels(bottomBoundsDrawable, context);
				d.setBounds(0, top, right, bottom);
				ImageSpan span = new ImageSpan(d, ImageSpan.ALIGN_BASELINE);
				// The image span covers only the last index, 6 to 7 in the "Fotos ." case, so the
				// dot is drawn as the camera icon.
				link.setSpan(span, textoSpannable.length()-1, textoSpannable.length(), Spannable.SPAN_INCLUSIVE_EXCLUSIVE);
				
				((Activity) context).runOnUiThread(new Runnable() {
					@Override
					public void run() {
						bodyText.append(link);
					}
				});
			} else {
				if (((Enlace) objetoDescripcion).getTexto().startsWith(" ")) {
					((Activity) context).runOnUiThread(new Runnable() {
						@Override
						public void run() {
							bodyText.append(" ");
						}
					});
				}

				final String url = ((Enlace) objetoDescripcion).getUrl();
				link = TextUtils.makeLinkSpan(Html.fromHtml(((Enlace) objetoDescripcion).getTexto()), new View.OnClickListener() {
					@Override
					public void onClick(View v) {
						iOnClickLinkItem.onClickLinkItem(url);
					}
				});

				((Activity) context).runOnUiThread(new Runnable() {
					@Override
					public void run() {
						bodyText.append(link);
					}
				});
			}
		}

		/**
		 * Appends one Texto item in pieces, adding paragraph breaks of its own when the item ends
		 * inside an open <p>, so the gap between items still shows.
		 */
		private void addTexto(ObjetoDescripcion objetoDescripcion, final TextView bodyText,	
				boolean linkAdded, int contador) {
			
			// Tags are stripped only for this check, so "<b> hola</b>" counts as starting with a
			// space; the check runs only after a link has been appended.
			if (linkAdded && ((Texto) objetoDescripcion).getTexto().replaceAll("<[^>]+>", "").startsWith(" ")) {
				((Activity) context).runOnUiThread(new Runnable() {
					@Override
					public void run() {
						bodyText.append(" ");
					}
				});
			}
			final String texto = ((Texto) objetoDescripcion).getTexto();
			
			// Párrafo abierto sin cerrar al final del texto
			if(texto.lastIndexOf("<p>")>texto.lastIndexOf("</p>")){			
				// The first <p> bounds this prefix, while the text appended below is bounded by
				// the last <p>.
				String textoAntesDeParrafo = texto.substring(0, texto.indexOf("<p>"));
				Pattern pattern = Pattern.compile("<[^>]+>");
				Matcher matcher = pattern.matcher(textoAntesDeParrafo);
				
				// A leading break is added only for a non-first item whose prefix contains some
				// tag but no </p>.
				if(matcher.find() && !textoAntesDeParrafo.contains("</p>") && contador>0) {
					((Activity) context).runOnUiThread(new Runnable() {
						@Override
						public void run() {
							bodyText.append(Html.fromHtml("<br/><br/>"));
						}
					});
				}
				
				// E.g. "abc<p>def" at contador 1: "abc" is appended, then a double break because
				// there is no </p>, then "def" without its <p>; at contador 0 the break is
				// skipped.
				final String textoNuevo = texto.substring(0,texto.lastIndexOf("<p>"));
				((Activity) context).runOnUiThread(new Runnable() {
					@Override
					public void run() {
						bodyText.append(Html.fromHtml(textoNuevo));
					}
				});
				
				
				if(contador>0 && (texto.lastIndexOf("</p>")==-1 || texto.lastIndexOf("</p>")==1)){
					((Activity) context).runOnUiThread(new Runnable() {
						@Override
						public void run() {
							bodyText.append(Html.fromHtml("<br/><br/>"));
						}
					});
				}
				
				
				// The +3 skips the three characters of "<p>" itself.
				final String textoParrafoAbierto = texto.substring(texto.lastIndexOf("<p>")+3,texto.length());
				((Activity) context).runOnUiThread(new Runnable() {
					@Override
					public void run() {
						bodyText.append(Html.fromHtml(textoParrafoAbierto));
					}
				});
			}else{
				((Activity) context).runOnUiThread(new Runnable() {
					@Override
					public void run() {
						bodyText.append(Html.fromHtml(texto));
					}
				});
			}
		}

		/**
		 * Chooses the image source by connectivity: online it loads the image with a listener that
		 * ends the spinner; offline it shows the image only if already cached, otherwise just
		 * hides the spinner.
		 */
		private void ponerImagen(final Publication publication, final ImageView imagenNoticia, final ProgressBar mProgress, final ImageView playButton, final FrameLayout.LayoutParams layoutParams) {
			((Activity) context).runOnUiThread(new Runnable() {
				@Override
				public void run() {
					if (ConnectivityUtils.isConnected(context)) {
						BitmapUtils.loadFastImagen(context, imagenNoticia, publication.getMediaUrlImagen(), new ImageLoadingListener() {

							@Override
							public void onLoadingStarted(String imageUri, View view) {}

							@Override
							public void onLoadingFailed(String imageUri, View view, FailReason failReason) {
								mProgress.setVisibility(View.GONE);
								imagenNoticia.setBackgroundResource(0);
							}

							@Override
							public void onLoadingComplete(String imageUri, View view, Bitmap loadedImage) {
								mProgress.setVisibility(View.GONE);
								// The play button appears only for video items, and only once the
								// thumbnail has loaded.
								if (publication.getMediaType().equals("video")) {
									playButton.setVisibility(View.VISIBLE);
								}
								imagenNoticia.setBackgroundResource(0);
								imagenNoticia.setScaleType(ImageView.ScaleType.CENTER_CROP);
								imagenNoticia.setLayoutParams(layoutParams);
							}

							@Override
							public void onLoadingCancelled(String imageUri, View view) {
								// A cancelled load is the only case that shows the broken-image
								// drawable; a failed load leaves the view empty.
								mProgress.setVisibility(View.GONE);
								imagenNoticia.setImageResource(R.drawable.broken_image);
							}
						});
					} else {
						if (BitmapUtils.isImageCached(publication.getMediaUrlImagen())) {
							BitmapUtils.loadImagen(context, imagenNoticia, publication.getMediaUrlImagen(), null);
							imagenNoticia.setScaleType(ImageView.ScaleType.CENTER_CROP);
							imagenNoticia.setLayoutParams(layoutParams);
						}
						mProgress.setVisibility(View.GONE);
					}
				}
			});

			// Tap handlers are set only when online at build time; offline the image is not
			// clickable until the page is rebuilt.
			if (ConnectivityUtils.isConnected(context)) {
					if (publication.getMediaType().equals("video")) {
						imagenNoticia.setOnClickListener(new View.OnClickListener() {
							@Override
							public void onClick(View v) {
								iOnClickVideoItem.onClickVideoItem(publication.getMediaUrlVideo());
							}
						});
					} else {
						imagenNoticia.setOnClickListener(new View.OnClickListener() {
							@Override
							public void onClick(View v) {
								iOnClickFotoZoom.onClickFotoZoom(publication.getMediaUrlImagen());
							}
						});
					}
			}
		}

		/**
		 * Unlike the blog version, no guid is appended: the query parameter is just the link with
		 * the site host removed.
		 */
		private void inicializarBocadilloComentarios(Publication publication, final TextView tvNumComentarios) {
			String linkNoticia = publication.getLink();
			final String linkNumComentarios;
			String linkVerComentarios = "";
			
			linkNoticia = linkNoticia.replace("http://www.revista.example", "");
			linkNumComentarios = "http://www.revista.example/movil/numero_comentarios.html?noticia=" + linkNoticia;
			linkVerComentarios = "http://www.revista.example/movil/comentarios.html?noticia=" + linkNoticia;
			
			((Activity) context).runOnUiThread(new Runnable() {
				public void run() {
					// The request is started from a UI-thread runnable, so the handler is created
					// on the main looper and its callbacks run there.
					AsyncHttpClient client = new AsyncHttpClient();
					// loopj holds the handler only weakly while its answer waits in the main looper, so
					// the bubble keeps it
					AsyncHttpResponseHandler respuesta;
					client.get(linkNumComentarios, respuesta = new AsyncHttpResponseHandler() {

						@Override
						public void onSuccess(String nComentarios) {
							// Zero or an empty body gives the pencil bubble and leaves the text as
							// it is; any other body is shown as the count.
							if(nComentarios.equals("0") || nComentarios.equals("")) {
								tvNumComentarios.setBackgroundResource(R.drawable.bocadillo_comentarios_lapiz);
							} else {
								tvNumComentarios.setText(nComentarios);
								tvNumComentarios.setBackgroundResource(R.drawable.bocadillo_comentarios);
							}
						}
						
						@Override
						public void onFailure(Throwable throwable, String content) {
							tvNumComentarios.setText("");
							tvNumComentarios.setBackgroundResource(R.drawable.bocadillo_comentarios_lapiz);
						}

					});
					tvNumComentarios.setTag(respuesta);
				}
			});
			
			// Copied into a final local so the anonymous listener can capture it.
			final String finalLinkVerComentarios = linkVerComentarios;
			tvNumComentarios.setOnClickListener(new View.OnClickListener() {
				
				@Override
				public void onClick(View v) {
					iOnClickLinkItem.onClickLinkItem(finalLinkVerComentarios);
				}
			});
			
		}
		
		@Override
		protected void onPostExecute(Void aVoid) {
			// Runs on the UI thread after the queued appends, swapping the spinner for the
			// finished content.
			loading.setVisibility(View.GONE);
			layoutContenido.setVisibility(View.VISIBLE);
		}
	}

	/**
	 * No lower bound is kept: one call takes title 13.3 to 10.3, summary 25 to 22, author/date 10
	 * to 7, body 15.5 to 12.5, and icon bounds to top -2, right 11, bottom 13; after four calls
	 * author/date is -2. Pages already built keep their old sizes until rebuilt.
	 */
	public void reduceText() {
		titleTextSize -= sizeStep;
		descripTextSize -= sizeStep;
		authorDateTextSize -= sizeStep;
		bodyTextSize -= sizeStep;
		topBoundsDrawable += drawableTopSizeStep;
		rightBoundsDrawable -= drawableRightSizeStep;
		bottomBoundsDrawable -= drawableBottomSizeStep;
	}

	/**
	 * Mirrors reduceText step for step; one call undoes one reduceText, and nothing caps the
	 * growth.
	 */
	public void expandText() {
		titleTextSize += sizeStep;
		descripTextSize += sizeStep;
		authorDateTextSize += sizeStep;
		bodyTextSize += sizeStep;
		topBoundsDrawable -= drawableTopSizeStep;
		rightBoundsDrawable += drawableRightSizeStep;
		bottomBoundsDrawable += drawableBottomSizeStep;
	}
	
	/**
	 * Only the body size is reported; the other sizes move by the same step.
	 */
	public float getTextSize() {
		return bodyTextSize;
	}
}
