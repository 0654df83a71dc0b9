/*
 * Supplies one ViewPager page per blog post. Each page is a ListView whose header holds the post
 * title and a comment-count bubble, and whose rows come from ContenidoBlogPostAdapter built from
 * the post's description. Font size and drawable bounds are adapter fields that reduceText and
 * expandText shift in steps, and only pages built afterwards use the new values. Because
 * getItemPosition returns POSITION_NONE, calling notifyDataSetChanged after a size change makes
 * the pager discard and rebuild its pages. Each page starts its own asynchronous request for the
 * comment count.
 */
package com.lanrelor.telva.adapter;

import android.content.Context;
import android.support.v4.view.PagerAdapter;
import android.text.Html;
import android.text.method.LinkMovementMethod;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.TextView;

import com.loopj.android.http.AsyncHttpClient;
import com.loopj.android.http.AsyncHttpResponseHandler;
import com.lanrelor.telva.R;
import com.lanrelor.telva.interfaz.IOnClickFotoZoom;
import com.lanrelor.telva.interfaz.IOnClickLinkItem;
import com.lanrelor.telva.interfaz.IOnClickVideoItem;
import com.lanrelor.telva.modelo.BlogPost;
import com.lanrelor.telva.utils.TrackingHelper;
import com.lanrelor.utils.logmanager.LogManager;

import java.util.List;

public class BlogPagerAdapter extends PagerAdapter {

    private final Context context;
    private final LayoutInflater inflater;
    private final List<BlogPost> listaPosts;
    private final IOnClickFotoZoom iOnClickFotoZoom;
    private final IOnClickVideoItem iOnClickVideoItem;
    private final IOnClickLinkItem iOnClickLinkItem;
    /**
     * Step sizes applied by each call of reduceText or expandText. Example: one expandText takes
     * textSize from 15.5 to 18.5, the title from 25 to 28, top bounds from -5 to -8, right from 15
     * to 19 and bottom from 15 to 17.
     */
    private final int sizeStep = 3;
    private final int drawableBottomSizeStep = 2;
    private final int drawableTopSizeStep = 3;
    private final int drawableRightSizeStep = 4;
    /**
     * Current sizes, read only when a page is instantiated.
     */
    private float textSize = 15.5f;
    private float titleTextSize = 25;
    private float topBoundsDrawable = -5f;
    private float rightBoundsDrawable = 15f;
    private float bottomBoundsDrawable = 15f;

    private LogManager logManager = new LogManager(BlogPagerAdapter.class.getName());

    public BlogPagerAdapter(Context context, List<BlogPost> listaPosts, IOnClickFotoZoom iOnClickFotoZoom,
                            IOnClickVideoItem iOnClickVideoItem, IOnClickLinkItem iOnClickLinkItem) {
        this.context = context;
        this.listaPosts = listaPosts;
        this.iOnClickFotoZoom = iOnClickFotoZoom;
        this.iOnClickVideoItem = iOnClickVideoItem;
        this.iOnClickLinkItem = iOnClickLinkItem;
        this.inflater = LayoutInflater.from(context);
    }

    @Override
    public int getCount() {
        return listaPosts.size();
    }

    @Override
    public void destroyItem(ViewGroup container, int position, Object object) {
        // The page root is cast to LinearLayout, so the root of blog_detail_page must stay one.
        container.removeView((LinearLayout) object);
        System.gc();
    }

    @Override
    public boolean isViewFromObject(View view, Object object) {
        // instantiateItem returns the page view itself, so the key object and the view are
        // compared by identity.
        return view == object;
    }

    @Override
    public int getItemPosition(Object object) {
        // Marks every page as changed, so notifyDataSetChanged recreates all live pages with the
        // current sizes.
        return POSITION_NONE;
    }

    @Override
    public Object instantiateItem(ViewGroup container, int position) {
        // Inflated against the container to get its layout params but not attached; it is added
        // explicitly at the end.
        final View rowView = inflater.inflate(R.layout.blog_detail_page, container, false);

        ListView listaWebVista = (ListView) rowView.findViewById(R.id.lista_contenido_blog_post);
        ContenidoBlogPostAdapter contenidoBlogPostAdapter = new ContenidoBlogPostAdapter(context,
                listaPosts.get(position).getDescripcion(), iOnClickFotoZoom, iOnClickVideoItem, iOnClickLinkItem, textSize,
                topBoundsDrawable, rightBoundsDrawable, bottomBoundsDrawable);

        final BlogPost blogPost = listaPosts.get(position);

        final View rowViewHeader = inflater.inflate(R.layout.contenido_blog_post_header, null);

        TextView tvTitulo = (TextView) rowViewHeader.findViewById(R.id.blog_detail_title);
        final TextView tvNumComentarios = (TextView) rowViewHeader.findViewById(R.id.blog_num_comentarios);

        tvTitulo.setText(Html.fromHtml(blogPost.getTitle()));
        tvTitulo.setTextSize(titleTextSize);

        // Lets links inside the bubble's text receive taps.
        tvNumComentarios.setMovementMethod(LinkMovementMethod.getInstance());
        inicializarBocadilloComentarios(blogPost, tvNumComentarios);

        // The header is added before setAdapter, which older ListView versions require.
        listaWebVista.addHeaderView(rowViewHeader);
        listaWebVista.setAdapter(contenidoBlogPostAdapter);
        listaWebVista.requestLayout();

        container.addView(rowView);
        return rowView;
    }

    private void inicializarBocadilloComentarios(BlogPost blogPost, final TextView tvNumComentarios) {
        // The comments query is the post link with the site host stripped, plus "&id=" and the
        // guid; for guid 42 the suffix is "&id=42". The same query feeds both the count request
        // and the comments page link.
        int guid = blogPost.getGuid();
        String linkComentarios = blogPost.getLink().replace("http://www.magazine.example", "") + "&id=" + guid;
        String linkNumComentarios = "http://www.magazine.example/movil/numero_comentarios_blogs.html?noticia=" + linkComentarios;
        final String linkVerComentarios = "http://www.magazine.example/movil/comentarios_blogs.html?noticia=" + linkComentarios;

        AsyncHttpClient client = new AsyncHttpClient();
        // The count arrives asynchronously and updates the header later. A reply of "0" or an
        // empty reply shows the pencil bubble with no number. Any other reply is shown verbatim,
        // and a failure is treated like zero. loopj holds the handler only weakly while its answer
        // waits in the main looper, so the bubble keeps it.
        AsyncHttpResponseHandler respuesta;
        client.get(linkNumComentarios, respuesta = new AsyncHttpResponseHandler() {
            @Override
            public void onSuccess(String result) {
                if (!result.equals("0") && !result.equals("")) {
                    tvNumComentarios.setBackgroundResource(R.drawable.bocadillo_comentarios);
                    tvNumComentarios.setText(result);
                } else {
                    tvNumComentarios.setText("");
                    tvNumComentarios.setBackgroundResource(R.drawable.bocadillo_comentarios_lapiz);
                }

            }

            @Override
            public void onFailure(Throwable error, String content) {
                tvNumComentarios.setText("");
                tvNumComentarios.setBackgroundResource(R.drawable.bocadillo_comentarios_lapiz);
            }
        });
        tvNumComentarios.setTag(respuesta);

        // Tapping the bubble hands the comments page to the link callback and records the link
        // with TrackingHelper.
        tvNumComentarios.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                iOnClickLinkItem.onClickLinkItem(linkVerComentarios);
                TrackingHelper.tracklink(linkVerComentarios, TrackingHelper.LINK_TYPE.LINK_TYPE_CUSTOM, null);
            }
        });

    }

    /**
     * Mirrors expandText step for step, so one call of each restores every value exactly.
     */
    public void reduceText() {
        this.titleTextSize -= sizeStep;
        this.textSize -= sizeStep;
        this.topBoundsDrawable += drawableTopSizeStep;
        this.rightBoundsDrawable -= drawableRightSizeStep;
        this.bottomBoundsDrawable -= drawableBottomSizeStep;
    }

    public void expandText() {
        this.titleTextSize += sizeStep;
        this.textSize += sizeStep;
        this.topBoundsDrawable -= drawableTopSizeStep;
        this.rightBoundsDrawable += drawableRightSizeStep;
        this.bottomBoundsDrawable += drawableBottomSizeStep;
    }

    /**
     * Body text size after any steps taken so far.
     */
    public float getTextSize() {
        return this.textSize;
    }

}
