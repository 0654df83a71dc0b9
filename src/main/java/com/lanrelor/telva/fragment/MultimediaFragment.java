package com.lanrelor.telva.fragment;

import android.app.Activity;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.AsyncTask;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v4.content.LocalBroadcastManager;
import android.support.v4.view.ViewPager;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.ProgressBar;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.google.android.gms.ads.AdListener;
import com.google.android.gms.ads.doubleclick.PublisherAdRequest;
import com.google.android.gms.ads.doubleclick.PublisherInterstitialAd;
import com.lanrelor.telva.R;
import com.lanrelor.telva.TelvaApplication;
import com.lanrelor.telva.adapter.MultimediaListAdapter;
import com.lanrelor.telva.dialog.TelvaDialog;
import com.lanrelor.telva.interfaz.IFragmentChangeable;
import com.lanrelor.telva.interfaz.IOnClickMultimediaItem;
import com.lanrelor.telva.modelo.multimedia.Canal;
import com.lanrelor.telva.modelo.multimedia.Galeria;
import com.lanrelor.telva.utils.AdsUtils;
import com.lanrelor.telva.utils.ConnectivityUtils;
import com.lanrelor.telva.utils.TrackingHelper;
import com.lanrelor.utils.logmanager.LogManager;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;

/**
 * Clase que contiene los elementos de la sección Multimedia (todos los canales multimedia
 * y sus galerías asociadas).
 *
 *
 */
public class MultimediaFragment extends Fragment {

    /**
     * Setter de la lista de canales multimedia
     * @param listaCanales Lista de canales multimedia
     */
    public void setArguments(List<Canal> listaCanales) {
        // This overloads Fragment.setArguments(Bundle) with a List and only sets the field.
        // Nothing goes into the arguments Bundle, so the list survives recreation only through
        // onSaveInstanceState and onCreate.
        listaCanalesMultimedia = listaCanales;
    }

    /**
     * Lista de canales multimedia
     */
    private List<Canal> listaCanalesMultimedia;

    /**
     * Elemento ListView con los canales multimedia
     */
    private ListView listView;

    /**
     * Layout con el mensaje de "cargando..." si hubiere que descargar las galerías
     */
    private LinearLayout layoutLoading;

    /**
     * Booleano que indica si el fragmento se ha detenido, en cuyo caso se ignoran las galerías recibidas
     */
    private boolean hasChanged = false;

    /**
     * Booleano que indica si la vista de la sección multimedia ha sido ya destruída
     */
    private boolean viewDestroyed;

    /**
     * Interfaz que llama la función correspondiente en la actividad principal
     */
    private IFragmentChangeable iFragmentChangeable;

    /**
     * Añade un intersticial al cargar la sección multimedia
     */
    private PublisherInterstitialAd mPublisherInterstitialAd;

    /**
     * Receptor de las galerías actualizadas de cada canal
     */
    private final GalleryReceiver galleryReceiver = new GalleryReceiver();

    /**
     * Interfaz que se pasa al adaptador para notificar los clics en los elementos multimedia
     */
    private IOnClickMultimediaItem iOnClickMultimediaItem;

    /**
     * Elemento contenedor de toda la vista
     */
    private RelativeLayout content;

    /**
     * Logger class name
     */
    private final LogManager logManager = new LogManager(MultimediaFragment.class.getName());

    /**
     * {@inheritDoc}
     */
    @Override
    public void onAttach(Activity activity) {
        // Each callback is optional. If the activity does not implement IFragmentChangeable, the
        // field stays null, and it is dereferenced in onCreateView and in createNewAdapter.
        if(activity instanceof IOnClickMultimediaItem) {
            iOnClickMultimediaItem = (IOnClickMultimediaItem) activity;
        }

        if(activity instanceof IFragmentChangeable) {
            iFragmentChangeable = (IFragmentChangeable) activity;
        }
        super.onAttach(activity);
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public void onSaveInstanceState(Bundle outState) {
        // The list is saved under the same key that onCreate reads back, or null if there is none.
        ArrayList<Canal> listaCanales = listaCanalesMultimedia == null ? null : new ArrayList<>(listaCanalesMultimedia);
        outState.putParcelableArrayList("listaCanalesMultimedia", listaCanales);
        super.onSaveInstanceState(outState);
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        hasChanged = false;

        // The saved list is read only on recreation. Otherwise the list given through
        // setArguments(List) is kept.
        if(savedInstanceState != null) {
            listaCanalesMultimedia =  savedInstanceState.getParcelableArrayList("listaCanalesMultimedia");
        }
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        super.onCreateView(inflater, container, savedInstanceState);

        viewDestroyed = false;

        // The receiver is registered each time a view is created and unregistered in
        // onDestroyView, so every registration has a matching unregistration.
        LocalBroadcastManager.getInstance(getActivity()).registerReceiver(galleryReceiver, new IntentFilter("com.lanrelor.telva.GALERIA_ACTUALIZADA"));

        // This resets the activity-side flag that createNewAdapter's onPostExecute checks before
        // it attaches the adapter.
        iFragmentChangeable.setChanged(false);

        content = (RelativeLayout)inflater.inflate(R.layout.multimedia_fragment, container, false);

        layoutLoading = (LinearLayout) content.findViewById(R.id.loading_galeries);
        listView = (ListView) content.findViewById(R.id.lista_canales);

        addInterstitial();

        ProgressBar mLoading = (ProgressBar) layoutLoading.findViewById(R.id.progress_loading_galeries);
        TextView noConnectionText = (TextView) layoutLoading.findViewById(R.id.no_connection_text);

        // There are three outcomes: offline shows the dialog and a message, a non-empty channel
        // list fills the list, and a null or empty list shows the "no channels" text.
        if(!ConnectivityUtils.isConnected(getActivity())) {
            showAlert();

            layoutLoading.setVisibility(View.VISIBLE);

            noConnectionText.setVisibility(View.VISIBLE);
            mLoading.setVisibility(View.GONE);
        } else if(listaCanalesMultimedia != null && listaCanalesMultimedia.size() > 0) {
            // Se reutiliza el adaptador existente salvo que no exista, se estuviera actualizando
            // o sea de otra actividad (sus clics irían a la actividad anterior)
            if(!(TelvaApplication.listAdapter instanceof MultimediaListAdapter)) {
                createNewAdapter();
            } else if(((MultimediaListAdapter)TelvaApplication.listAdapter).wasUpdating()
                    || ((MultimediaListAdapter)TelvaApplication.listAdapter).getContext() != getActivity()) {
                createNewAdapter();
            } else {
                listView.setAdapter(TelvaApplication.listAdapter);
            }
        } else {
            listView.setVisibility(View.GONE);
            layoutLoading.setVisibility(View.VISIBLE);

            noConnectionText.setText(R.string.no_channels);
            noConnectionText.setVisibility(View.VISIBLE);

            mLoading.setVisibility(View.GONE);
        }

        return content;
    }

    /**
     * Crea un nuevo MultimediaListAdapter con los datos dados.
     */
    private void createNewAdapter() {
        // The adapter is built off the UI thread. The result is always stored in the static field,
        // but it is attached to the list only if the activity flag is still unset. Otherwise it
        // waits there to be reused on the next onCreateView.
        new AsyncTask<Void, Void, Void>() {

            @Override
            protected void onPreExecute() {
                // The loading layout is shown and the list hidden until onPostExecute swaps them
                // back.
                layoutLoading.setVisibility(View.VISIBLE);
                listView.setVisibility(View.GONE);
            }

            @Override
            protected Void doInBackground(Void... params) {
                TelvaApplication.listAdapter = new MultimediaListAdapter(MultimediaFragment.this.getActivity(), listaCanalesMultimedia, iOnClickMultimediaItem);

                return null;
            }
            @Override
            protected void onPostExecute(Void aVoid) {
               if(!iFragmentChangeable.hasChanged()) {
                   listView.setAdapter(TelvaApplication.listAdapter);

                   layoutLoading.setVisibility(View.GONE);
                   listView.setVisibility(View.VISIBLE);
               }
            }
        }.execute();
    }

    /**
     * Añade un interstitial
     */
    private void addInterstitial() {
        // The request is made only when AdsUtils allows it.
        if(AdsUtils.shouldRequestInterstitial(getActivity())) {
            mPublisherInterstitialAd = new PublisherInterstitialAd(getActivity());
            mPublisherInterstitialAd.setAdUnitId("YOUR_INTERSTITIAL_AD_UNIT_ID");

            PublisherAdRequest.Builder publisherAdRequestBuilder = new PublisherAdRequest.Builder();
            publisherAdRequestBuilder.addCustomTargeting("p", "f,html5");
            mPublisherInterstitialAd.setAdListener(new AdListener() {

                @Override
                public void onAdLoaded() {
                    // Solo se muestra si la vista sigue existiendo
                    if(!viewDestroyed) {
                        mPublisherInterstitialAd.show();

                        // The timestamp is stored only when the ad is actually shown, not when it
                        // merely loads.
                        AdsUtils.setLastInterstitialShown(getActivity(), System.currentTimeMillis());
                    }
                }

                @Override
                public void onAdClosed() {
                }

                @Override
                public void onAdFailedToLoad(int errorCode) {
                    super.onAdFailedToLoad(errorCode);

                    logManager.error("Interstitial failed to load (" + errorCode + ")");
                }
            });

            mPublisherInterstitialAd.loadAd(publisherAdRequestBuilder.build());
        }
    }

    @Override
    public void onResume() {
        TrackingHelper.startActivity(getActivity());
        TrackingHelper.trackPantalla(getString(R.string.multimedia), null, System.currentTimeMillis(), "portada", "detalle menu", null, null);

        // This is cleared again on resume, so gallery broadcasts are processed once more after a
        // stop and return.
        hasChanged = false;

        super.onResume();
    }

    @Override
    public void onPause() {
        TrackingHelper.stopActivity();
        super.onPause();
    }

    @Override
    public void onStop() {
        // En caso de que estemos dentro de la sección multimedia y le demos al botón
        // atrás (y por tanto la actividad pase a estado onStop)
        hasChanged = true;
        super.onStop();
    }

    @Override
    public void onDestroyView() {
        super.onDestroyView();
        viewDestroyed = true;
        // This pairs with the registration in onCreateView, so no broadcast reaches the receiver
        // after the view is gone.
        LocalBroadcastManager.getInstance(getActivity()).unregisterReceiver(galleryReceiver);
    }

    /**
     * Muestra el diálogo de falta de conexión.
     */
    private void showAlert() {
        TelvaDialog mDialog = new TelvaDialog(getActivity());
        mDialog.show();
    }

    /**
     * Broadcast receiver para notificar que se ha recibido una galería en una de las listas
     * mediante un Intent broadcast
     */
    private class GalleryReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            // Broadcasts that arrive while the fragment is stopped are dropped entirely, including
            // the map update.
            if(intent.getAction().equals("com.lanrelor.telva.GALERIA_ACTUALIZADA") && !hasChanged) {
                // Recuperamos los parámetros pasados con el Intent
                int index= intent.getIntExtra("index", 0);

                List<Galeria> listaGalerias = new ArrayList<>();

                int totalGalerias = intent.getIntExtra("total_galerias", 0);

                // Galleries travel as separate extras named "galeria0" to "galeria" + (total - 1).
                // For a total of 3 they are galeria0, galeria1 and galeria2. A missing count gives
                // 0, which yields an empty list and therefore the "no galleries" branch.
                for(int i=0; i<totalGalerias; i++) {
                    Galeria galeria = intent.getParcelableExtra("galeria" + i);
                    listaGalerias.add(galeria);
                }

                // This is null until createNewAdapter has attached its result, and in that case
                // the update is skipped.
                MultimediaListAdapter adapter = (MultimediaListAdapter) listView.getAdapter();

                if(adapter != null) {
                    HashMap<String, List<Galeria>> galeriasAdapter = adapter.getGaleriasCanal();
                    // The index is a position in listaCanalesMultimedia. Entries are keyed by
                    // channel name, so two channels with the same name share one entry, and the
                    // later broadcast wins.
                    String nombreCanal = listaCanalesMultimedia.get(index).getNombre();

                    galeriasAdapter.put(nombreCanal, listaGalerias);

                    // Actualizamos el HashMap del adaptador
                    adapter.setGaleriasCanal(galeriasAdapter);

                    /*
                             * La fila del canal cuenta los banners que tiene encima (filas 2, 5 y 11, como en
                             * MultimediaListAdapter.getItem). Si no ha habido scroll, la primera vista del ListView es
                             * la fila 0. Como el scroll es inversamente proporcional a la posición de la vista, debemos
                             * coger el 0 como base.
                             *
                             * Ejemplo (fila de interés número 2):
                             * getChildAt(2-0) = ...
                             *
                             * ... si se ha desplazado la lista dos posiciones hay que irse al número 0:
                             * getChildAt(2-2) = ...
                             *
                             * Y si se desplaza hasta cuatro posiciones:
                             * getChildAt(2-4) = ...
                             *
                             * etc
                             */

                    int fila = index + (index < 2 ? 0 : index < 4 ? 1 : index < 9 ? 2 : 3);
                    View view = listView.getChildAt(fila - listView.getFirstVisiblePosition());

                    // Una vez recuperada la vista, realizamos en consecuencia lo mismo que en el método de obtener vista del adaptador.
                    if(view != null) {
                        // A row scrolled off screen yields null from getChildAt and is not redrawn
                        // here, but its galleries are already stored in the adapter's map above.
                        if(listaGalerias.size() > 0) {
                            ViewPager pager = (ViewPager) view.findViewById(R.id.pager_galerias);

                            LinearLayout leftArrow = (LinearLayout) view.findViewById(R.id.multimedia_pager_arrow_left);
                            LinearLayout rightArrow = (LinearLayout) view.findViewById(R.id.multimedia_pager_arrow_right);

                            // Layout que contiene el mensaje de "cargando" mientras se parsean las URLs
                            // MENSAJE PARSEANDO
                            View layoutLoading = view.findViewById(R.id.layout_parsing_gallery);

                            // Layout que contiene el viewpager y las flechas del mismo
                            // PAGER
                            View layoutGalerias = view.findViewById(R.id.layout_view_pager);

                            adapter.setAdapter(listaGalerias, pager, leftArrow, rightArrow, 0, layoutLoading, layoutGalerias, true);

                            // The row's content has changed, so its height may differ, and a new
                            // layout pass is requested.
                            view.requestLayout();
                        } else {
                            RelativeLayout layoutGalerias = (RelativeLayout) view.findViewById(R.id.layout_view_pager);
                            LinearLayout layoutLoading = (LinearLayout) view.findViewById(R.id.layout_parsing_gallery);

                            adapter.setNoGalleriesText(layoutGalerias, layoutLoading);
                        }
                    }
                }
            }
        }
    }
}
