/*
 * Shows a swipeable pager of photos with a bottom panel holding the photo number, title, caption
 * and signature, and sizes and toggles that panel with short animations. The photo list, starting
 * index and channel name come from the launching intent and are replaced by saved state when the
 * activity is recreated. onResume fills the panel and installs a FotoPagerAdapter that receives
 * this activity as its ITextDisplayable. Each page change updates the texts and re-arms a global
 * layout listener, which picks one of three height modes for the caption panel and stores it in
 * alturaLayout. That mode is then reused by displayText, by collapse and by onSaveInstanceState.
 */
package com.lanrelor.telva;

import android.content.res.Configuration;
import android.os.Build;
import android.os.Bundle;
import android.support.v4.view.ViewPager;
import android.text.Html;
import android.text.method.LinkMovementMethod;
import android.text.util.Linkify;
import android.view.View;
import android.view.View.MeasureSpec;
import android.view.ViewGroup.LayoutParams;
import android.view.ViewTreeObserver;
import android.view.animation.AlphaAnimation;
import android.view.animation.Animation;
import android.view.animation.Transformation;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.comscore.instrumentation.InstrumentedActivity;
import com.lanrelor.telva.adapter.FotoPagerAdapter;
import com.lanrelor.telva.interfaz.ITextDisplayable;
import com.lanrelor.telva.modelo.multimedia.Foto;
import com.lanrelor.telva.utils.TelvaUtils;
import com.lanrelor.telva.utils.TrackingHelper;
import com.lanrelor.telva.view.CustomScrollView;

import java.util.ArrayList;
import java.util.List;

/**
 * Activity para mostrar el detalle de la fotografía.
 */
public class FotoDetailActivity extends InstrumentedActivity implements ITextDisplayable {
    private ViewPager pager;

    private LinearLayout layoutNumero;
    private LinearLayout layoutFirma;
    private CustomScrollView layoutText;
    /**
     * Photos shown by the pager; index must always point inside this list, since every text update
     * reads listaFotos.get(index) or get(position).
     */
    private List<Foto> listaFotos;
    private View content;
    private TextView numeroFoto;
    private TextView textoFoto;
    private TextView tituloFoto;
    private TextView firmaFoto;

    /**
     * One of the AlturaTexto codes, or 0 until the layout listener or a restore sets it; the value
     * 0 matches no case in either switch, so the panel then keeps its current params.
     */
    private int alturaLayout;
    /**
     * Caption panel height cap, 30% of screen height; for example, a 1920 px screen gives (int)
     * 576.0 = 576.
     */
    private int altoMaximo;

    /**
     * Three reusable param sets, all aligned to the parent bottom; expand and collapse write into
     * whichever one the panel currently holds, so their height fields are reset before each reuse.
     */
    private RelativeLayout.LayoutParams paramsMaxHeight;
    private RelativeLayout.LayoutParams paramsWrapContent;
    private RelativeLayout.LayoutParams paramsNoContent;

    /**
     * Kept in a field so the same instance can be removed and re-added on page and configuration
     * changes instead of stacking duplicates.
     */
    private ViewTreeObserver.OnGlobalLayoutListener listener;
    private int index;
    /**
     * Caption panel height seen on the previous layout pass; the listener unregisters itself once
     * two passes in a row report the same value.
     */
    private int lastHeight;
    private String nombreCanal;

    /**
     * Permiten controlar las distintas alturas del layout que muestra el texto de la fotografía.
     */
    private class AlturaTexto{
        /**
         * These codes are written to the saved-state bundle under ALTURA, so their values must
         * stay stable between save and restore.
         */
        final static int ALTO_MAXIMO = 1;
        final static int WRAP_CONTENT = 2;
        final static int NO_HEIGHT = 3;
    }

    private static final String ALTURA = "altura";

    @Override
    public void onSaveInstanceState(Bundle outState) {
        outState.putInt("index", index);
        outState.putString("canal", nombreCanal);
        ArrayList<Foto> aux = new ArrayList<Foto>(listaFotos);
        outState.putParcelableArrayList("listaFotos", aux);
        outState.putInt(ALTURA, alturaLayout);

        super.onSaveInstanceState(outState);
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.foto_detail_activity);

        listaFotos = getIntent().getParcelableArrayListExtra("listaFotos");
        index = getIntent().getIntExtra("index", 0);
        nombreCanal = getIntent().getStringExtra("canal");
        initViews();

        altoMaximo = (int) (TelvaUtils.getScreenHeight(this) * 0.3);
        paramsMaxHeight = new RelativeLayout.LayoutParams(LayoutParams.MATCH_PARENT, altoMaximo);
        paramsWrapContent = new RelativeLayout.LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.WRAP_CONTENT);
        paramsNoContent = new RelativeLayout.LayoutParams(LayoutParams.MATCH_PARENT, 0);
        paramsMaxHeight.addRule(RelativeLayout.ALIGN_PARENT_BOTTOM);
        paramsWrapContent.addRule(RelativeLayout.ALIGN_PARENT_BOTTOM);
        paramsNoContent.addRule(RelativeLayout.ALIGN_PARENT_BOTTOM);

        if (savedInstanceState != null) {
            index = savedInstanceState.getInt("index");
            nombreCanal = savedInstanceState.getString("canal");
            listaFotos = savedInstanceState.getParcelableArrayList("listaFotos");
            alturaLayout = savedInstanceState.getInt(ALTURA);

            switch (alturaLayout) {
                case AlturaTexto.ALTO_MAXIMO:
                    layoutText.setLayoutParams(paramsMaxHeight);
                    break;
                case AlturaTexto.WRAP_CONTENT:
                    layoutText.setLayoutParams(paramsWrapContent);
                    break;
                case AlturaTexto.NO_HEIGHT:
                    layoutText.setLayoutParams(paramsNoContent);
                    break;


            }
        }

        // Without a photo list there is nothing to page through, so the activity closes.
        if (listaFotos == null) {
            finish();
        }

    }

    /**
     * Inicializa los elementos de la vista
     */
    private void initViews() {
        content = findViewById(R.id.rl_content_foto);
        layoutNumero = (LinearLayout) findViewById(R.id.layout_numero_foto);
        layoutText = (CustomScrollView) findViewById(R.id.layout_texto_foto);
        pager = (ViewPager) findViewById(R.id.foto_gallery_list);
        layoutFirma = (LinearLayout) findViewById(R.id.layout_firma_foto);

        numeroFoto = (TextView) findViewById(R.id.numero_foto);
        tituloFoto = (TextView) findViewById(R.id.titulo_foto);
        textoFoto = (TextView) findViewById(R.id.texto_foto);
        firmaFoto = (TextView) layoutFirma.findViewById(R.id.firma_foto);

        // Combined with LinkMovementMethod, tapping a link selects its span; the click listener
        // below reads that selection.
        textoFoto.setLinksClickable(true);
        textoFoto.setLinkTextColor(getResources().getColor(R.color.light_blue));
        textoFoto.setAutoLinkMask(Linkify.ALL);
        textoFoto.setMovementMethod(LinkMovementMethod.getInstance());

        setListeners();
    }

    private void setListeners() {
        // On each layout pass the listener picks a height mode. An empty caption collapses the
        // panel to zero height, and a panel taller than altoMaximo is capped. Anything else wraps
        // its content and keeps listening until the height settles. For example, with altoMaximo
        // 576 a measured height of 700 selects ALTO_MAXIMO, while 300 selects WRAP_CONTENT.
        listener = new ViewTreeObserver.OnGlobalLayoutListener() {

            @Override
            public void onGlobalLayout() {
                int height = layoutText.getHeight();
                if (lastHeight == height) {
                    layoutText.getViewTreeObserver().removeGlobalOnLayoutListener(this);
                } else {
                    lastHeight = height;
                }

                // Compares with an empty string, so getTexto() must not return null here.
                if (listaFotos.get(index).getTexto().equals("")) {
                    layoutText.setLayoutParams(paramsNoContent);
                    alturaLayout = AlturaTexto.NO_HEIGHT;
                    layoutText.getViewTreeObserver().removeGlobalOnLayoutListener(this);
                } else if (layoutText.getHeight() > altoMaximo) {
                    // Restores the cap because a previous expand or collapse may have overwritten
                    // this shared params object's height.
                    paramsMaxHeight.height = altoMaximo;
                    layoutText.setLayoutParams(paramsMaxHeight);
                    alturaLayout = AlturaTexto.ALTO_MAXIMO;
                    layoutText.getViewTreeObserver().removeGlobalOnLayoutListener(this);
                } else {
                    layoutText.setLayoutParams(paramsWrapContent);
                    alturaLayout = AlturaTexto.WRAP_CONTENT;
                }

            }
        };
        layoutText.getViewTreeObserver().addOnGlobalLayoutListener(listener);

        textoFoto.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View v) {
                // A selection means a link span was tapped; the selected substring is reported as
                // the exit link's text.
                if (textoFoto.getSelectionStart() != -1 || textoFoto.getSelectionEnd() != -1) {
                    String textoEnlace = textoFoto.getText().toString().substring(textoFoto.getSelectionStart(), textoFoto.getSelectionEnd());
                    TrackingHelper.tracklink(null, TrackingHelper.LINK_TYPE.LINK_TYPE_EXIT, textoEnlace);
                }

            }
        });

        // Fade-in and fade-out are shared by the title, caption and signature views; the 5 ms
        // offset starts the fade-in just after it is applied.
        final Animation animationIn = new AlphaAnimation(0.0f, 1.0f);
        animationIn.setDuration(300);
        animationIn.setStartOffset(5);

        final Animation animationOut = new AlphaAnimation(1.0f, 0.0f);
        animationOut.setDuration(300);

        pager.setOnPageChangeListener(new ViewPager.OnPageChangeListener() {

            @Override
            public void onPageSelected(int position) {
                // Every swipe is reported as a new multimedia detail screen view for the current
                // channel.
                TrackingHelper.trackPantallaSwipe("Multimedia", nombreCanal, System.currentTimeMillis(), "Multimedia detalle", null, null, "PictureGallery");
                index = position;
                // The old removal method is the only one available before Jelly Bean; removing
                // before adding keeps exactly one registration, so the new page's caption gets
                // re-measured.
                if (Build.VERSION.SDK_INT < Build.VERSION_CODES.JELLY_BEAN) {
                    layoutText.getViewTreeObserver().removeGlobalOnLayoutListener(listener);
                } else {
                    layoutText.getViewTreeObserver().removeOnGlobalLayoutListener(listener);
                }
                layoutText.getViewTreeObserver().addOnGlobalLayoutListener(listener);
                tituloFoto.startAnimation(animationOut);
                textoFoto.startAnimation(animationOut);

                numeroFoto.setText((position + 1) + "/" + listaFotos.size());
                tituloFoto.setText(Html.fromHtml(listaFotos.get(position).getTitulo()));
                textoFoto.setText(Html.fromHtml(listaFotos.get(position).getTexto()));

                tituloFoto.startAnimation(animationIn);
                textoFoto.startAnimation(animationIn);

                // A signature equal to a single space means there is none, so its row is hidden.
                if (!listaFotos.get(position).getFirmaFoto().equals(" ")) {
                    if (layoutFirma.getVisibility() == View.VISIBLE) {
                        firmaFoto.startAnimation(animationOut);
                    } else {
                        layoutFirma.setVisibility(View.VISIBLE);
                    }
                    firmaFoto.setText(listaFotos.get(position).getFirmaFoto());
                    firmaFoto.startAnimation(animationIn);
                } else {
                    layoutFirma.setVisibility(View.GONE);
                }
                // Scrolls back to the top for the new caption and forces a layout pass so the
                // re-armed listener measures it.
                layoutText.smoothScrollTo(0, 0);
                layoutText.requestLayout();

            }

            @Override
            public void onPageScrolled(int position, float positionOffset, int positionOffsetPixels) {

            }

            @Override
            public void onPageScrollStateChanged(int state) {
            }

        });

    }

    @Override
    public void onConfigurationChanged(Configuration newConfig) {
        super.onConfigurationChanged(newConfig);
        // Screen height changes with orientation, so the 30% cap is recomputed and the listener
        // re-armed to re-pick the mode.
        altoMaximo = (int) (TelvaUtils.getScreenHeight(this) * 0.3);
        layoutText.getViewTreeObserver().addOnGlobalLayoutListener(listener);
    }

    @Override
    protected void onResume() {
        super.onResume();
        TrackingHelper.startActivity(this);
        // Clearing lastHeight keeps the listener from unregistering on its first pass after
        // returning.
        lastHeight = 0;
        layoutNumero.bringToFront();
        layoutText.bringToFront();
        // The texts are filled here as well because setCurrentItem on the already-current page
        // does not fire onPageSelected.
        numeroFoto.setText((index + 1) + "/" + listaFotos.size());
        tituloFoto.setText(Html.fromHtml(listaFotos.get(index).getTitulo()));
        textoFoto.setText(Html.fromHtml(listaFotos.get(index).getTexto()));
        if (!listaFotos.get(index).getFirmaFoto().equals(" ")) {
            layoutFirma.setVisibility(View.VISIBLE);
            firmaFoto.setText(listaFotos.get(index).getFirmaFoto());
        }

        pager.requestLayout();
        // A fresh adapter is built on every resume; this activity is passed as the
        // ITextDisplayable whose displayText toggles the panel.
        FotoPagerAdapter adapter = new FotoPagerAdapter(this, listaFotos, this);
        pager.setAdapter(adapter);
        pager.setCurrentItem(index);
        pager.invalidate();

    }

    @Override
    public void displayText() {
        layoutText.bringToFront();
        content.requestLayout();
        toggleAdjustView(alturaLayout);
    }

    @Override
    public void onPause() {
        super.onPause();
        TrackingHelper.stopActivity();
    }

    /**
     * Oculta/muestra el layout que muestra el título, texto y núm de fotografía. Muestra su
     * contenido dependiendo de la altura máxima de éste.
     */
    private void toggleAdjustView(int altura) {
        // The number row's visibility decides the direction, so both panels must always be shown
        // or hidden together.
        if (layoutNumero.getVisibility() == View.VISIBLE) {
            collapse(layoutNumero);
            layoutText.setIsCollapsing(true);
            collapse(layoutText);
        } else {
            expand(layoutNumero, AlturaTexto.WRAP_CONTENT);
            layoutText.setIsCollapsing(false);
            expand(layoutText, altura);
        }
        pager.invalidate();
    }

    private void expand(final View v, final int altura) {
        // Measures the view at its final size for the given mode, sets its height to 0, then grows
        // it over 100 ms. A content width of AT_MOST is paired with an UNSPECIFIED height for
        // wrap, an EXACTLY altoMaximo height for the cap, or a spec of 0 otherwise. For example, a
        // target of 400 px reaches 200 px at t = 0.5.
        final int ancho = MeasureSpec.makeMeasureSpec(content.getWidth(), MeasureSpec.AT_MOST);
        if (altura == AlturaTexto.WRAP_CONTENT) {
            v.measure(ancho, MeasureSpec.makeMeasureSpec(0, MeasureSpec.UNSPECIFIED));
        } else if (altura == AlturaTexto.ALTO_MAXIMO) {
            v.measure(ancho, MeasureSpec.makeMeasureSpec(altoMaximo, MeasureSpec.EXACTLY));
        } else {
            v.measure(ancho, 0);
        }
        final int targetHeight = v.getMeasuredHeight();
        // Starting from zero height keeps the view from flashing at full size before the first
        // animation frame.
        v.getLayoutParams().height = 0;

        Animation animation = new Animation() {
            @Override
            protected void applyTransformation(float interpolatedTime, Transformation t) {
                if (interpolatedTime == 0.0) {
                    v.setVisibility(View.VISIBLE);
                }

                if (altura == AlturaTexto.WRAP_CONTENT) {
                    // The final frame switches to WRAP_CONTENT or altoMaximo instead of the
                    // measured pixels, so later content changes still resize the view.
                    v.getLayoutParams().height = interpolatedTime == 1 ? LayoutParams.WRAP_CONTENT : (int) (targetHeight * interpolatedTime);
                } else if (altura == AlturaTexto.ALTO_MAXIMO) {
                    v.getLayoutParams().height = interpolatedTime == 1 ? altoMaximo : (int) (targetHeight * interpolatedTime);
                } else {
                    v.getLayoutParams().height = 0;
                }

                v.requestLayout();
            }

            @Override
            public boolean willChangeBounds() {
                return true;
            }
        };

        animation.setDuration(100);
        v.startAnimation(animation);
    }

    private void collapse(final View v) {
        // Uses the height from the last measure pass, then shrinks it linearly; for example, 400
        // px becomes 400 - 300 = 100 px at t = 0.75.
        final int initialHeight = v.getMeasuredHeight();

        Animation animation = new Animation() {
            @Override
            protected void applyTransformation(float interpolatedTime, Transformation t) {
                if (interpolatedTime == 1) {
                    v.setVisibility(View.GONE);
                    // After hiding the caption panel, reinstalls the params for the stored mode
                    // with its height reset, undoing the 0 px height the animation left behind.
                    if (v.equals(layoutText)) {
                        switch (alturaLayout) {
                            case AlturaTexto.ALTO_MAXIMO:
                                paramsMaxHeight.height = altoMaximo;
                                layoutText.setLayoutParams(paramsMaxHeight);
                                break;
                            case AlturaTexto.WRAP_CONTENT:
                                paramsWrapContent.height = LayoutParams.WRAP_CONTENT;
                                layoutText.setLayoutParams(paramsWrapContent);
                                break;
                            case AlturaTexto.NO_HEIGHT:
                                paramsNoContent.height = 0;
                                layoutText.setLayoutParams(paramsNoContent);
                                break;

                        }
                    }
                } else {
                    v.getLayoutParams().height = initialHeight - (int) (initialHeight * interpolatedTime);
                    v.requestLayout();
                }
            }

            @Override
            public boolean willChangeBounds() {
                return true;
            }
        };

        animation.setDuration(100);
        v.startAnimation(animation);
        if (v.equals(layoutText)) {
            animation.setAnimationListener(new Animation.AnimationListener() {

                @Override
                public void onAnimationStart(Animation animation) {
                }

                @Override
                public void onAnimationRepeat(Animation animation) {
                }

                @Override
                public void onAnimationEnd(Animation animation) {
                    // Once the caption panel is gone, the pager is raised and the number row is
                    // raised above it so it stays visible.
                    pager.bringToFront();
                    layoutNumero.bringToFront();
                    content.requestLayout();

                }
            });
        }

    }

}
