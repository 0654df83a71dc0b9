/*
 * Shows a blog post's body as list rows, with an ad banner above and below and a blank row at the
 * end. The constructor splits the post's description objects into parts once. getView then picks a
 * row kind from the position: it inflates a banner or a blank row, or fills a recycled content row
 * through getItemDescription. Text parts are built by appending Html-parsed texts and clickable
 * link spans to one TextView, and each link's target is looked up in GestorDB when the row is
 * bound. Media parts load a picture or video preview through BitmapUtils, and the connection state
 * read at bind time decides both whether images are fetched and whether taps are attached.
 */
package com.lanrelor.telva.adapter;

import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.graphics.drawable.Drawable;
import android.net.Uri;
import android.text.Html;
import android.text.Spannable;
import android.text.SpannableString;
import android.text.Spanned;
import android.text.method.LinkMovementMethod;
import android.text.style.ForegroundColorSpan;
import android.text.style.ImageSpan;
import android.text.util.Linkify;
import android.util.SparseArray;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.FrameLayout;
import android.widget.FrameLayout.LayoutParams;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.TextView;

import com.google.android.gms.ads.AdListener;
import com.google.android.gms.ads.AdSize;
import com.google.android.gms.ads.doubleclick.PublisherAdRequest;
import com.google.android.gms.ads.doubleclick.PublisherAdView;
import com.lanrelor.telva.R;
import com.lanrelor.telva.database.GestorDB;
import com.lanrelor.telva.interfaz.IOnClickFotoZoom;
import com.lanrelor.telva.interfaz.IOnClickLinkItem;
import com.lanrelor.telva.interfaz.IOnClickVideoItem;
import com.lanrelor.telva.modelo.BlogDirectory;
import com.lanrelor.telva.modelo.BlogPost;
import com.lanrelor.telva.modelo.Enlace;
import com.lanrelor.telva.modelo.Imagen;
import com.lanrelor.telva.modelo.ObjetoDescripcion;
import com.lanrelor.telva.modelo.Publication;
import com.lanrelor.telva.modelo.Texto;
import com.lanrelor.telva.modelo.Video;
import com.lanrelor.telva.modelo.YoutubeVideo;
import com.lanrelor.telva.modelo.multimedia.Galeria;
import com.lanrelor.telva.utils.BitmapUtils;
import com.lanrelor.telva.utils.ConnectivityUtils;
import com.lanrelor.telva.utils.TelvaUtils;
import com.lanrelor.telva.utils.TextUtils;
import com.lanrelor.telva.utils.TrackingHelper;
import com.nostra13.universalimageloader.core.assist.FailReason;
import com.nostra13.universalimageloader.core.assist.ImageLoadingListener;

import java.util.ArrayList;
import java.util.List;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

public class ContenidoBlogPostAdapter extends ArrayAdapter<ArrayList<ObjetoDescripcion>> {

    /**
     * Keeps a content row's child views in the row tag so recycled rows skip findViewById. One
     * holder serves both text and media parts, and visibility decides which children show.
     */
    static class ViewHolder {
        ImageView imagen, videoButton;
        TextView texto;
        ProgressBar mProgress;
    }

    private final Context context;
    private final LayoutInflater inflater;
    /**
     * Parts are keyed 0..n-1 with no gaps, and each list is non-empty. A part is either a run of
     * consecutive Texto/Enlace objects or a single object of any other kind.
     */
    private final SparseArray<ArrayList<ObjetoDescripcion>> partesPost;

    private final IOnClickFotoZoom iOnClickFotoZoom;
    private final IOnClickVideoItem iOnClickVideoItem;
    private final IOnClickLinkItem iOnClickLinkItem;

    /**
     * Applied only when a content row is inflated, so recycled rows keep the size they were
     * created with.
     */
    private final float textSize;
    /**
     * These three bounds, in dp, size the camera icon in album links and are converted to pixels
     * each time a link is built. The icon's left bound is 0.
     */
    private final float topBoundsDrawable;
    private final float rightBoundsDrawable;
    private final float bottomBoundsDrawable;

    public ContenidoBlogPostAdapter(Context context, List<ObjetoDescripcion> descripcion, IOnClickFotoZoom iOnClickFotoZoom, IOnClickVideoItem iOnClickVideoItem, IOnClickLinkItem iOnClickLinkItem, float textSize, float topBoundsDrawable, float rightBoundsDrawable, float bottomBoundsDrawable) {
        // getView is overridden and inflates every row itself. The superclass list stays empty,
        // and the row count comes from partesPost through getCount.
        super(context, R.layout.contenido_post_item);
        this.context = context;
        this.inflater = LayoutInflater.from(context);
        this.iOnClickFotoZoom = iOnClickFotoZoom;
        this.iOnClickVideoItem = iOnClickVideoItem;
        this.iOnClickLinkItem = iOnClickLinkItem;
        this.textSize = textSize;
        this.topBoundsDrawable = topBoundsDrawable;
        this.rightBoundsDrawable = rightBoundsDrawable;
        this.bottomBoundsDrawable = bottomBoundsDrawable;

        // Example: [Texto, Enlace, Imagen, Video, Texto] gives {0:[Texto, Enlace], 1:[Imagen],
        // 2:[Video], 3:[Texto]}. An empty description gives no parts, leaving only the two banners
        // and the blank row.
        ArrayList<ObjetoDescripcion> parte = new ArrayList<ObjetoDescripcion>();
        partesPost = new SparseArray<ArrayList<ObjetoDescripcion>>();
        int index = 0;
        for (ObjetoDescripcion objeto : descripcion) {
            if (objeto instanceof Texto || objeto instanceof Enlace) {
                parte.add(objeto);
            } else {
                if (parte.size() > 0) {
                    partesPost.put(index, parte);
                    parte = new ArrayList<ObjetoDescripcion>();
                    ++index;
                }
                parte.add(objeto);
                partesPost.put(index, parte);
                parte = new ArrayList<ObjetoDescripcion>();
                ++index;
            }
        }
        // Stores a text run that ends the description, since no later media object closed it.
        if (parte.size() > 0) {
            partesPost.put(index, parte);
        }
    }

    /**
     * First Ad Banner + Last Ad Banner + Blank Space
     *
     * @return partesPost Count + 3
     */
    @Override
    public int getCount() {
        // Example: with 4 parts the count is 7. Position 0 is the top banner, 1 to 4 are the
        // parts, 5 is the bottom banner and 6 is the blank row.
        return partesPost.size() + 3;
    }

    @Override
    public int getViewTypeCount() {
        // ListView keeps one recycle pool per type, and getItemViewType must stay within 0 to this
        // count minus one.
        return 4; // blog post text views + First Ad banner Views + Second Ad banner Views + Blank Space
    }

    @Override
    public int getItemViewType(int position) {
        // The two banners get different types (1 and 2), so the top banner row, built with the
        // small sizes, is never recycled into the bottom slot. Type 0 is any part row.
        return (position == 0) ? 1 : ((position == getCount() - 2) ? 2 : ((position == getCount() - 1) ? 3 : 0));
    }

    @Override
    public ArrayList<ObjetoDescripcion> getItem(int position) {
        // A part position maps to a partesPost key by subtracting one for the top banner. All
        // three banner and blank positions come out null, and getView reads items only for type 0.
        return ((position == 0) || (position == getCount()) || (position == getCount() - 1)) ? null : partesPost.get(position - 1);
    }

    @Override
    public View getView(final int position, View convertView, final ViewGroup parent) {
        // Type 0 builds a content row, types 1 and 2 a banner, and type 3 the blank row.
        return getItemViewType(position) == 0 ?//-->blog post text
                getItemDescription(position, convertView, parent) :
                getItemViewType(position) != 3 ? //-->Banner Ad View
                        getBanner(position, convertView, parent) : //--> Blank space
                        getBlankSpace(convertView, parent);
    }

    private View getBlankSpace(View convertView, ViewGroup parent) {
        // The blank row has nothing to bind, so a recycled one is returned unchanged.
        return (convertView == null) ? inflater.inflate(R.layout.blank_row, parent, false) : convertView;
    }

    private View getItemDescription(final int position, View convertView, final ViewGroup parent) {
        ViewHolder holder;

        // New rows get their one-time setup here: auto-linking, link movement so the click spans
        // respond to taps, and the text size. Recycled rows reuse the holder stored in the tag.
        if (convertView == null) {
            convertView = inflater.inflate(R.layout.contenido_post_item, parent, false);
            holder = new ViewHolder();
            holder.imagen = (ImageView) convertView.findViewById(R.id.blog_detail_image);
            holder.mProgress = (ProgressBar) convertView.findViewById(R.id.blog_loading_image);
            holder.videoButton = (ImageView) convertView.findViewById(R.id.video_play_button);
            holder.texto = (TextView) convertView.findViewById(R.id.tv_texto_blog);
            holder.texto.setAutoLinkMask(Linkify.ALL);
            holder.texto.setMovementMethod(LinkMovementMethod.getInstance());
            holder.texto.setTextSize(textSize);
            convertView.setTag(holder);
        } else {
            holder = (ViewHolder) convertView.getTag();
        }
        // Neither null nor empty here, because this is a part position and every stored part holds
        // at least one object.
        final ArrayList<ObjetoDescripcion> contenido = getItem(position);
        // Text is built by appending, and the image gets a placeholder background. Both are reset
        // first, with the picture and its tap, so a recycled row doesn't keep the previous part's
        // content.
        holder.texto.setText("");
        holder.imagen.setImageDrawable(null);
        holder.imagen.setOnClickListener(null);
        holder.imagen.setBackgroundResource(R.drawable.telva_400);
        // Cada parte es o bien una secuencia de textos y enlaces, o bien un único elemento multimedia.
        if (contenido.get(0) instanceof Texto || contenido.get(0) instanceof Enlace) {
            holder.imagen.setVisibility(View.GONE);
            holder.mProgress.setVisibility(View.GONE);
            holder.videoButton.setVisibility(View.GONE);
            holder.texto.setVisibility(View.VISIBLE);
            // The flags record what this part has already appended before the current object.
            // addTexto reads them for the leading space and the paragraph breaks, so each flag is
            // set only after its own object is added.
            boolean textoAdded = false;
            boolean linkAdded = false;
            for (int i = 0; i < contenido.size(); i++) {
                ObjetoDescripcion objetoDescripcion = contenido.get(i);
                if (objetoDescripcion instanceof Texto) {
                    addTexto(contenido, objetoDescripcion, holder.texto, i, linkAdded, textoAdded);
                    textoAdded = true;
                } else if (objetoDescripcion instanceof Enlace) {
                    // Set before the link is appended, so any later Texto in the same part is
                    // treated as following a link. An Enlace whose type matches none of the four
                    // cases appends nothing but still sets the flag.
                    linkAdded = true;
                    switch (((Enlace) objetoDescripcion).getTipo()) {
                        case Enlace.TIPO_ENLACE.ALBUM:
                            addAlbumLink(objetoDescripcion, holder.texto);
                            break;
                        case Enlace.TIPO_ENLACE.NOTICIAS:
                            addNewsLink(objetoDescripcion, holder.texto);
                            break;
                        case Enlace.TIPO_ENLACE.EXTERNO:
                            addExternalLink(objetoDescripcion, holder.texto);
                            break;
                        case Enlace.TIPO_ENLACE.BLOGS:
                            addBlogLink(objetoDescripcion, holder.texto);
                            break;
                    }
                }
            }
        } else if (contenido.get(0) instanceof Imagen) {
            holder.imagen.setVisibility(View.VISIBLE);
            holder.mProgress.setVisibility(View.VISIBLE);
            holder.videoButton.setVisibility(View.GONE);
            holder.texto.setVisibility(View.GONE);
            addImagen(contenido.get(0), holder.imagen, holder.mProgress);
        } else if (contenido.get(0) instanceof YoutubeVideo) {
            // The play button starts hidden here. Only the preview loader's callbacks in
            // addYoutubeVideo or addVideo make it visible.
            holder.imagen.setVisibility(View.VISIBLE);
            holder.mProgress.setVisibility(View.VISIBLE);
            holder.videoButton.setVisibility(View.GONE);
            holder.texto.setVisibility(View.GONE);
            addYoutubeVideo(contenido.get(0), holder.imagen, holder.mProgress, holder.videoButton);
        } else if (contenido.get(0) instanceof Video) {
            holder.imagen.setVisibility(View.VISIBLE);
            holder.mProgress.setVisibility(View.VISIBLE);
            holder.videoButton.setVisibility(View.GONE);
            holder.texto.setVisibility(View.GONE);
            addVideo(contenido.get(0), holder.imagen, holder.mProgress, holder.videoButton);
        }
        return convertView;
    }

    private View getBanner(final int position, View convertView, ViewGroup parent) {
        // Ads are requested only when a banner row is first inflated. A recycled banner row is
        // returned unchanged, with whatever ad it already holds. The position test works because
        // type 1 rows occur only at position 0.
        if (convertView == null) {
            convertView = inflater.inflate(R.layout.ad_blog_row, parent, false);
            final LinearLayout llAd = (LinearLayout) convertView.findViewById(R.id.llAd);

            String adUnitIdBanner = "YOUR_AD_UNIT_ID";
            // Configurar la publicidad
            final PublisherAdView mPublisherAdView = new PublisherAdView(context);
            PublisherAdRequest.Builder publisherAdRequestBuilder = new PublisherAdRequest.Builder();
            // The top slot accepts 320x100 or 1x1 creatives and sends targeting p=320x100. The
            // bottom slot accepts 300x250, 300x300 or 1x1 and sends p=r.
            if (position == 0) {
                AdSize adSize_320x100 = new AdSize(320, 100);
                AdSize adSize_1x1 = new AdSize(1, 1);
                mPublisherAdView.setAdSizes(adSize_320x100, adSize_1x1);
                publisherAdRequestBuilder.addCustomTargeting("p", "320x100");
            } else {
                AdSize adSize_300x250 = new AdSize(300, 250);
                AdSize adSize_300x300 = new AdSize(300, 300);
                AdSize adSize_1x1 = new AdSize(1, 1);
                mPublisherAdView.setAdSizes(adSize_300x250, adSize_300x300, adSize_1x1);
                publisherAdRequestBuilder.addCustomTargeting("p", "r");
            }

            mPublisherAdView.setAdUnitId(adUnitIdBanner);
            // Registers the emulator as a test device for this request.
            publisherAdRequestBuilder.addTestDevice(PublisherAdRequest.DEVICE_ID_EMULATOR);
            mPublisherAdView.loadAd(publisherAdRequestBuilder.build());

            // Apart from onAdLoaded, each callback only defers to AdListener.
            mPublisherAdView.setAdListener(new AdListener() {

                @Override
                public void onAdClosed() {
                    super.onAdClosed();
                }

                @Override
                public void onAdFailedToLoad(int errorCode) {
                    super.onAdFailedToLoad(errorCode);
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
                    // The ad view joins the layout only after an ad has loaded, so a failed
                    // request leaves the row empty. A refresh that loads again finds it already there.
                    if (mPublisherAdView.getParent() == null)
                        llAd.addView(mPublisherAdView);
                }
            });
        }
        return convertView;
    }

    private void addVideo(ObjetoDescripcion objetoDescripcion, final ImageView previewVideo, final ProgressBar mProgress, final ImageView playButton) {

        // Applied only once a preview is shown: full width, natural height, centred, with 10-pixel
        // side margins, since setMargins takes pixels.
        final LayoutParams paramsVideo = new FrameLayout.LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.WRAP_CONTENT);
        paramsVideo.gravity = Gravity.CENTER;
        paramsVideo.setMargins(10, 0, 10, 0);

        Video video = (Video) objetoDescripcion;
        // Online, the preview is fetched with callbacks that swap the placeholder for the picture
        // and reveal the play button. On failure the button still appears; on cancel a
        // broken-image picture is shown and the button stays hidden.
        if (ConnectivityUtils.isConnected(context)) {
            BitmapUtils.loadImagen(context, previewVideo, video.getImagePreview(),
                    new ImageLoadingListener() {

                        @Override
                        public void onLoadingStarted(String imageUri, View view) {
                            previewVideo.setBackgroundResource(R.drawable.telva_400);
                        }

                        @Override
                        public void onLoadingFailed(String imageUri, View view, FailReason failReason) {
                            mProgress.setVisibility(View.GONE);
                            playButton.setVisibility(View.VISIBLE);
                        }

                        @Override
                        public void onLoadingComplete(String imageUri, View view, Bitmap loadedImage) {
                            previewVideo.setBackgroundResource(0);
                            previewVideo.setLayoutParams(paramsVideo);
                            mProgress.setVisibility(View.GONE);
                            playButton.setVisibility(View.VISIBLE);
                        }

                        @Override
                        public void onLoadingCancelled(String imageUri, View view) {
                            previewVideo.setImageResource(R.drawable.broken_image);
                            mProgress.setVisibility(View.GONE);
                        }
                    }
            );
        } else {
            // Offline, only a cached preview is shown, loaded without callbacks, so the play
            // button stays hidden. The spinner is hidden in both cases.
            if (BitmapUtils.isImageCached(video.getImagePreview())) {
                BitmapUtils.loadImagen(context, previewVideo, video.getImagePreview(), null);
                previewVideo.setBackgroundResource(0);
                previewVideo.setLayoutParams(paramsVideo);
            }
            mProgress.setVisibility(View.GONE);
        }

        final String url_video = video.getUrlVideo();
        // The tap is attached only if the device is online when the row is bound.
        // getItemDescription already cleared the previous listener, so a row bound offline has no
        // tap at all.
        if (ConnectivityUtils.isConnected(context)) {
            previewVideo.setOnClickListener(new View.OnClickListener() {

                @Override
                public void onClick(View v) {
                    // Playback is left to the IOnClickVideoItem listener, which receives the video
                    // URL.
                    iOnClickVideoItem.onClickVideoItem(url_video);
                }
            });
        }
    }

    /**
     * Follows the same loading and offline flow as addVideo. The difference is the tap: it opens
     * the URL with an ACTION_VIEW intent started from the adapter's context instead of calling a
     * listener.
     */
    private void addYoutubeVideo(ObjetoDescripcion objetoDescripcion, final ImageView previewVideo, final ProgressBar mProgress, final ImageView playButton) {

        final LayoutParams paramsVideo = new FrameLayout.LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.WRAP_CONTENT);
        paramsVideo.gravity = Gravity.CENTER;
        paramsVideo.setMargins(10, 0, 10, 0);

        final YoutubeVideo video = (YoutubeVideo) objetoDescripcion;
        if (ConnectivityUtils.isConnected(context)) {
            BitmapUtils.loadImagen(context, previewVideo, video.getImagePreview(),
                    new ImageLoadingListener() {

                        @Override
                        public void onLoadingStarted(String imageUri, View view) {
                            previewVideo.setBackgroundResource(R.drawable.telva_400);
                        }

                        @Override
                        public void onLoadingFailed(String imageUri, View view, FailReason failReason) {
                            mProgress.setVisibility(View.GONE);
                            playButton.setVisibility(View.VISIBLE);
                        }

                        @Override
                        public void onLoadingComplete(String imageUri, View view, Bitmap loadedImage) {
                            previewVideo.setBackgroundResource(0);
                            previewVideo.setLayoutParams(paramsVideo);
                            mProgress.setVisibility(View.GONE);
                            playButton.setVisibility(View.VISIBLE);
                        }

                        @Override
                        public void onLoadingCancelled(String imageUri, View view) {
                            mProgress.setVisibility(View.GONE);
                            previewVideo.setImageResource(R.drawable.broken_image);
                        }

                    }
            );
        } else {
            if (BitmapUtils.isImageCached(video.getImagePreview())) {
                BitmapUtils.loadImagen(context, previewVideo, video.getImagePreview(), null);
                previewVideo.setBackgroundResource(0);
                previewVideo.setLayoutParams(paramsVideo);
            }
            mProgress.setVisibility(View.GONE);
        }

        final String url_video = video.getUrlVideo();
        if (ConnectivityUtils.isConnected(context)) {
            previewVideo.setOnClickListener(new View.OnClickListener() {

                @Override
                public void onClick(View v) {
                    context.startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse(url_video)));
                }
            });
        }
    }

    /**
     * Loads a picture part. Unlike the video methods, the placeholder background stays through
     * loading and is cleared only on success. Failure or cancel just hides the spinner.
     */
    private void addImagen(final ObjetoDescripcion objetoDescripcion, final ImageView imagen, final ProgressBar mProgress) {

        final String imageSource = ((Imagen) objetoDescripcion).getSrc();
        final LayoutParams paramsImagen = new FrameLayout.LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.WRAP_CONTENT);
        paramsImagen.gravity = Gravity.CENTER;
        paramsImagen.setMargins(10, 0, 10, 0);
        if (ConnectivityUtils.isConnected(context)) {
            BitmapUtils.loadImagen(context, imagen, imageSource,
                    new ImageLoadingListener() {

                        @Override
                        public void onLoadingStarted(String imageUri, View view) {
                        }

                        @Override
                        public void onLoadingFailed(String imageUri, View view, FailReason failReason) {
                            mProgress.setVisibility(View.GONE);
                        }

                        @Override
                        public void onLoadingComplete(String imageUri, View view, Bitmap loadedImage) {
                            mProgress.setVisibility(View.GONE);
                            imagen.setBackgroundResource(0);
                            imagen.setLayoutParams(paramsImagen);
                        }

                        @Override
                        public void onLoadingCancelled(String imageUri, View view) {
                            mProgress.setVisibility(View.GONE);
                        }

                    }
            );
        } else {
            if (BitmapUtils.isImageCached(imageSource)) {
                BitmapUtils.loadImagen(context, imagen, imageSource, null);
                imagen.setBackgroundResource(0);
                imagen.setLayoutParams(paramsImagen);
            }
            mProgress.setVisibility(View.GONE);
        }

        // The connection is checked again for the tap, so an image bound offline from the cache
        // can't be zoomed.
        if (ConnectivityUtils.isConnected(context)) {
            imagen.setOnClickListener(new View.OnClickListener() {

                @Override
                public void onClick(View v) {
                    // The zoom listener receives the image source URL, not the loaded bitmap.
                    iOnClickFotoZoom.onClickFotoZoom(imageSource);
                }
            });
        }
    }

    /**
     * Appends one external link. A tap passes the URL to onClickLinkItem and logs it through
     * TrackingHelper with the raw link text.
     */
    private void addExternalLink(ObjetoDescripcion objetoDescripcion, final TextView bodyText) {

        final String textoLink = ((Enlace) objetoDescripcion).getTexto();
        // Tags are stripped before the test so that a space inside markup still counts. Example:
        // "<b> ver</b>" strips to " ver", so a plain space is appended before the link, outside
        // its span, to keep it apart from the word before.
        if (textoLink.replaceAll("<[^>]+>", "").startsWith(" ")) {
            bodyText.append(" ");
        }
        final String url = ((Enlace) objetoDescripcion).getUrl();
        SpannableString link = TextUtils.makeLinkSpan(Html.fromHtml(textoLink), new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                iOnClickLinkItem.onClickLinkItem(url);
                //track
                TrackingHelper.tracklink(url, TrackingHelper.LINK_TYPE.LINK_TYPE_CUSTOM, textoLink);
            }
        });
        bodyText.append(link);
    }

    /**
     * Resolves a blog link against the local database while the row is bound, which decides what
     * its tap opens. A link in a visible row is resolved again each time that row is bound.
     */
    private void addBlogLink(ObjetoDescripcion objetoDescripcion, final TextView bodyText) {

        final String enlace = ((Enlace) objetoDescripcion).getUrl();
        final String textoLink = ((Enlace) objetoDescripcion).getTexto();

        if (textoLink.replaceAll("<[^>]+>", "").startsWith(" ")) {
            bodyText.append(" ");
        }

        SpannableString link;
        // A URL ending in "/" is treated as a blog's own address and looked up as a BlogDirectory.
        // A blog that is found opens through onClickBlogItem with its title and link.
        if (enlace.endsWith("/")) {
            final BlogDirectory blog = GestorDB.getInstance(context).getBlogByLink(enlace);
            if (blog != null) {
                link = TextUtils.makeLinkSpan(Html.fromHtml(textoLink), new View.OnClickListener() {

                    @Override
                    public void onClick(View v) {
                        iOnClickLinkItem.onClickBlogItem(blog.getTitle(), blog.getLink());
                        //track
                        TrackingHelper.tracklink(enlace, TrackingHelper.LINK_TYPE.LINK_TYPE_CUSTOM, textoLink);
                    }
                });
            } else {
                // An unknown blog address falls back to onClickLinkItem with the raw URL, as
                // external links do.
                link = TextUtils.makeLinkSpan(Html.fromHtml(textoLink), new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        iOnClickLinkItem.onClickLinkItem(enlace);
                        //track
                        TrackingHelper.tracklink(enlace, TrackingHelper.LINK_TYPE.LINK_TYPE_CUSTOM, textoLink);
                    }
                });
            }

        } else {
            // Any other URL is looked up as a single post. If it is found, every post of its
            // parent blog is loaded now, and the tap opens that list at the post's index with the
            // blog title.
            final BlogPost mBlogPost = GestorDB.getInstance(context).getBlogPostByLink(enlace);
            if (mBlogPost != null) {
                final List<BlogPost> listaPosts = GestorDB.getInstance(context).getAllBlogPosts(mBlogPost.getParentLink());
                link = TextUtils.makeLinkSpan(Html.fromHtml(textoLink), new View.OnClickListener() {

                    @Override
                    public void onClick(View v) {
                        iOnClickLinkItem.onClickBlogPostItem(listaPosts, listaPosts.indexOf(mBlogPost), mBlogPost.getBlogTitle());
                        //track
                        TrackingHelper.tracklink(enlace, TrackingHelper.LINK_TYPE.LINK_TYPE_CUSTOM, textoLink);
                    }
                });
            } else {
                // A post that isn't stored falls back to the plain link handler with the raw URL.
                link = TextUtils.makeLinkSpan(Html.fromHtml(textoLink), new View.OnClickListener() {

                    @Override
                    public void onClick(View v) {
                        iOnClickLinkItem.onClickLinkItem(enlace);
                        //track
                        TrackingHelper.tracklink(enlace, TrackingHelper.LINK_TYPE.LINK_TYPE_CUSTOM, textoLink);
                    }
                });
            }

        }
        bodyText.append(link);

    }

    /**
     * Resolves a news link. If the URL is a stored publication, the category lookup returns an int
     * array whose first two values are used as a pair, both for the list query now and for the
     * section title at tap time.
     */
    private void addNewsLink(ObjetoDescripcion objetoDescripcion, final TextView bodyText) {

        final String enlace = ((Enlace) objetoDescripcion).getUrl();
        final String textoLink = ((Enlace) objetoDescripcion).getTexto();
        final Publication noticia;
        final SpannableString link;

        if (textoLink.replaceAll("<[^>]+>", "").startsWith(" ")) {
            bodyText.append(" ");
        }

        noticia = GestorDB.getInstance(context).getPublicationByLink(enlace);

        if (noticia != null) {
            final int[] categoria = GestorDB.getInstance(context).getCategoryByLink(enlace);
            final List<Publication> listaNoticias = GestorDB.getInstance(context).getAllPublications(categoria[0], categoria[1]);
            link = TextUtils.makeLinkSpan(Html.fromHtml(textoLink), new View.OnClickListener() {

                @Override
                public void onClick(View v) {
                    // The title query runs on each tap; only the list and the index are fixed when
                    // the row is bound.
                    iOnClickLinkItem.onClickPublicationItem(listaNoticias, listaNoticias.indexOf(noticia), GestorDB.getInstance(context).getTitleByCategory(categoria[0], categoria[1]));
                    //track
                    TrackingHelper.tracklink(enlace, TrackingHelper.LINK_TYPE.LINK_TYPE_CUSTOM, textoLink);
                }
            });
        } else {
            link = TextUtils.makeLinkSpan(Html.fromHtml(textoLink), new View.OnClickListener() {

                @Override
                public void onClick(View v) {
                    iOnClickLinkItem.onClickLinkItem(enlace);
                    //track
                    TrackingHelper.tracklink(enlace, TrackingHelper.LINK_TYPE.LINK_TYPE_CUSTOM, textoLink);
                }
            });
        }
        bodyText.append(link);
    }

    /**
     * Resolves an album link. A gallery that is found gets a coloured link ending in a camera
     * icon, and its tap opens the gallery.
     */
    private void addAlbumLink(ObjetoDescripcion objetoDescripcion, final TextView bodyText) {

        final String enlace = ((Enlace) objetoDescripcion).getUrl();
        final String textoLink = ((Enlace) objetoDescripcion).getTexto();
        final Galeria galeria;
        final SpannableString link;
        // Only a URL that TextUtils maps to a gallery gets the styled link. Any other URL falls
        // back to a plain link handled by onClickLinkItem.
        if ((galeria = TextUtils.getGaleriaByUrl(context, enlace)) != null) {

            if (textoLink.replaceAll("<[^>]+>", "").startsWith(" ")) {
                bodyText.append(" ");
            }

            // Example: "Ver fotos" is parsed as "Ver fotos ." with length 11. The colour span
            // covers 0 to 11 and the image span 10 to 11, so the dot is drawn as the icon and the
            // space keeps the icon off the last word.
            final Spanned textoSpannable = Html.fromHtml(textoLink + " .");
            link = TextUtils.makeLinkSpan(textoSpannable, new View.OnClickListener() {

                @Override
                public void onClick(View v) {
                    iOnClickLinkItem.onClickMultimediaItem(galeria);
                    //track
                    TrackingHelper.tracklink(enlace, TrackingHelper.LINK_TYPE.LINK_TYPE_CUSTOM, textoLink);
                }
            });

            // The colour covers the whole text, including the trailing icon slot, and is applied
            // on top of whatever style makeLinkSpan gives.
            final ForegroundColorSpan fcs = new ForegroundColorSpan(Color.rgb(255, 0, 149));
            link.setSpan(fcs, 0, textoSpannable.length(), Spannable.SPAN_INCLUSIVE_EXCLUSIVE);

            Drawable d = context.getResources().getDrawable(R.drawable.camara);

            // setBounds takes left, top, right, bottom, so with left at 0 the icon is right pixels
            // wide and bottom minus top pixels tall. The top value shifts it down within its line.
            int top = (int) TelvaUtils.convertDpToPixels(topBoundsDrawable, context);
            int right = (int) TelvaUtils.convertDpToPixels(rightBoundsDrawable, context);
            int bottom = (int) TelvaUtils.convertDpToPixels(bottomBoundsDrawable, context);
            d.setBounds(0, top, right, bottom);
            // El icono de cámara sustituye al "." añadido al final del texto
            ImageSpan span = new ImageSpan(d, ImageSpan.ALIGN_BASELINE);
            // ALIGN_BASELINE sets the icon's bottom edge on the text baseline.
            link.setSpan(span, textoSpannable.length() - 1, textoSpannable.length(), Spannable.SPAN_INCLUSIVE_EXCLUSIVE);
            bodyText.append(link);
        } else {
            // The space check happens in both branches, just before the link is appended, so the
            // leading space lands directly before the link.
            if (textoLink.replaceAll("<[^>]+>", "").startsWith(" ")) {
                bodyText.append(" ");
            }
            link = TextUtils.makeLinkSpan(Html.fromHtml(textoLink), new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    iOnClickLinkItem.onClickLinkItem(enlace);
                    //track
                    TrackingHelper.tracklink(enlace, TrackingHelper.LINK_TYPE.LINK_TYPE_CUSTOM, textoLink);
                }
            });
            bodyText.append(link);
        }
    }

    /**
     * Appends one Texto's HTML to a TextView shared with links, adding spaces and double breaks so
     * paragraphs survive being split across objects. contenido and i let it look at the next
     * object; linkAdded and textoAdded tell what came earlier in this part.
     */
    private void addTexto(List<ObjetoDescripcion> contenido, ObjetoDescripcion objetoDescripcion, TextView bodyText, int i, boolean linkAdded, boolean textoAdded) {

        String texto;
        // The leading space is restored only after a link; two texts in a row are not given one
        // here.
        if (linkAdded && ((Texto) objetoDescripcion).getTexto().replaceAll("<[^>]+>", "").startsWith(" ")) {
            bodyText.append(" ");
        }
        texto = ((Texto) objetoDescripcion).getTexto();

        // This branch handles a text whose last "<p>" has no "</p>" after it, a paragraph left
        // open at the end. Example: for "Hola<p>", lastIndexOf("<p>") is 4 and lastIndexOf("</p>")
        // is -1.
        if (texto.lastIndexOf("<p>") > texto.lastIndexOf("</p>")) {
            String textoAntesDeParrafo = texto.substring(0, texto.indexOf("<p>"));
            Pattern pattern = Pattern.compile("<[^>]+>");
            Matcher matcher = pattern.matcher(textoAntesDeParrafo);
            // If the text before the first "<p>" holds some tag but no "</p>", two breaks are
            // appended first to start a new paragraph.
            if (matcher.find() && !textoAntesDeParrafo.contains("</p>")) {
                bodyText.append(Html.fromHtml("<br/><br/>"));
            }
            // Everything before the last "<p>" is appended, with each empty "<p></p>" turned into
            // a double break.
            String textoNuevo = texto.substring(0, texto.lastIndexOf("<p>")).replace("<p></p>", "<br/><br/>");
            bodyText.append(Html.fromHtml(textoNuevo));
            // When an earlier Texto in this part was appended, two more breaks come before the
            // trailing piece.
            if (textoAdded && (texto.lastIndexOf("</p>") >= -1 || texto.lastIndexOf("</p>") <= 1)) {
                bodyText.append(Html.fromHtml("<br/><br/>"));
            }
            // The piece after the last "<p>" is handled on its own; 3 is the length of that tag.
            // Example: for "a</p><p><b>" the piece is "<b>".
            texto = texto.substring(texto.lastIndexOf("<p>") + 3, texto.length()).replace("<p></p>", "<br/><br/>");
            // A trailing piece made only of tags, not empty and with no "<br/>", gets a double
            // break when the next object is an Enlace, so the link starts a new paragraph.
            // "a</p><p><b>" before a link gets it; for "Hola<p>" the piece is empty and nothing is
            // added.
            if (texto.matches("(<[^>]+>)*") && !texto.contains("<br/>") && !texto.equals("")) {
                if (i < contenido.size() - 1) {
                    if (contenido.get(i + 1) instanceof Enlace) {
                        texto += "<br/><br/>";
                    }
                }
            }
            bodyText.append(Html.fromHtml(texto));

        } else if (texto.startsWith("</blockquote>")) {
            texto = texto.replace("</blockquote>", "<br/>");
            bodyText.append(Html.fromHtml(texto));
        } else {
            // Any other text is appended as parsed HTML with no spacing added.
            bodyText.append(Html.fromHtml(texto));
        }
    }
}
