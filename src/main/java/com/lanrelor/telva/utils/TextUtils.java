/*
 * Splits article HTML into an ordered list of text, link, image and video pieces, then renders
 * those pieces into Android views. descomponerDescripcion finds the earliest of five markers and
 * emits the text before it as a Texto. It then hands the rest to a matching descomponer* helper,
 * which adds one object and returns the unconsumed remainder, and it loops until no marker is
 * left. Each add* method takes one piece and either appends clickable spans to a shared TextView
 * or loads a preview into an ImageView, taking the network path or the cache depending on
 * connectivity. The link helpers look the target up in GestorDB to route taps to in-app screens,
 * fall back to a plain link callback, and report each tap through TrackingHelper.
 */
package com.lanrelor.telva.utils;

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
import android.text.TextPaint;
import android.text.style.ClickableSpan;
import android.text.style.ForegroundColorSpan;
import android.text.style.ImageSpan;
import android.view.Gravity;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.ProgressBar;
import android.widget.TextView;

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
import com.lanrelor.utils.logmanager.LogManager;
import com.nostra13.universalimageloader.core.assist.FailReason;
import com.nostra13.universalimageloader.core.assist.ImageLoadingListener;

import java.util.ArrayList;
import java.util.List;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

/**
 * All members are static, and the only state the class keeps is the shared logger.
 */
public class TextUtils {
    /**
     * Shared by the parsing helpers and getGaleriaByUrl for verbose, info and wtf logging.
     */
    private static LogManager logManager = new LogManager(TextUtils.class.getName());

    /**
     * Wraps the whole text in one ClickableUnderlinedString, so a tap anywhere in it runs
     * listener. underlined sets the underline, and color replaces the text color only when
     * non-null.
     */
    public static SpannableString makeLinkSpan(CharSequence text, boolean underlined, View.OnClickListener listener,
                                               Integer color) {
        SpannableString link = new SpannableString(text);

        link.setSpan(new ClickableUnderlinedString(listener, underlined, color), 0, text.length(),
                Spannable.SPAN_INCLUSIVE_EXCLUSIVE);

        return link;
    }

    /**
     * Variant used by every add*Link method. ClickableString keeps ClickableSpan's default look,
     * and as with any ClickableSpan the TextView needs a movement method such as
     * LinkMovementMethod for taps to reach it.
     */
    public static SpannableString makeLinkSpan(CharSequence text, View.OnClickListener listener) {
        SpannableString link = new SpannableString(text);

        link.setSpan(new ClickableString(listener), 0, text.length(), Spannable.SPAN_INCLUSIVE_EXCLUSIVE);

        return link;
    }

    /**
     * Shows the preview of a Video piece and makes a tap hand the video URL to iOnClickVideoItem.
     * Online, a listener clears the placeholder, widens the view, hides mProgress and reveals
     * imageButton as the load proceeds. Offline, only an already cached preview is shown.
     * objetoDescripcion must be a Video, or the cast throws ClassCastException.
     */
    public static void addVideo(final Context context, final ObjetoDescripcion objetoDescripcion, final ImageView previewVideo,
                                final ProgressBar mProgress, final ImageView imageButton, final IOnClickVideoItem iOnClickVideoItem) {
        // Full width, height from content, centred with 10 px side margins. These params are
        // applied only once an image is actually shown, so an empty preview keeps its original
        // size.
        final FrameLayout.LayoutParams paramsVideo = new FrameLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT,
                ViewGroup.LayoutParams.WRAP_CONTENT);

        paramsVideo.gravity = Gravity.CENTER;
        paramsVideo.setMargins(10, 0, 10, 0);

        Video video = (Video) objetoDescripcion;

        if (ConnectivityUtils.isConnected(context)) {
            BitmapUtils.loadImagen(context, previewVideo, video.getImagePreview(),
                    new ImageLoadingListener() {

                        @Override
                        public void onLoadingStarted(String imageUri, View view) {
                            // Placeholder background shown while loading; onLoadingComplete
                            // removes it again.
                            previewVideo.setBackgroundResource(R.drawable.telva_400);
                        }

                        @Override
                        public void onLoadingFailed(String imageUri, View view, FailReason failReason) {
                            // On failure the play button still appears over whatever the view
                            // showed before, and the placeholder background stays.
                            mProgress.setVisibility(View.GONE);
                            imageButton.setVisibility(View.VISIBLE);
                        }

                        @Override
                        public void onLoadingComplete(String imageUri, View view, Bitmap loadedImage) {
                            // Resource id 0 removes the background, so only the loaded bitmap is
                            // visible.
                            previewVideo.setBackgroundResource(0);
                            previewVideo.setLayoutParams(paramsVideo);
                            mProgress.setVisibility(View.GONE);
                            imageButton.setVisibility(View.VISIBLE);
                        }

                        @Override
                        public void onLoadingCancelled(String imageUri, View view) {
                            // Cancellation shows the broken-image drawable and, unlike failure,
                            // does not reveal imageButton.
                            previewVideo.setImageResource(R.drawable.broken_image);
                            mProgress.setVisibility(View.GONE);
                        }

                    });
        } else {
            // Offline, a cached preview is loaded with no listener, so the background and layout
            // changes are made right away instead of on completion. Without a cached copy, the
            // view is left as it is.
            if (BitmapUtils.isImageCached(video.getImagePreview())) {
                BitmapUtils.loadImagen(context, previewVideo, video.getImagePreview(), null);
                previewVideo.setBackgroundResource(0);
                previewVideo.setLayoutParams(paramsVideo);
            }
            // Hidden in both offline cases, because no load runs whose callbacks could hide it.
            mProgress.setVisibility(View.GONE);
        }

        final String urlVideo = video.getUrlVideo();

        // Connectivity is read again here, and the tap handler is set only when online, so offline
        // no listener is attached by this method.
        if (ConnectivityUtils.isConnected(context)) {
            previewVideo.setOnClickListener(new OnClickListener() {
                                                @Override
                                                public void onClick(View v) {
                                                    iOnClickVideoItem.onClickVideoItem(urlVideo);
                                                }
                                            }
            );
        }

    }


    /**
     * Same preview handling as addVideo, but for a YoutubeVideo piece. A tap sends an ACTION_VIEW
     * intent for the URL through context instead of calling back, so the system chooses what opens
     * it. The cast throws ClassCastException for any other piece type.
     */
    public static void addYoutubeVideo(final Context context, final ObjetoDescripcion objetoDescripcion, final ImageView previewVideo,
                                       final ProgressBar mProgress, final ImageView imageButton) {
        final FrameLayout.LayoutParams paramsVideo = new FrameLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT,
                ViewGroup.LayoutParams.WRAP_CONTENT);

        paramsVideo.gravity = Gravity.CENTER;
        paramsVideo.setMargins(10, 0, 10, 0);

        YoutubeVideo video = (YoutubeVideo) objetoDescripcion;

        if (ConnectivityUtils.isConnected(context)) {
            BitmapUtils.loadImagen(context, previewVideo, video.getImagePreview(), new ImageLoadingListener() {

                @Override
                public void onLoadingStarted(String imageUri, View view) {
                    previewVideo.setBackgroundResource(R.drawable.telva_400);
                }

                @Override
                public void onLoadingFailed(String imageUri, View view, FailReason failReason) {
                    mProgress.setVisibility(View.GONE);
                    imageButton.setVisibility(View.VISIBLE);
                }

                @Override
                public void onLoadingComplete(String imageUri, View view, Bitmap loadedImage) {
                    previewVideo.setBackgroundResource(0);
                    previewVideo.setLayoutParams(paramsVideo);
                    mProgress.setVisibility(View.GONE);
                    imageButton.setVisibility(View.VISIBLE);
                }

                @Override
                public void onLoadingCancelled(String imageUri, View view) {
                    // Cancellation hides the progress bar and shows the broken-image drawable but
                    // leaves imageButton alone.
                    mProgress.setVisibility(View.GONE);
                    previewVideo.setImageResource(R.drawable.broken_image);
                }

            });
        } else {
            if (BitmapUtils.isImageCached(video.getImagePreview())) {
                BitmapUtils.loadImagen(context, previewVideo, video.getImagePreview(), null);
                previewVideo.setBackgroundResource(0);
                previewVideo.setLayoutParams(paramsVideo);
            }
            mProgress.setVisibility(View.GONE);
        }

        final String urlVideo = video.getUrlVideo();

        if (ConnectivityUtils.isConnected(context)) {
            previewVideo.setOnClickListener(new OnClickListener() {
                                                @Override
                                                public void onClick(View v) {
                                                    // startActivity throws ActivityNotFoundException
                                                    // when nothing on the device can handle the URL.
                                                    Intent intent = new Intent(Intent.ACTION_VIEW,
                                                            Uri.parse(urlVideo));
                                                    context.startActivity(intent);
                                                }
                                            }
            );
        }

    }

    /**
     * Loads an Imagen piece's src into imagen and hides mProgress however the load ends. Online, a
     * tap passes the same src to iOnClickFotoZoom. Unlike the video helpers there is no
     * placeholder or play button, and failure or cancellation leave the layout unchanged.
     */
    public static void addImagen(final Context context, final ObjetoDescripcion objetoDescripcion, final ImageView imagen,
                                 final ProgressBar mProgress, final IOnClickFotoZoom iOnClickFotoZoom) {
        // Read once and captured by both the loader listener and the click listener, so both act
        // on the same source.
        final String imageSource = ((Imagen) objetoDescripcion).getSrc();

        final FrameLayout.LayoutParams paramsImagen = new FrameLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT,
                ViewGroup.LayoutParams.WRAP_CONTENT);

        paramsImagen.gravity = Gravity.CENTER;
        paramsImagen.setMargins(10, 0, 10, 0);

        if (ConnectivityUtils.isConnected(context)) {
            BitmapUtils.loadImagen(context, imagen, imageSource, new ImageLoadingListener() {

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

            });
        } else {
            // Offline path as in the video helpers: only a cached image is shown, and it is
            // resized immediately.
            if (BitmapUtils.isImageCached(imageSource)) {
                BitmapUtils.loadImagen(context, imagen, imageSource, null);
                imagen.setBackgroundResource(0);
                imagen.setLayoutParams(paramsImagen);
            }
            mProgress.setVisibility(View.GONE);
        }

        if (ConnectivityUtils.isConnected(context)) {
            imagen.setOnClickListener(new OnClickListener() {
                @Override
                public void onClick(View v) {
                    iOnClickFotoZoom.onClickFotoZoom(imageSource);
                }
            });
        }

    }

    /**
     * Appends an Enlace's HTML text as one clickable span. A tap sends the URL to onClickLinkItem
     * and records it with TrackingHelper, using the raw HTML text, tags included, as the label.
     */
    public static void addExternalLink(final ObjetoDescripcion objetoDescripcion, final TextView bodyText,
                                       final IOnClickLinkItem iOnClickLinkItem) {
        final String textoLink = ((Enlace) objetoDescripcion).getTexto();
        // Html.fromHtml drops a space at the very start of its output, so a leading space is
        // restored by appending one first. Example: "<b> more</b>" strips to " more", so a space
        // goes in before the link.
        if (textoLink.replaceAll("<[^>]+>", "").startsWith(" "))
            bodyText.append(" ");

        final String url = ((Enlace) objetoDescripcion).getUrl();

        final SpannableString link = makeLinkSpan(Html.fromHtml(((Enlace) objetoDescripcion).getTexto()), new OnClickListener() {
            @Override
            public void onClick(View v) {
                iOnClickLinkItem.onClickLinkItem(url);
                TrackingHelper.tracklink(url, TrackingHelper.LINK_TYPE.LINK_TYPE_CUSTOM, textoLink);
            }
        });


        bodyText.append(link);
    }

    /**
     * Routes a blog link to an in-app screen when GestorDB knows its target. A URL ending in "/"
     * is looked up as a BlogDirectory; any other URL is looked up as a single BlogPost. When the
     * lookup finds nothing, the span falls back to onClickLinkItem with the raw URL, as
     * addExternalLink does.
     */
    public static void addBlogLink(final Context context, final ObjetoDescripcion objetoDescripcion, TextView bodyText,
                                   final IOnClickLinkItem iOnClickLinkItem) {
        final String enlace = ((Enlace) objetoDescripcion).getUrl();
        final String textoLink = ((Enlace) objetoDescripcion).getTexto();
        if (textoLink.replaceAll("<[^>]+>", "").startsWith(" "))
            bodyText.append(" ");

        final SpannableString link;

        if (enlace.endsWith("/")) {
            // Lookups run now, on the calling thread, and their results are captured by the
            // listener, so a tap uses the data as it stood when the text was built.
            final BlogDirectory blog = GestorDB.getInstance(context).getBlogByLink(enlace);

            if (blog != null)
                link = makeLinkSpan(Html.fromHtml(textoLink), new OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        iOnClickLinkItem.onClickBlogItem(blog.getTitle(), blog.getLink());
                        TrackingHelper.tracklink(enlace, TrackingHelper.LINK_TYPE.LINK_TYPE_CUSTOM, textoLink);
                    }
                });
            else
                link = makeLinkSpan(Html.fromHtml(textoLink), new OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        iOnClickLinkItem.onClickLinkItem(enlace);
                        TrackingHelper.tracklink(enlace, TrackingHelper.LINK_TYPE.LINK_TYPE_CUSTOM, textoLink);
                    }
                });

        } else {
            final BlogPost mBlogPost = GestorDB.getInstance(context).getBlogPostByLink(enlace);

            if (mBlogPost != null) {
                // Loads every post with the same parent link so the tap can open that list at this
                // post. indexOf gives -1 when no element of the list equals mBlogPost.
                final List<BlogPost> listaPosts = GestorDB.getInstance(context).getAllBlogPosts(mBlogPost.getParentLink());

                link = makeLinkSpan(Html.fromHtml(textoLink), new OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        iOnClickLinkItem.onClickBlogPostItem(listaPosts, listaPosts.indexOf(mBlogPost),
                                mBlogPost.getBlogTitle());
                        TrackingHelper.tracklink(enlace, TrackingHelper.LINK_TYPE.LINK_TYPE_CUSTOM, textoLink);
                    }
                });
            } else
                link = makeLinkSpan(Html.fromHtml(textoLink), new OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        iOnClickLinkItem.onClickLinkItem(enlace);
                        TrackingHelper.tracklink(enlace, TrackingHelper.LINK_TYPE.LINK_TYPE_CUSTOM, textoLink);
                    }
                });
        }

        bodyText.append(link);
    }


    /**
     * Looks the URL up as a Publication. When one is found, a tap opens its category's publication
     * list at that item, titled with the category title. Otherwise the tap falls back to
     * onClickLinkItem.
     */
    public static void addNewsLink(final Context context, final ObjetoDescripcion objetoDescripcion,
                                   TextView bodyText, final IOnClickLinkItem iOnClickLinkItem) {
        final String enlace = ((Enlace) objetoDescripcion).getUrl();
        final String textoLink = ((Enlace) objetoDescripcion).getTexto();

        if (textoLink.replaceAll("<[^>]+>", "").startsWith(" "))
            bodyText.append(" ");

        SpannableString link;

        final Publication noticia = GestorDB.getInstance(context).getPublicationByLink(enlace);

        if (noticia != null) {
            // The first two entries of this array identify the category and are passed together to
            // getAllPublications and getTitleByCategory, so the array needs at least two elements.
            final int[] categoria = GestorDB.getInstance(context).getCategoryByLink(enlace);

            final List<Publication> listaNoticias = GestorDB.getInstance(context).getAllPublications(categoria[0], categoria[1]);

            link = makeLinkSpan(Html.fromHtml(((Enlace) objetoDescripcion).getTexto()), new OnClickListener() {
                @Override
                public void onClick(View v) {
                    // The category title is fetched from the database at tap time, while the list
                    // and the found item were fetched when the span was built.
                    iOnClickLinkItem.onClickPublicationItem(listaNoticias, listaNoticias.indexOf(noticia),
                            GestorDB
                                    .getInstance(context).getTitleByCategory
                                    (categoria[0], categoria[1])
                    );
                    TrackingHelper.tracklink(enlace, TrackingHelper.LINK_TYPE.LINK_TYPE_CUSTOM, textoLink);
                }
            });

        } else {
            link = makeLinkSpan(Html.fromHtml(((Enlace) objetoDescripcion).getTexto()), new OnClickListener() {
                @Override
                public void onClick(View v) {
                    iOnClickLinkItem.onClickLinkItem(enlace);
                    TrackingHelper.tracklink(enlace, TrackingHelper.LINK_TYPE.LINK_TYPE_CUSTOM, textoLink);
                }
            });
        }

        bodyText.append(link);
    }

    /**
     * When getGaleriaByUrl finds a Galeria, appends the link text in a fixed color, ends it with a
     * camera icon, and a tap passes the Galeria to onClickMultimediaItem. Otherwise it behaves
     * like addExternalLink. The three float bounds are dp values, converted to pixels for the
     * icon's drawable bounds, whose left edge is 0.
     */
    public static void addAlbumLink(final Context context, final ObjetoDescripcion objetoDescripcion, TextView bodyText,
                                    final IOnClickLinkItem iOnClickLinkItem, float topBoundsDrawable,
                                    float rightBoundsDrawable, float bottomBoundsDrawable) {
        final String enlace = ((Enlace) objetoDescripcion).getUrl();
        final String textoLink = ((Enlace) objetoDescripcion).getTexto();

        final Galeria galeria = getGaleriaByUrl(context, enlace);
        if (galeria != null) {
            if (textoLink.replaceAll("<[^>]+>", "").startsWith(" "))
                bodyText.append(" ");

            // The trailing " ." leaves a character to be replaced by the camera icon
            Spanned textoSpannable = Html.fromHtml(((Enlace) objetoDescripcion).getTexto() + " .");
            SpannableString link = makeLinkSpan(textoSpannable, new OnClickListener() {
                @Override
                public void onClick(View v) {
                    iOnClickLinkItem.onClickMultimediaItem(galeria);
                    TrackingHelper.tracklink(enlace, TrackingHelper.LINK_TYPE.LINK_TYPE_CUSTOM, textoLink);
                }
            });

            // Spans the full length, so the color also covers the trailing character that the icon
            // replaces.
            ForegroundColorSpan fcs = new ForegroundColorSpan(Color.rgb(255, 0, 149));
            link.setSpan(fcs, 0, textoSpannable.length(), Spannable
                    .SPAN_INCLUSIVE_EXCLUSIVE);

            Drawable d = context.getResources().getDrawable(R.drawable.camara);
            int top = (int) TelvaUtils.convertDpToPixels(topBoundsDrawable, context);
            int right = (int) TelvaUtils.convertDpToPixels(rightBoundsDrawable, context);
            int bottom = (int) TelvaUtils.convertDpToPixels(bottomBoundsDrawable, context);
            // Bounds are left, top, right, bottom in pixels. Example: top 0, right 32 and bottom
            // 32 after conversion make a 32 by 32 square at the start of the icon's slot.
            d.setBounds(0, top, right, bottom);
            // ALIGN_BASELINE puts the icon's bottom on the text baseline rather than on the line's
            // lowest point.
            ImageSpan span = new ImageSpan(d, ImageSpan.ALIGN_BASELINE);
            // Only the last character, the "." of the appended " .", is drawn as the icon, and the
            // space before it keeps the icon apart from the text.
            link.setSpan(span, textoSpannable.length() - 1, textoSpannable.length(),
                    Spannable.SPAN_INCLUSIVE_EXCLUSIVE);
            bodyText.append(link);

        } else {
            if (textoLink.replaceAll("<[^>]+>", "").startsWith(" "))
                bodyText.append(" ");

            final String url = ((Enlace) objetoDescripcion).getUrl();

            final SpannableString link = makeLinkSpan(Html.fromHtml(((Enlace) objetoDescripcion).getTexto()), new OnClickListener() {
                @Override
                public void onClick(View v) {
                    iOnClickLinkItem.onClickLinkItem(url);
                    TrackingHelper.tracklink(url, TrackingHelper.LINK_TYPE.LINK_TYPE_CUSTOM, textoLink);
                }
            });

            bodyText.append(link);
        }

    }


    /**
     * Appends one Texto piece, adding line breaks around a paragraph that the piece opens but does
     * not close. i is the piece's index in contenido and is used to look at the next piece.
     * linkAdded restores a leading space as the link helpers do, and textoAdded adds breaks before
     * the trailing paragraph text.
     */
    public static void addTexto(List<ObjetoDescripcion> contenido, ObjetoDescripcion objetoDescripcion,
                                TextView bodyText, int i, boolean linkAdded, boolean textoAdded) {
        if (linkAdded) {
            if (((Texto) objetoDescripcion).getTexto().replaceAll("<[^>]+>", "").startsWith(" "))
                bodyText.append(" ");
        }

        String texto = ((Texto) objetoDescripcion).getTexto();

        // True when the last <p> follows the last </p>, meaning the piece ends inside an open
        // paragraph; a missing </p> counts as -1. Example: "a</p><p>b" has its last <p> at 5 and
        // its last </p> at 1, so it takes this branch.
        if (texto.lastIndexOf("<p>")
                > texto.lastIndexOf("</p>")) {

            // Text before the first <p>. When that text contains some tag but no </p>, two breaks
            // go in first so the paragraph starts on its own line. In the example it is "a</p>",
            // which has a </p>, so no breaks are added.
            String textoAntesDeParrafo = texto.substring(0,
                    texto.indexOf("<p>"));
            Pattern pattern = Pattern.compile("<[^>]+>");
            Matcher matcher = pattern.matcher(textoAntesDeParrafo);

            if (matcher.find() && !textoAntesDeParrafo.contains("</p>")) {
                bodyText.append(Html.fromHtml("<br/><br/>"));
            }

            // Everything before the last <p> is rendered now, with empty <p></p> pairs turned into
            // explicit breaks. In the example that is "a</p>".
            String textoNuevo = texto.substring(0,
                    texto.lastIndexOf("<p>"));

            textoNuevo = textoNuevo.replace("<p></p>", "<br/><br/>");

            Spanned t = Html.fromHtml(textoNuevo);
            bodyText.append(t);

            // With textoAdded set, two breaks are appended between the rendered part and the open
            // paragraph's text.
            if (textoAdded) {
                if (texto.lastIndexOf("</p>") >= -1
                        || texto.lastIndexOf("</p>") <= 1)
                    bodyText.append(Html.fromHtml("<br/><br/>"));
            }

            // The +3 skips the three characters of "<p>", leaving only the open paragraph's
            // content, which is "b" in the example.
            texto = texto.substring(
                    texto.lastIndexOf("<p>") + 3,
                    texto.length());

            texto = texto.replace("<p></p>", "<br/><br/>");

            // A remainder made only of tags, with no break, gets two breaks when the next piece is
            // an Enlace, so the link starts on its own line. The empty-string test is needed
            // because "(<[^>]+>)*" also matches "", and the index guard keeps get(i + 1) inside
            // the list.
            if (texto.matches("(<[^>]+>)*") && !texto.contains("<br/>") && !texto.equals("")) {
                if (i < contenido.size() - 1) {

                    if (contenido.get(i + 1) instanceof Enlace) {
                        texto = texto + "<br/><br/>";
                    }
                }
            }

            Spanned textoFinal = Html.fromHtml(texto);
            bodyText.append(textoFinal);

        } else if (texto.startsWith("</blockquote>")) {
            // A piece that opens by closing a blockquote gets a single line break in place of each
            // "</blockquote>".
            texto = texto.replace("</blockquote>", "<br/>");

            Spanned textoFinal = Html.fromHtml(texto);
            bodyText.append(textoFinal);
        } else {

            Spanned textoFinal = Html.fromHtml(texto);
            bodyText.append(textoFinal);

        }
    }


    /**
     * url becomes the link target of every embedded player piece. Pieces come back in document
     * order, a Texto, possibly empty, precedes every non-text piece, and the list always ends with
     * a Texto holding whatever follows the last marker.
     */
    public static List<ObjetoDescripcion> descomponerDescripcion(String textoCompleto, String url) {
        // Done once on the whole HTML, so the split pieces and the later fromHtml rendering see
        // only b and i tags.
        textoCompleto = textoCompleto.replaceAll("<strong>", "<b>")
                .replaceAll("</strong>", "</b>").replaceAll("<em>", "<i>")
                .replaceAll("</em>", "</i>");

        // Cuts out the first script element, from its opening tag through "</script>". Example:
        // "x<script>y</script>z" becomes "xz".
        if (textoCompleto.contains("<script")) {
            int start = textoCompleto.indexOf("<script");
            int end = textoCompleto.indexOf("</script>") + "</script>".length();

            String textoNuevo = textoCompleto.substring(0, start);
            textoNuevo += textoCompleto.substring(end);

            textoCompleto = textoNuevo;
        }

        boolean finished = false;
        List<ObjetoDescripcion> descripcion = new ArrayList<>();
        ObjetoDescripcion objetoDescripcion;

        // Split the HTML into text, links, images and videos, always taking the earliest element first
        while (!finished) {

            int startEnlace = textoCompleto.indexOf("<a ");
            int startImagen = textoCompleto.indexOf("<img");
            int startVideo = textoCompleto.indexOf("<div class=\"video\"");
            int startVideoYoutuBe = textoCompleto.indexOf("<iframe");
            int startVideoEmbebido = textoCompleto.indexOf("<span class=\"player-fotograma-video\"");

            // The loop stops only when none of these five markers remains. All remaining text then
            // becomes the final Texto.
            if (startEnlace == -1 && startImagen == -1 && startVideo == -1 && startVideoYoutuBe == -1 && startVideoEmbebido == -1) {
                // With no marker left, the remaining text, possibly empty, is the final piece and
                // ends the loop.
                objetoDescripcion = new Texto(textoCompleto);
                descripcion.add(objetoDescripcion);
                finished = true;
            } else {

                // A missing marker is set to Integer.MAX_VALUE so it cannot win the strict
                // comparisons below.
                if (startEnlace == -1) {
                    startEnlace = Integer.MAX_VALUE;
                }

                if (startImagen == -1) {
                    startImagen = Integer.MAX_VALUE;
                }

                if (startVideo == -1) {
                    startVideo = Integer.MAX_VALUE;
                }

                if (startVideoYoutuBe == -1) {
                    startVideoYoutuBe = Integer.MAX_VALUE;
                }

                if (startVideoEmbebido == -1) {
                    startVideoEmbebido = Integer.MAX_VALUE;
                }

                // Each branch needs its marker to be strictly smaller than the other four. The
                // five marker strings differ from one another in their opening characters, so no
                // two can start at the same index, and exactly one branch runs. Example: an image
                // at 12 and a link at 40 select the image branch, which emits characters 0 to 11
                // as text.
                if (startEnlace < startImagen && startEnlace < startVideo && startEnlace < startVideoYoutuBe && startEnlace < startVideoEmbebido) {

                    objetoDescripcion = new Texto(
                            textoCompleto.substring(0,
                                    startEnlace));
                    descripcion.add(objetoDescripcion);

                    // Each helper consumes its element and returns the rest, which becomes
                    // textoCompleto for the next pass.
                    textoCompleto = descomponerEnlace(descripcion,
                            textoCompleto.substring(startEnlace));

                } else if (startImagen < startEnlace && startImagen < startVideo && startImagen < startVideoYoutuBe && startImagen < startVideoEmbebido) {
                    objetoDescripcion = new Texto(
                            textoCompleto.substring(0,
                                    startImagen));
                    descripcion.add(objetoDescripcion);

                    textoCompleto = descomponerImagen(descripcion,
                            textoCompleto.substring(startImagen));
                } else if (startVideo < startEnlace && startVideo < startImagen && startVideo < startVideoYoutuBe && startVideo < startVideoEmbebido) {

                    objetoDescripcion = new Texto(
                            textoCompleto.substring(0,
                                    startVideo));
                    descripcion.add(objetoDescripcion);

                    textoCompleto = descomponerVideo(descripcion,
                            textoCompleto.substring(startVideo));

                } else if (startVideoYoutuBe < startEnlace && startVideoYoutuBe < startImagen && startVideoYoutuBe < startVideo && startVideoYoutuBe < startVideoEmbebido) {

                    objetoDescripcion = new Texto(
                            textoCompleto.substring(0,
                                    startVideoYoutuBe));
                    descripcion.add(objetoDescripcion);

                    textoCompleto = descomponerVideoYoutuBe(descripcion,
                            textoCompleto.substring(startVideoYoutuBe));
                } else if (startVideoEmbebido < startEnlace && startVideoEmbebido < startImagen && startVideoEmbebido < startVideo && startVideoEmbebido < startVideoYoutuBe) {

                    objetoDescripcion = new Texto(
                            textoCompleto.substring(0,
                                    startVideoEmbebido));
                    descripcion.add(objetoDescripcion);

                    // The page url passed in, not anything inside the span, becomes the link
                    // target.
                    textoCompleto = descomponerVideoEmbebido(descripcion,
                            textoCompleto.substring(startVideoEmbebido),
                            url);
                }

            }
        }

        return descripcion;
    }

    /**
     * Parses the <a ...>...</a> at the start of textoCompleto into an Enlace, or into an Imagen
     * when the anchor wraps an <img>, and returns the text after </a>. The Enlace kind is tested
     * against the whole tag in this order: the albums path, the blogs path, a "target=_"
     * attribute, and otherwise a news link.
     */
    public static String descomponerEnlace(List<ObjetoDescripcion> descripcion, String textoCompleto) {
        ObjetoDescripcion objetoDescripcion;

        // indexOf returns -1 for a missing </a>, and -1 + 4 is 3, so end == 3 marks an unclosed
        // anchor, which then runs to the end of the text.
        int end = textoCompleto.indexOf("</a>") + 4;
        if (end == 3)
            end = textoCompleto.length();

        String enlace = textoCompleto.substring(0, end);

        // The href value may be quoted or unquoted
        int startEnlace = enlace.indexOf("href=") + 5;
        // Example: for <a href="x.html">y</a>, "href=" is at 3, so startEnlace is 8, the opening
        // quote. Searching from 9 finds the closing quote at 15, startEnlace moves to 9, and href
        // is x.html.
        end = enlace.indexOf("\"", startEnlace + 1);
        // With no quote after the value, the href is unquoted. It ends at the first space when
        // that space comes before the first ">", and otherwise at ">".
        if (end == -1) {
            if (enlace.indexOf(" ", startEnlace) != -1) {
                if (enlace.indexOf(" ", startEnlace) < enlace.indexOf(">"))
                    end = enlace.indexOf(" ", startEnlace);
                else
                    end = enlace.indexOf(">", startEnlace);
            } else
                end = enlace.indexOf(">");
        } else
            startEnlace += 1;

        String href = enlace.substring(startEnlace, end);

        // The anchor text runs from just after the first ">" to </a>, or to the end when the
        // anchor is unclosed.
        int startText = enlace.indexOf(">") + 1;

        int endText = enlace.indexOf("</a>");
        if (endText == -1)
            endText = enlace.length();

        String text = enlace.substring(startText, endText);

        if (text.contains("<img ")) {

            // Only the wrapped image is kept, and the anchor's href is not stored. The helper's
            // return value is ignored because textoCompleto is advanced past </a> below.
            descomponerImagen(descripcion, text);

        } else if (enlace.contains("revista.example/albumes/")) {

            objetoDescripcion = new Enlace(href, text, Enlace.TIPO_ENLACE.ALBUM);
            descripcion.add(objetoDescripcion);

        } else if (enlace.contains("revista.example/blogs/")) {

            objetoDescripcion = new Enlace(href, text, Enlace.TIPO_ENLACE.BLOGS);
            descripcion.add(objetoDescripcion);

        } else if (enlace.contains("target=_")) {

            objetoDescripcion = new Enlace(href, text, Enlace.TIPO_ENLACE.EXTERNO);
            descripcion.add(objetoDescripcion);

        } else {

            objetoDescripcion = new Enlace(href, text, Enlace.TIPO_ENLACE.NOTICIAS);
            descripcion.add(objetoDescripcion);
        }

        int posicionFinal = textoCompleto.indexOf("</a>") + 4;
        if (posicionFinal <= textoCompleto.length())
            textoCompleto = textoCompleto.substring(posicionFinal);

        return textoCompleto;
    }

    /**
     * Expects a tag ending in ">" or "/>" and a src attribute in double quotes. Example:
     * <img src="a.jpg"/> gives startSrc = 10 and src = "a.jpg".
     */
    public static String descomponerImagen(List<ObjetoDescripcion> descripcion, String textoCompleto) {
        ObjetoDescripcion objetoDescripcion;

        // Stops at the first ">", so for "<img .../>" the slash stays inside the tag string.
        int end = textoCompleto.indexOf(">") + 1;
        // end == 0 is the -1 + 1 result when ">" is absent.
        if (end == 0)
            end = textoCompleto.length();

        String sImagen = textoCompleto.substring(0, end);

        int startSrc = sImagen.indexOf("src=\"") + 5;
        end = sImagen.indexOf("\"", startSrc + 1);

        String src = sImagen.substring(startSrc, end);

        objetoDescripcion = new Imagen(src);
        descripcion.add(objetoDescripcion);

        // Consumes exactly the tag; any text after its ">" is returned for the next pass of
        // descomponerDescripcion.
        int posicionFinal = sImagen.length();
        if (posicionFinal <= textoCompleto.length())
            textoCompleto = textoCompleto.substring(posicionFinal);

        return textoCompleto;
    }


    /**
     * Parses a video div whose script assigns single-quoted strings to "var imagen" and "var
     * video" into a Video built from those values. Returns the text after the first </div>.
     */
    public static String descomponerVideo(List<ObjetoDescripcion> descripcion, String textoCompleto) {
        ObjetoDescripcion objetoDescripcion;

        // -1 + 6 is 5, so end == 5 means there is no </div> and the block runs to the end.
        int end = textoCompleto.indexOf("</div>") + 6;
        if (end == 5)
            end = textoCompleto.length();

        String sVideo = textoCompleto.substring(0, end);

        // Finds the declaration and then the first single quote after it, and the value ends at
        // the next quote. Example: var imagen = 'p.jpg'; gives p.jpg.
        int startImagen = sVideo.indexOf("var imagen");
        startImagen = sVideo.indexOf("'", startImagen) + 1;
        int endImagen = sVideo.indexOf("'", startImagen + 1);
        String imagePreview = sVideo.substring(startImagen, endImagen);

        int startVideo = sVideo.indexOf("var video");
        startVideo = sVideo.indexOf("'", startVideo) + 1;
        int endVideo = sVideo.indexOf("'", startVideo + 1);

        // Every ".flv" in the video URL becomes ".mp4" before the Video is built.
        String urlVideo = sVideo.substring(startVideo, endVideo)
                .replace(".flv", ".mp4");

        objetoDescripcion = new Video(urlVideo, imagePreview);
        descripcion.add(objetoDescripcion);

        if (end <= textoCompleto.length())
            textoCompleto = textoCompleto.substring(end);

        return textoCompleto;
    }

    /**
     * Turns an <iframe> into a YoutubeVideo whose watch URL and thumbnail are both derived from
     * the iframe's src. Returns the text after </iframe>.
     */
    private static String descomponerVideoYoutuBe(List<ObjetoDescripcion> descripcion, String textoCompleto) {
        ObjetoDescripcion objetoDescripcion;

        // -1 + 9 is 8, so end == 8 means there is no closing tag.
        int end = textoCompleto.indexOf("</iframe>") + 9;
        if (end == 8)
            end = textoCompleto.length();

        String sYoutuBe = textoCompleto.substring(0, end);
        int startSrc = sYoutuBe.indexOf("src=") + 4;
        // For a quoted src, endSrc is the closing quote and startSrc is moved past the opening
        // one. -1 means no quote follows, and the value then ends at a space or at ">".
        int endSrc = sYoutuBe.indexOf("\"", sYoutuBe.indexOf("src=\"") + 5);

        if (endSrc == -1) {
            if (sYoutuBe.indexOf(" ", startSrc) != -1)
                endSrc = sYoutuBe.indexOf(" ", startSrc);
            else
                endSrc = sYoutuBe.indexOf(">");
        } else
            startSrc += 1;

        String srcVideo = sYoutuBe.substring(startSrc, endSrc);
        String url = srcVideo.replace("embed/", "watch?v=");
        String thumbnail = srcVideo.replace("www.", "img.").replace("embed", "vi").concat("/0.jpg");

        objetoDescripcion = new YoutubeVideo(url, thumbnail);
        descripcion.add(objetoDescripcion);

        if (end <= textoCompleto.length())
            textoCompleto = textoCompleto.substring(end);

        return textoCompleto;
    }

    /**
     * Turns an embedded player span into an external Enlace that points at the page url, labelled
     * with the first text inside the span. Returns the text after </span>.
     */
    private static String descomponerVideoEmbebido(List<ObjetoDescripcion> descripcion, String textoCompleto,
                                                   String url) {
        ObjetoDescripcion objetoDescripcion;

        int end = textoCompleto.indexOf("</span>") + "</span>".length();
        // "</span>" has seven characters, so end == 6 is the -1 + 7 result for a missing closing
        // tag.
        if (end == 6)
            end = textoCompleto.length();

        String enlace = textoCompleto.substring(0, end);

        int startEnlace = enlace.indexOf(">") + 1;
        // The label runs from after the first ">" to the next "<".
        end = enlace.indexOf("<", startEnlace + 1);

        String text = enlace.substring(startEnlace, end);
        // A label that is only "play", ignoring surrounding spaces, is replaced by a fixed Spanish
        // label.
        if (text.trim().equals("play"))
            text = "Ver v\u00EDdeo en la web";

        objetoDescripcion = new Enlace(url, text, Enlace.TIPO_ENLACE.EXTERNO);
        descripcion.add(objetoDescripcion);

        logManager.verbose("EMBEDED: " + text + " - " + url);

        int posicionFinal = textoCompleto.indexOf("</span>") + "</span>".length();
        if (posicionFinal <= textoCompleto.length())
            textoCompleto = textoCompleto.substring(posicionFinal);

        return textoCompleto;
    }

    /**
     * Returns the Galeria for an album URL, or whatever GestorDB returns when it has none. A
     * "?media=" parameter is looked up by id; otherwise the URL up to and including its last "/"
     * is looked up as a gallery path. Example: "a?media=123&x=1" looks up id "123", and
     * "a/b/c.html" looks up "a/b/".
     */
    public static Galeria getGaleriaByUrl(Context context, String url) {
        logManager.verbose(url);
        String s;
        Galeria galeria;

        if (url.contains("?media=")) {
            int start = url.indexOf("?media=") + "?media=".length();
            // The id runs to the first "&" after it, or to the end of the URL when the URL
            // contains no "&".
            String idUnico = url.substring(start, !url.contains("&") ? url.length() : url.indexOf("&",
                    start));
            logManager.wtf(idUnico);
            galeria = GestorDB.getInstance(context).getGaleriaById(idUnico);
        } else {
            s = url.substring(0, url.lastIndexOf("/") + 1);
            logManager.wtf(s);
            galeria = GestorDB.getInstance(context).getGaleria(s);
        }

        logManager.info(galeria);

        return galeria;
    }

    /**
     * Draws the link its own way without calling the default: the underline follows the flag, and
     * the paint color changes only when mColor is non-null. With a null color the text keeps the
     * paint's current color instead of the link color.
     */
    private static class ClickableUnderlinedString extends ClickableSpan {

        private final View.OnClickListener mListener;
        private final boolean underline;
        private final Integer mColor;

        public ClickableUnderlinedString(View.OnClickListener listener, boolean underlined, Integer color) {
            mListener = listener;
            underline = underlined;
            mColor = color;
        }

        @Override
        public void onClick(View v) {
            // Delegates to the listener passed in at construction, so a null listener throws here
            // on the first tap.
            mListener.onClick(v);
        }

        @Override
        public void updateDrawState(TextPaint ds) {
            ds.setUnderlineText(underline);

            if (mColor != null)
                ds.setColor(mColor);
        }
    }

    /**
     * Keeps ClickableSpan's default drawing, so the text is underlined and drawn in the TextView's
     * link color.
     */
    private static class ClickableString extends ClickableSpan {

        private final View.OnClickListener mListener;

        public ClickableString(View.OnClickListener listener) {
            mListener = listener;
        }

        @Override
        public void onClick(View v) {
            // Forwards the tap unchanged to the listener the add*Link method supplied.
            mListener.onClick(v);
        }

    }
}
