/*
 * Builds the pages of a swipeable article reader from a list of publications: instantiateItem
 * inflates a page and starts a MostrarContenido task that fills it. The task's background method
 * queues UI work onto the main thread through the Activity, first the header (image, titles,
 * author and date line, comment-count bubble), then the body, assembled piece by piece from the
 * publication's description items: text as HTML and links as clickable spans that call the
 * supplied callbacks and TrackingHelper. When the task finishes, the spinner gives way to the
 * content and two ad banners are requested. Text sizes and the bounds of the icon drawn after
 * album links are adapter-wide state that reduceText and expandText change and that each page
 * reads when it is filled.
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
import android.text.style.URLSpan;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.ScrollView;
import android.widget.TextView;

import com.google.android.gms.ads.AdListener;
import com.google.android.gms.ads.AdSize;
import com.google.android.gms.ads.doubleclick.PublisherAdRequest;
import com.google.android.gms.ads.doubleclick.PublisherAdView;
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
import com.lanrelor.telva.modelo.ObjetoDescripcion;
import com.lanrelor.telva.modelo.Publication;
import com.lanrelor.telva.modelo.Texto;
import com.lanrelor.telva.modelo.multimedia.Galeria;
import com.lanrelor.telva.utils.BitmapUtils;
import com.lanrelor.telva.utils.ConnectivityUtils;
import com.lanrelor.telva.utils.TelvaUtils;
import com.lanrelor.telva.utils.TextUtils;
import com.lanrelor.telva.utils.TrackingHelper;
import com.lanrelor.utils.logmanager.LogManager;
import com.nostra13.universalimageloader.core.assist.FailReason;
import com.nostra13.universalimageloader.core.assist.ImageLoadingListener;

import java.util.List;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

public class PublicationPagerAdapter extends PagerAdapter {

    /**
     * Built once from the context and reused by every instantiateItem call.
     */
    private final LayoutInflater inflater;
    private LogManager logManager = new LogManager(PublicationPagerAdapter.class.getName());
    /**
     * Must be an Activity: every UI update in the task goes through a cast to Activity for
     * runOnUiThread, so any other Context fails with a ClassCastException.
     */
    private final Context context;
    /**
     * Held as given; getCount returns its size and the task indexes it by the page position, so
     * positions must stay within its bounds while pages are built.
     */
    private final List<Publication> publications;
    private final IOnClickFotoZoom iOnClickFotoZoom;
    private final IOnClickVideoItem iOnClickVideoItem;
    private final IOnClickLinkItem iOnClickLinkItem;

    /**
     * Applied to all four text sizes on each reduceText() or expandText() call.
     */
    private final int sizeStep = 3;
    /**
     * Steps for the album icon bounds, applied together with sizeStep by reduceText and
     * expandText.
     */
    private final int drawableBottomSizeStep = 2;
    private final int drawableTopSizeStep = 3;
    private final int drawableRightSizeStep = 4;

    /**
     * Starting sizes in scaled pixels, the unit TextView.setTextSize(float) uses; pages read them
     * when their content is filled.
     */
    private float titleTextSize = 13.3f;
    private float descripTextSize = 25f;
    private float authorDateTextSize = 10f;
    private float bodyTextSize = 15.5f;

    /**
     * Album icon bounds in dp, converted to pixels in addAlbumLink; the defaults give an icon 15
     * dp wide and 20 dp tall (from -5 to 15).
     */
    private float topBoundsDrawable = -5f;
    private float rightBoundsDrawable = 15f;
    private float bottomBoundsDrawable = 15f;


    public PublicationPagerAdapter(Context context, List<Publication> contentList, IOnClickFotoZoom iOnClickFoto, IOnClickVideoItem iOnClickVideo, IOnClickLinkItem iOnClickLink) {
        this.context = context;
        this.publications = contentList;
        this.iOnClickFotoZoom = iOnClickFoto;
        this.iOnClickVideoItem = iOnClickVideo;
        this.iOnClickLinkItem = iOnClickLink;

        inflater = LayoutInflater.from(context);
    }

    @Override
    public int getCount() {
        return publications.size();
    }

    @Override
    public void destroyItem(ViewGroup container, int position, Object object) {
        ((ImageView) ((View) object).findViewById(R.id.content_detail_image)).setImageBitmap(null);
        // Pages are the views themselves, so the object cast here is the inflated root, which the
        // layout must provide as a ScrollView.
        container.removeView((ScrollView) object);
    }

    @Override
    public boolean isViewFromObject(View view, Object object) {
        return view == (ScrollView) object;
    }

    @Override
    public int getItemPosition(Object object) {
        // Always reporting POSITION_NONE makes the pager discard and rebuild every page on a
        // data-set change, so new text sizes from reduceText or expandText reach pages already on
        // screen.
        return POSITION_NONE;
    }

    @Override
    public Object instantiateItem(ViewGroup container, int position) {
        // Inflated without attaching so that the explicit addView below is the single place the
        // page joins the container.
        View content = inflater.inflate(R.layout.content_detail_page, container, false);
        // The task's argument order (position, then page) must match how doInBackground reads
        // objects[0] and objects[1].
        new MostrarContenido().execute(position, content);
        container.addView(content);
        return content;
    }

    private class MostrarContenido extends AsyncTask<Object, Void, Void> {

        private ProgressBar loading;
        private LinearLayout llContenido;
        private LinearLayout llBannerTop;
        private LinearLayout llBannerBottom;

        protected Void doInBackground(Object... objects) {
            final View content = (View) objects[1];
            // objects[0] is the boxed page position and objects[1] the page view, as passed by
            // instantiateItem.
            final Publication publication = publications.get((Integer) objects[0]);
            // Looked up here rather than in the header runnable because the loop below passes it
            // to every add method, each of which posts its own appends.
            final TextView bodyText = (TextView) content.findViewById(R.id.content_detail_text);

            // The page joins the pager at once, so its views are set on the main thread; only the
            // body's lookups and spans are built here.
            ((Activity) context).runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    loading = (ProgressBar) content.findViewById(R.id.pb_loading_content);
                    llContenido = (LinearLayout) content.findViewById(R.id.layout_contenido_content);
                    llBannerTop = (LinearLayout) content.findViewById(R.id.llBannerTop);
                    llBannerBottom = (LinearLayout) content.findViewById(R.id.llBannerBottom);

                    loading.setVisibility(View.VISIBLE);
                    llContenido.setVisibility(View.GONE);

                    final ImageView imagenNoticia = (ImageView) content.findViewById(R.id.content_detail_image);
                    final ImageView playButton = (ImageView) content.findViewById(R.id.video_play_button);
                    final TextView titleText = (TextView) content.findViewById(R.id.content_detail_title);
                    titleText.setTextSize(titleTextSize);
                    final TextView descripText = (TextView) content.findViewById(R.id.content_detail_summary);
                    descripText.setTextSize(descripTextSize);
                    final TextView authorDateText = (TextView) content.findViewById(R.id.content_detail_author_date);
                    authorDateText.setTextSize(authorDateTextSize);
                    authorDateText.setLinksClickable(true);
                    authorDateText.setMovementMethod(LinkMovementMethod.getInstance());
                    bodyText.setTextSize(bodyTextSize);
                    bodyText.setMovementMethod(LinkMovementMethod.getInstance());
                    final ProgressBar mProgress = (ProgressBar) content.findViewById(R.id.loading_image);


                    final TextView tvNumComentarios = (TextView) content.findViewById(R.id.content_num_comentarios);
                    tvNumComentarios.setMovementMethod(LinkMovementMethod.getInstance());

                    inicializarBocadilloComentarios(publication, tvNumComentarios);

                    FrameLayout.LayoutParams layoutParams = new FrameLayout.LayoutParams(FrameLayout.LayoutParams.MATCH_PARENT, FrameLayout.LayoutParams.WRAP_CONTENT);
                    ponerImagen(publication, imagenNoticia, mProgress, playButton, layoutParams);

                    titleText.setText(Html.fromHtml(publication.getMediaTitle()));
                    descripText.setText(Html.fromHtml(publication.getTitle()));

                    String authorDate = publication.getFechaPublicacion();

                    // yyyy-mm-dd is shown as dd.mm.yyyy
                    Pattern pattern = Pattern.compile("[0-9]{4}[-][0-9]{2}[-][0-9]{2}");
                    // Only the first match is used; when one is found the whole string is replaced
                    // by the reformatted date, so any other text around it is dropped, and without
                    // a match the raw string is shown.
                    Matcher matcher = pattern.matcher(authorDate);
                    if (matcher.find()) {
                        // The match always holds three dash-separated groups, so the split yields
                        // exactly year, month and day.
                        String partesFecha[] = matcher.group().split("-");
                        String year = partesFecha[0];
                        String mes = partesFecha[1];
                        String dia = partesFecha[2];
                        authorDate = dia + "." + mes + "." + year;
                    }
                    // The author part is parsed as HTML, which is where the URLSpan read by the
                    // click listener below comes from.
                    authorDateText.setText(Html.fromHtml((publication.getAuthor() + " | " + authorDate).trim()));
                    authorDateText.setOnClickListener( new View.OnClickListener() {
                        @Override
                        public  void  onClick ( View v ) {

                            // LinkMovementMethod selects a link's text when it is tapped; a
                            // selection of -1 on both ends means the tap missed every link and
                            // nothing is tracked.
                            if(authorDateText.getSelectionStart() != -1 || authorDateText.getSelectionEnd() != -1){
                                Spannable spannable = (Spannable) authorDateText.getText();
                                URLSpan[] urlSpans = spannable.getSpans(0, spannable.length(), URLSpan.class);
                                String url = null;
                                // The URL is taken only when the line holds exactly one link; with
                                // none or several, the tracking call gets a null URL.
                                if(urlSpans.length == 1){
                                    url = urlSpans[0].getURL();
                                }
                                // The tracked label is the selected text, that is the tapped
                                // link's visible words.
                                String textoEnlace = authorDateText.getText().toString().substring(authorDateText.getSelectionStart(), authorDateText.getSelectionEnd());
                                TrackingHelper.tracklink(url, TrackingHelper.LINK_TYPE.LINK_TYPE_EXIT, textoEnlace);
                            }

                        }
                    } );
                }
            });

            // Items are handled in list order, and since each add method posts its appends to the
            // main looper, the body text is built in that same order.
            List<ObjetoDescripcion> contenido = publication.getDescripcion();

            // Counts every item, links included, so addTexto can tell the first item (contador 0)
            // from later ones.
            int contador = 0;
            // Becomes true at the first link and stays true for the rest of the list, so every
            // later text item gets the leading-space check in addTexto.
            boolean linkAdded = false;
            for(ObjetoDescripcion objetoDescripcion: contenido){

                if(objetoDescripcion instanceof Texto){
                    addTexto(objetoDescripcion, bodyText, linkAdded, contador);
                }else if(objetoDescripcion instanceof Enlace){
                    linkAdded = true;
                    int tipoObjeto = ((Enlace) objetoDescripcion).getTipo();
                    // A link type matching no case appends nothing, though linkAdded has already
                    // been set.
                    switch (tipoObjeto){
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
                    }
                }

                contador++;
            }

            return null;
        }

        @Override
        protected void onPostExecute(Void result) {
            // loading and llContenido are assigned in the runnable posted at the start of
            // doInBackground, which is queued on the main looper ahead of this callback.
            loading.setVisibility(View.GONE);
            llContenido.setVisibility(View.VISIBLE);
        	addBannerTop();
            addBannerBottom();
        }


        /**
         * Builds a fresh ad view on each run; it is only inserted into llBannerTop once an ad has
         * loaded, and the container is hidden if loading fails.
         */
        private void addBannerTop(){

            String adUnitIdBanner = "/YOUR_NETWORK_CODE/YOUR_AD_UNIT";
        	final PublisherAdView mPublisherAdViewTop = new PublisherAdView(context);
	    	AdSize adSize_320x100 = new AdSize(320, 100);
            AdSize adSize_1x1 = new AdSize(1, 1);
	    	// The top slot accepts either a 320x100 ad or a 1x1 one.
	    	mPublisherAdViewTop.setAdSizes(adSize_320x100,adSize_1x1);
	    	mPublisherAdViewTop.setAdUnitId(adUnitIdBanner);
	    	PublisherAdRequest.Builder publisherAdRequestBuilder = new PublisherAdRequest.Builder();

            // Emulators get test ads instead of live ones.
            publisherAdRequestBuilder.addTestDevice(PublisherAdRequest.DEVICE_ID_EMULATOR);

	    	publisherAdRequestBuilder.addCustomTargeting("p", "320x100");
	    	mPublisherAdViewTop.loadAd(publisherAdRequestBuilder.build());

	    	mPublisherAdViewTop.setAdListener(new AdListener(){
				@Override
				public void onAdClosed() {
					super.onAdClosed();
					logManager.verbose("AD CLOSED");
				}

				@Override
				public void onAdFailedToLoad(int errorCode) {
					super.onAdFailedToLoad(errorCode);
					logManager.error("TOP AD FAILED TO LOAD (" + errorCode + ")");

					llBannerTop.setVisibility(View.GONE);
				}

				@Override
				public void onAdLeftApplication() {
					super.onAdLeftApplication();
				}

				@Override
				public void onAdOpened() {
					super.onAdOpened();
				}

				@Override
				public void onAdLoaded() {
					logManager.wtf("AD LOADED");

					// Ten dp of padding, converted to pixels for the current screen, on all four
					// sides.
					int padding10 = (int) TelvaUtils.convertDpToPixels(10, context);
					llBannerTop.setPadding(padding10, padding10, padding10, padding10);
					// onAdLoaded can run again for the same view, and adding a view that already
					// has a parent throws, so it is only added the first time.
					if (mPublisherAdViewTop.getParent() == null)
						llBannerTop.addView(mPublisherAdViewTop);
					llBannerTop.setVisibility(View.VISIBLE);
				}
			});

        }

        /**
         * Same flow as addBannerTop, with the bottom container and a set of three accepted ad
         * sizes.
         */
        private void addBannerBottom(){
            String adUnitIdBanner = "/YOUR_NETWORK_CODE/YOUR_AD_UNIT";
        	final PublisherAdView mPublisherAdViewBottom = new PublisherAdView(context);
	    	AdSize adSize_300x250 = new AdSize(300, 250);
	    	AdSize adSize_300x300 = new AdSize(300, 300);
            AdSize adSize_1x1 = new AdSize(1, 1);
            mPublisherAdViewBottom.setAdSizes(adSize_300x250,adSize_300x300,adSize_1x1);
	    	mPublisherAdViewBottom.setAdUnitId(adUnitIdBanner);
	    	PublisherAdRequest.Builder publisherAdRequestBuilder = new PublisherAdRequest.Builder();

            publisherAdRequestBuilder.addTestDevice(PublisherAdRequest.DEVICE_ID_EMULATOR);

	    	publisherAdRequestBuilder.addCustomTargeting("p", "r");
	    	mPublisherAdViewBottom.loadAd(publisherAdRequestBuilder.build());

	    	mPublisherAdViewBottom.setAdListener(new AdListener(){
				@Override
				public void onAdClosed() {
					super.onAdClosed();
					logManager.verbose("AD CLOSED");
				}

				@Override
				public void onAdFailedToLoad(int errorCode) {
					super.onAdFailedToLoad(errorCode);
					logManager.error("BOTTOM AD FAILED TO LOAD (" + errorCode + ")");
					llBannerBottom.setVisibility(View.GONE);
				}

				@Override
				public void onAdLeftApplication() {
					super.onAdLeftApplication();
				}

				@Override
				public void onAdOpened() {
					super.onAdOpened();
				}

				@Override
				public void onAdLoaded() {
					logManager.wtf("BOTTOM AD LOADED");

					int padding10 = (int) TelvaUtils.convertDpToPixels(10, context);
					llBannerBottom.setPadding(padding10, padding10, padding10, padding10);
					if (mPublisherAdViewBottom.getParent() == null)
						llBannerBottom.addView(mPublisherAdViewBottom);
					llBannerBottom.setVisibility(View.VISIBLE);
				}
			});


        }


        /**
         * Appends a link that opens its URL through onClickLinkItem and is tracked as a custom
         * link labelled with the link text.
         */
        private void addExternalLink(ObjetoDescripcion objetoDescripcion, final TextView bodyText) {
            final String textoLink = ((Enlace) objetoDescripcion).getTexto();
            // A link text that starts with a space gets an extra space appended before it, on top
            // of the one that always surrounds the link.
            if(textoLink.startsWith(" ")){
                ((Activity) context).runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        bodyText.append(" ");
                    }
                });
            }
            final String url = ((Enlace) objetoDescripcion).getUrl();
            // The link text is parsed as HTML, so markup in it becomes styling inside the
            // clickable span.
            final SpannableString link = TextUtils.makeLinkSpan(Html.fromHtml(textoLink), new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    iOnClickLinkItem.onClickLinkItem(url);
                    TrackingHelper.tracklink(url, TrackingHelper.LINK_TYPE.LINK_TYPE_CUSTOM, textoLink);
                }
            });

            ((Activity) context).runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    // Each link is surrounded by single spaces so it never runs into the
                    // neighbouring text.
                    bodyText.append(" ");
                    bodyText.append(link);
                    bodyText.append(" ");
                }
            });
        }

        /**
         * Resolves a blog link against the local database so it opens in-app when known, and falls
         * back to a plain link otherwise.
         */
        private void addBlogLink(ObjetoDescripcion objetoDescripcion, final TextView bodyText) {
            final String enlace = ((Enlace) objetoDescripcion).getUrl();
            final String textoLink = ((Enlace) objetoDescripcion).getTexto();
            if (textoLink.startsWith(" ")) {
                ((Activity) context).runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        bodyText.append(" ");
                    }
                });
            }
            final SpannableString link;
            // Links ending in "/" point to a blog, the rest to a single post
            if (enlace.endsWith("/")) {
                // Looked up once while the page is built; the click handler uses the stored title
                // and link.
                final BlogDirectory blog = GestorDB.getInstance(context).getBlogByLink(enlace);
                if (blog != null) {
                    link = TextUtils.makeLinkSpan(Html.fromHtml(textoLink), new View.OnClickListener() {
                        @Override
                        public void onClick(View v) {
                            iOnClickLinkItem.onClickBlogItem(blog.getTitle(), blog.getLink());
                            TrackingHelper.tracklink(enlace, TrackingHelper.LINK_TYPE.LINK_TYPE_CUSTOM, textoLink);
                        }
                    });
                } else {
                    link = TextUtils.makeLinkSpan(Html.fromHtml(textoLink), new View.OnClickListener() {
                        @Override
                        public void onClick(View v) {
                            iOnClickLinkItem.onClickLinkItem(enlace);
                            TrackingHelper.tracklink(enlace, TrackingHelper.LINK_TYPE.LINK_TYPE_CUSTOM, textoLink);
                        }
                    });

                }
            } else {
                final BlogPost post = GestorDB.getInstance(context).getBlogPostByLink(enlace);
                if (post != null) {
                    // All posts under the found post's parent are loaded now, and the click passes
                    // that list with the post's index so the reader can page through them.
                    final List<BlogPost> listaPosts = GestorDB.getInstance(context).getAllBlogPosts(post.getParentLink());
                    link = TextUtils.makeLinkSpan(Html.fromHtml(textoLink), new View.OnClickListener() {
                        @Override
                        public void onClick(View v) {
                            iOnClickLinkItem.onClickBlogPostItem(listaPosts, listaPosts.indexOf(post), post.getBlogTitle());
                            TrackingHelper.tracklink(enlace, TrackingHelper.LINK_TYPE.LINK_TYPE_CUSTOM, textoLink);
                        }
                    });
                } else {
                    link = TextUtils.makeLinkSpan(Html.fromHtml(textoLink), new View.OnClickListener() {
                        @Override
                        public void onClick(View v) {
                            iOnClickLinkItem.onClickLinkItem(enlace);
                            TrackingHelper.tracklink(enlace, TrackingHelper.LINK_TYPE.LINK_TYPE_CUSTOM, textoLink);
                        }
                    });
                }
            }
            ((Activity) context).runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    bodyText.append(" ");
                    bodyText.append(link);
                    bodyText.append(" ");
                }
            });
        }

        /**
         * Known publications open in-app within their category's list; links not in the database
         * open as plain URLs.
         */
        private void addNewsLink(ObjetoDescripcion objetoDescripcion, final TextView bodyText) {
            final String enlace = ((Enlace) objetoDescripcion).getUrl();
            final String textoLink = ((Enlace) objetoDescripcion).getTexto();
            if(textoLink.startsWith(" ")){
                ((Activity) context).runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        bodyText.append(" ");
                    }
                });
            }
            final Publication noticia = GestorDB.getInstance(context).getPublicationByLink(enlace);
            final SpannableString link;
            if(noticia != null){
                // The two values of this array are passed together as the category pair to
                // getAllPublications and getTitleByCategory.
                final int[] categoria = GestorDB.getInstance(context).getCategoryByLink(enlace);
                final List<Publication> listaNoticias = GestorDB.getInstance(context).getAllPublications(categoria[0], categoria[1]);
                link = TextUtils.makeLinkSpan(Html.fromHtml(textoLink), new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        // The list is loaded when the page is built, but the category title is
                        // read from the database only when the link is tapped.
                        iOnClickLinkItem.onClickPublicationItem(listaNoticias, listaNoticias.indexOf(noticia), GestorDB.getInstance(context).getTitleByCategory(categoria[0], categoria[1]));
                        TrackingHelper.tracklink(enlace, TrackingHelper.LINK_TYPE.LINK_TYPE_CUSTOM, textoLink);
                    }
                });
            }else{
                link = TextUtils.makeLinkSpan(Html.fromHtml(textoLink), new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        iOnClickLinkItem.onClickLinkItem(enlace);
                        TrackingHelper.tracklink(enlace, TrackingHelper.LINK_TYPE.LINK_TYPE_CUSTOM, textoLink);
                    }
                });
            }
            ((Activity) context).runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    bodyText.append(" ");
                    bodyText.append(link);
                    bodyText.append(" ");
                }
            });
        }

        /**
         * When the URL resolves to a gallery, the link opens it in-app and carries a colored
         * camera icon; otherwise it behaves like an external link.
         */
        private void addAlbumLink(ObjetoDescripcion objetoDescripcion, final TextView bodyText) {
            final String url = ((Enlace) objetoDescripcion).getUrl();
            final Galeria galeria = TextUtils.getGaleriaByUrl(context, url);
            if(galeria != null){
                // The two extra spaces change only the label sent to tracking; the leading-space
                // check still sees the text's own first character.
                final String textoLink = ((Enlace) objetoDescripcion).getTexto() + "  ";
                if(textoLink.startsWith(" ")){
                    ((Activity) context).runOnUiThread(new Runnable() {
                        @Override
                        public void run() {
                            bodyText.append(" ");
                        }
                    });
                }
                // The trailing "." is replaced below by the camera icon
                Spanned textoSpannable = Html.fromHtml(((Enlace) objetoDescripcion).getTexto() + " .");
                final SpannableString link = TextUtils.makeLinkSpan(textoSpannable, new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        iOnClickLinkItem.onClickMultimediaItem(galeria);
                        TrackingHelper.tracklink(url, TrackingHelper.LINK_TYPE.LINK_TYPE_CUSTOM, textoLink);
                    }
                });

                ForegroundColorSpan fcs = new ForegroundColorSpan(Color.rgb(255, 0, 149));
                // The color covers the whole span, including the final character that the icon
                // replaces.
                link.setSpan(fcs, 0, textoSpannable.length(), Spanned.SPAN_INCLUSIVE_EXCLUSIVE);


                Drawable d = context.getResources().getDrawable(R.drawable.camara);
                // After one reduceText call the bounds become top -2, right 11 and bottom 13 dp,
                // an icon 11 dp wide and 15 dp tall.
                int top = (int) TelvaUtils.convertDpToPixels(topBoundsDrawable, context);
                int right = (int) TelvaUtils.convertDpToPixels(rightBoundsDrawable, context);
                int bottom = (int) TelvaUtils.convertDpToPixels(bottomBoundsDrawable, context);
                d.setBounds(0, top, right, bottom);

                ImageSpan span = new ImageSpan(d, ImageSpan.ALIGN_BASELINE);
                // The image covers only the last character, the "." added above, so the visible
                // text keeps its length and the icon follows it.
                link.setSpan(span, textoSpannable.length()-1, textoSpannable.length(), Spanned.SPAN_INCLUSIVE_EXCLUSIVE);

                ((Activity) context).runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        bodyText.append(" ");
                        bodyText.append(link);
                        bodyText.append(" ");
                    }
                });
            }else {
                final String textoLink = ((Enlace) objetoDescripcion).getTexto();
                if(textoLink.startsWith(" ")){
                    ((Activity) context).runOnUiThread(new Runnable() {
                        @Override
                        public void run() {
                            bodyText.append(" ");
                        }
                    });
                }
                final SpannableString link = TextUtils.makeLinkSpan(Html.fromHtml(textoLink), new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        iOnClickLinkItem.onClickLinkItem(url);
                        TrackingHelper.tracklink(url, TrackingHelper.LINK_TYPE.LINK_TYPE_CUSTOM, textoLink);
                    }
                });
                ((Activity) context).runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        bodyText.append(" ");
                        bodyText.append(link);
                        bodyText.append(" ");
                    }
                });
            }

        }

        /**
         * Appends one HTML text item; when its last paragraph is left open, the part before it and
         * the open paragraph's content are appended separately, with line breaks between them
         * depending on position and markup.
         */
        private void addTexto(ObjetoDescripcion objetoDescripcion, final TextView bodyText, boolean linkAdded, int contador) {

        	if(linkAdded){
        		// Tags are stripped only for this check, so a space that begins the text inside
        		// its first tag counts as well.
        		String contenidoSinEtiquetas = (((Texto) objetoDescripcion).getTexto()).replaceAll("<[^>]+>", "");
        		if(contenidoSinEtiquetas.startsWith(" ")){
                    ((Activity) context).runOnUiThread(new Runnable() {
    					@Override
    					public void run() {
    						bodyText.append(" ");
    					}
    				});
        		}
        	}


            final String texto = ((Texto) objetoDescripcion).getTexto();
            // An unclosed trailing paragraph is split off and appended separately
            if(texto.lastIndexOf("<p>") > texto.lastIndexOf("</p>")){

                // Everything before the first "<p>"; a tag in it with no "</p>" means earlier
                // markup that needs a break before it, except for the first item of the body.
                String textoAntesDeParrafo = texto.substring(0, texto.indexOf("<p>"));
                Pattern pattern = Pattern.compile("<[^>]+>");
                Matcher matcher = pattern.matcher(textoAntesDeParrafo);
                if(matcher.find() && !textoAntesDeParrafo.contains("</p>") && contador > 0){
                    ((Activity) context).runOnUiThread(new Runnable() {
                        @Override
                        public void run() {
                            bodyText.append(Html.fromHtml("<br/><br/>"));
                        }
                    });
                }

                // For "<b>a</b><p>tail" the last "<p>" is at index 8, so this part is "<b>a</b>"
                // and the open paragraph below is "tail".
                final String textoNuevo = texto.substring(0, texto.lastIndexOf("<p>"));
                ((Activity) context).runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        bodyText.append(Html.fromHtml(textoNuevo));
                    }
                });

                // Two more breaks go in when the text has no "</p>" at all, or when it is at index
                // 1: "x</p><p>tail" appends "x</p>", then the breaks, then "tail".
                if(contador > 0 && (texto.lastIndexOf("</p>") == -1 || texto.lastIndexOf("</p>") == 1)){
                    ((Activity) context).runOnUiThread(new Runnable() {
                        @Override
                        public void run() {
                            bodyText.append(Html.fromHtml("<br/><br/>"));
                        }
                    });
                }

                // Adding 3 skips the "<p>" tag itself, so only the paragraph's content is
                // appended.
                final String textoParrafoAbierto = texto.substring(texto.lastIndexOf("<p>")+3, texto.length());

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
                        // replace changes every "</blockquote>" in the text, not only the leading
                        // one, into a line break.
                        if (texto.startsWith("</blockquote>")){
                            String textoConSaltos = texto.replace("</blockquote>", "<br/>");
                            bodyText.append(Html.fromHtml(textoConSaltos));
                        }else{
                            bodyText.append(Html.fromHtml(texto));
                        }
                    }
                });
            }
        }

        /**
         * Called from the header runnable, so its runOnUiThread body runs at once on the main
         * thread before the click listeners below are set.
         */
        private void ponerImagen(final Publication publication, final ImageView imagenNoticia, final ProgressBar mProgress, final ImageView playButton, final FrameLayout.LayoutParams layoutParams) {

            ((Activity) context).runOnUiThread(new Runnable() {
                public void run() {
                    // Online, the image loads through the library listener, which hides the
                    // progress bar whichever way loading ends and shows the play button for videos
                    // on success or failure.
                    if (ConnectivityUtils.isConnected(context)) {
                        BitmapUtils.loadFastImagen(context, imagenNoticia, publication.getMediaUrlImagen(), new ImageLoadingListener() {
                            @Override
                            public void onLoadingStarted(String imageUri, View view) {
                            }

                            @Override
                            public void onLoadingFailed(String imageUri, View view, FailReason fail) {
                                mProgress.setVisibility(View.GONE);
                                if (publication.getMediaType().equals("video")) {
                                    playButton.setVisibility(View.VISIBLE);
                                }
                                imagenNoticia.setBackgroundResource(0);
                            }

                            @Override
                            public void onLoadingComplete(String imageUri, View view, Bitmap bitmap) {
                                mProgress.setVisibility(View.GONE);
                                if (publication.getMediaType().equals("video")) {
                                    playButton.setVisibility(View.VISIBLE);
                                }
                                imagenNoticia.setBackgroundResource(0);
                                // Cropping to fill and full-width, wrap-height params are applied
                                // only once a bitmap has arrived.
                                imagenNoticia.setScaleType(ImageView.ScaleType.CENTER_CROP);
                                imagenNoticia.setLayoutParams(layoutParams);
                            }

                            @Override
                            public void onLoadingCancelled(String imageUri, View view) {
                                mProgress.setVisibility(View.GONE);
                                imagenNoticia.setImageResource(R.drawable.broken_image);
                            }
                        });
                    } else {
                        // Offline, a cached image is shown if there is one; either way the
                        // progress bar is hidden, and no placeholder is set here.
                        if (BitmapUtils.isImageCached(publication.getMediaUrlImagen())) {
                            BitmapUtils.loadImagen(context, imagenNoticia, publication.getMediaUrlImagen(), null);
                            imagenNoticia.setScaleType(ImageView.ScaleType.CENTER_CROP);
                            imagenNoticia.setLayoutParams(layoutParams);
                        }
                        mProgress.setVisibility(View.GONE);
                    }
                }
            });

            // Tap handlers are set only when connected at build time, so an offline page's image
            // does not respond to taps.
            if (ConnectivityUtils.isConnected(context)) {
                if (publication.getMediaType().equals("video")) {
                    // For videos both the image and the play button open the same video URL.
                    imagenNoticia.setOnClickListener(new View.OnClickListener() {
                        @Override
                        public void onClick(View v) {
                            iOnClickVideoItem.onClickVideoItem(publication.getMediaUrlVideo());
                        }
                    });
                    playButton.setOnClickListener(new View.OnClickListener() {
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
         * Fetches the comment count into the bubble and makes the bubble open the comments page;
         * the request path is the publication link with the site's host prefix removed.
         */
        private void inicializarBocadilloComentarios(final Publication publication, final TextView tvNumComentarios) {
            String linkComentarios = publication.getLink().replace("http://www.revista.example", "");
            final String linkNumComentarios = "http://www.revista.example/movil/numero_comentarios.html?noticia=" + linkComentarios;
            final String linkVerComentarios = "http://www.revista.example/movil/comentarios.html?noticia=" + linkComentarios;

            ((Activity) context).runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    AsyncHttpClient client = new AsyncHttpClient();
                    // loopj holds the handler only weakly while its answer waits in the main looper, so
                    // the bubble keeps it
                    AsyncHttpResponseHandler respuesta;
                    client.get(linkNumComentarios, respuesta = new AsyncHttpResponseHandler() {

                        @Override
                        public void onSuccess(String nComentarios) {

                            // A count of "0" or an empty answer shows the pencil bubble without
                            // text; any other answer is shown as the count.
                            if (nComentarios.equals("0") || nComentarios.equals("")) {
                                tvNumComentarios.setBackgroundResource(R.drawable.bocadillo_comentarios_lapiz);
                            } else {
                                tvNumComentarios.setText(nComentarios);
                                tvNumComentarios.setBackgroundResource(R.drawable.bocadillo_comentarios);
                            }

                        }

                        @Override
                        public void onFailure(Throwable throwable, String content) {
                            // On failure the text is cleared as well, so the bubble matches the
                            // no-comments state.
                            tvNumComentarios.setText("");
                            tvNumComentarios.setBackgroundResource(R.drawable.bocadillo_comentarios_lapiz);
                        }
                    });
                    tvNumComentarios.setTag(respuesta);
                }
            });

            // The tap always opens the comments page, whatever the count request returned; it is
            // tracked with a null label.
            tvNumComentarios.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    iOnClickLinkItem.onClickLinkItem(linkVerComentarios);
                    TrackingHelper.tracklink(linkVerComentarios, TrackingHelper.LINK_TYPE.LINK_TYPE_CUSTOM, null);
                }
            });
        }
    }


    public void reduceText() {
        titleTextSize -= sizeStep;
        descripTextSize -= sizeStep;
        authorDateTextSize -= sizeStep;
        bodyTextSize -= sizeStep;
        topBoundsDrawable += drawableTopSizeStep ;
        rightBoundsDrawable -= drawableRightSizeStep ;
        bottomBoundsDrawable -= drawableBottomSizeStep ;
    }

    /**
     * Applies the opposite of each step in reduceText, so one call here undoes one call there.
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
     * Reports the body size alone, as the single value that represents the current text scale.
     */
    public float getTextSize() {
        return bodyTextSize;
    }

}
