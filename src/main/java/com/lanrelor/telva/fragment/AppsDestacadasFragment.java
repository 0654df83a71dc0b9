package com.lanrelor.telva.fragment;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Build;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v4.content.LocalBroadcastManager;
import android.support.v4.widget.SwipeRefreshLayout;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewTreeObserver;
import android.widget.AbsListView;
import android.widget.ListView;
import android.widget.ProgressBar;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.lanrelor.telva.MainActivity;
import com.lanrelor.telva.R;
import com.lanrelor.telva.adapter.AppsDestacadasAdapter;
import com.lanrelor.telva.database.GestorApps;
import com.lanrelor.telva.dialog.TelvaDialog;
import com.lanrelor.telva.modelo.AppDestacada;
import com.lanrelor.telva.services.GetAppsDestacadasIntentService;
import com.lanrelor.telva.utils.ConnectivityUtils;
import com.lanrelor.telva.utils.TelvaUtils;
import com.lanrelor.utils.logmanager.LogManager;

import java.util.ArrayList;

/**
 * Fragmento que muestra las apps destacadas
 */
public class AppsDestacadasFragment extends Fragment {
    //Listview
    private ListView listView;
    //Progress normal
    private ProgressBar progress;
    private RelativeLayout rlProgress;
    //Marca amarilla
    private TextView tvError;

    //Swipetorefresh
    private SwipeRefreshLayout refreshLayout;
    //The adapter
    private AppsDestacadasAdapter adapter;

    //Estamos actualizando para evitar mandar varias peticiones al servicio
    private boolean isUpdating;

    //LOGMANAGER
    private LogManager logManager = new LogManager(AppsDestacadasAdapter.class.getName());

    //Nuestro footer invisible para rellenar espacios
    //FOOTER
    private View dummyFooter;
    //La altura de la parte transparente de la pantalla al captar el evento
    private int screenHeight;

    //Apps destacadas
    private ArrayList<AppDestacada> appsDestacadas;

    //Urls of our webservices
    private String url;

    //BroadcastReceiver que excuta las acciones necesarias cuando llegan las apps
    private BroadcastReceiver appsReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            if ("com.lanrelor.telva.GET_APPS_OK".equals(intent.getAction())) {
                logManager.onBroadcastReceived();
                ArrayList<AppDestacada> apps = intent.getParcelableArrayListExtra(AppDestacada.class.getName());

                if (apps.size() > 0) {
                    //Nos aseguramos que la lista que nos llega no esta vacia, es decir que tenemos apps
                    if (appsDestacadas != null) {
                        //Ya tenemos apps luego solo cambiamos los datos del adapter
                        appsDestacadas.clear();
                        appsDestacadas.addAll(apps);
                    } else {
                        //Nos quedamos con la lista
                        appsDestacadas = apps;
                    }
                    //Ocultamos la barra de progreso
                    rlProgress.setVisibility(View.GONE);
                    //Si ya existe adapter simplemente lo actualizamos, sino lo creamos
                    if (adapter != null) {
                        adapter.notifyDataSetChanged();
                    } else {
                        // First arrival with no cached apps: viewData left the adapter null.
                        adapter = new AppsDestacadasAdapter(getActivity(), appsDestacadas);
                        listView.setAdapter(adapter);
                    }

                    //Apagamos el progress
                    refreshLayout.setRefreshing(false);

                } else {
                    //La lista esta vacia y se muestra el mensaje de error
                    progress.setVisibility(View.GONE);
                    tvError.setVisibility(View.VISIBLE);
                    refreshLayout.setRefreshing(false);

                }
                // Clears the guard in refreshData so the next pull-to-refresh can start the
                // service again.
                isUpdating = false;
            } else if ("com.lanrelor.telva.GET_APPS_ERROR".equals(intent.getAction())) {
                //En caso de error tambien actualizamos el listview con el error
                TelvaDialog mDialog = new TelvaDialog(getActivity(), getString(R.string.dialog_error_downloading_info), null);
                mDialog.show();
                progress.setVisibility(View.GONE);
                tvError.setVisibility(View.VISIBLE);
                refreshLayout.setRefreshing(false);
                isUpdating = false;
            }

        }
    };

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        //Necesario para que se inicialice el footer
        dummyFooter = inflater.inflate(R.layout.dummy_footer, null);

        // attachToRoot is false because the fragment manager adds the view to the container
        // itself.
        return inflater.inflate(R.layout.apps_fragment, container, false);
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);

        //Inicializamos las vistas
        initViews(view);

        //Registramos las broadcast para que cuando lleguen las apps se actualice el adapter
        registerBroadcast();

        //Inicializamos nuestras urls con las pasada
        url = getArguments().getString("url");

        //Poblamos la vista
        viewData();
    }

    @Override
    public void onDestroyView() {
        super.onDestroyView();
        // Pairs with the registration in onViewCreated, so no broadcast reaches views that are
        // already destroyed.
        LocalBroadcastManager.getInstance(getActivity()).unregisterReceiver(appsReceiver);
    }

    private void registerBroadcast() {
        IntentFilter filter = new IntentFilter("com.lanrelor.telva.GET_APPS_OK");
        filter.addAction("com.lanrelor.telva.GET_APPS_ERROR");
        LocalBroadcastManager.getInstance(getActivity()).registerReceiver(appsReceiver, filter);
    }

    private void viewData() {
        // Three cases. Up-to-date cache: show it and do not refresh. Empty cache: keep the
        // progress view and refresh. Stale cache: show it with the swipe spinner on and refresh.
        if (GestorApps.getInstance(getActivity()).areAppsUpdated()) {
            //Si tenemos datos los cargamos todos como al principio
            appsDestacadas = GestorApps.getInstance(getActivity()).getApps();
            //Ocultamos la barra de progreso
            rlProgress.setVisibility(View.GONE);
            adapter = new AppsDestacadasAdapter(getActivity(), appsDestacadas);
            listView.setAdapter(adapter);
        } else {
            logManager.wtf("APPS NOT UPDATED");
            //Mostrarlas como hasta ahora
            if (GestorApps.getInstance(getActivity()).getApps().size() == 0) {
                logManager.verbose("NO TENEMOS APLIS");
                //Si no tenemos datos si que dejamos el progress y le avisamos para mostrar un mensaje
                rlProgress.setVisibility(View.VISIBLE);
                progress.setVisibility(View.VISIBLE);
                tvError.setVisibility(View.GONE);
            } else {
                logManager.verbose("Mostramos las que tenemos mientras recargamos");
                //SI tenemos datos los pintamos pero activamos el progress del pulldowntorefresh y forzamos la actualizacion
                appsDestacadas = GestorApps.getInstance(getActivity()).getApps();
                rlProgress.setVisibility(View.GONE);
                progress.setVisibility(View.GONE);
                adapter = new AppsDestacadasAdapter(getActivity(), appsDestacadas);
                listView.setAdapter(adapter);
                // Spinner stays on until a result broadcast or the offline path in refreshData
                // turns it off.
                refreshLayout.setRefreshing(true);
            }

            //En ambos casos actualizamos
            refreshData();


        }

    }

    private void initViews(View view) {
        //Inicializamos todas las vistas
        listView = (ListView) view.findViewById(R.id.lvApps);
        rlProgress = (RelativeLayout) view.findViewById(R.id.rlProgress);
        progress = (ProgressBar) view.findViewById(R.id.appsLoading);
        tvError = (TextView) view.findViewById(R.id.tvErrorApps);
        refreshLayout = (SwipeRefreshLayout) view.findViewById(R.id.refreshLayout);

        //Colores para el pulldowntorefresh
        refreshLayout.setColorSchemeResources(R.color.blue, R.color.pink, R.color.fucsia, R.color.red, R.color.light_blue);

        //Convinamos progress con emptyview
        listView.setEmptyView(rlProgress);
        //Listener del refresh
        refreshLayout.setOnRefreshListener(new SwipeRefreshLayout.OnRefreshListener() {

            @Override
            public void onRefresh() {
                refreshData();

            }
        });
    }

    /**
     * isUpdating keeps a second service start from happening while one request is pending. It is
     * cleared only by a result broadcast or by the offline branch.
     */
    private void refreshData() {
        //Comprobamos que tenemos conexion
        if (ConnectivityUtils.isConnected(getActivity())) {
            //No estamos actualizando
            if (!isUpdating) {
                Intent intent = new Intent(getActivity(), GetAppsDestacadasIntentService.class);
                intent.putExtra("url",url);
                getActivity().startService(intent);
                isUpdating = true;
            }
        } else {
            //Mostramos el cartelito de error
            TelvaDialog mDialog = new TelvaDialog(getActivity());
            mDialog.show();
            //Desactivamos el pulldowntorefresh
            refreshLayout.setRefreshing(false);
            isUpdating = false;

            //Si no tenemos datos mostramos el mensaje amarillo
            if (appsDestacadas == null || appsDestacadas.size() == 0) {
                progress.setVisibility(View.GONE);
                tvError.setVisibility(View.VISIBLE);
            }
        }
    }

    private void initFooter() {
        ViewTreeObserver vto = listView.getViewTreeObserver();
        // The listener removes itself so it runs on the first layout only. Before API 16 the
        // removal method had another name.
        vto.addOnGlobalLayoutListener(new ViewTreeObserver.OnGlobalLayoutListener() {

            @Override
            public void onGlobalLayout() {
                if (Build.VERSION.SDK_INT >= 16) {
                    listView.getViewTreeObserver().removeOnGlobalLayoutListener(this);
                } else {
                    listView.getViewTreeObserver().removeGlobalOnLayoutListener(this);
                }

                //Evitamos que la altura total de la lista sea menor que la pantalla
                addFooterView();


            }
        });
    }

    private void addFooterView() {
        //Se calcula la altura de nuestra pantalla
        screenHeight = (int) TelvaUtils.getScreenHeight(getActivity());

        //Para evitar el falso positivo del scrollevent cargamos una vez la lista le agregamos un footer para rellenar el espacio sobrante
        //al haber agregado un footer ya solo tendremos que identificar el punto donde se encuentra este
        int topHeight = ((MainActivity) getActivity()).getTopBarHeight();
        //Calculamos la altura libre de la pantalla
        screenHeight -= topHeight;

        ViewTreeObserver vto = listView.getViewTreeObserver();
        vto.addOnGlobalLayoutListener(new ViewTreeObserver.OnGlobalLayoutListener() {
            @Override
            public void onGlobalLayout() {
                if (Build.VERSION.SDK_INT >= 16) {
                    listView.getViewTreeObserver().removeOnGlobalLayoutListener(this);
                } else {
                    listView.getViewTreeObserver().removeGlobalOnLayoutListener(this);
                }
                logManager.verbose("Screen Height: " + screenHeight);

                //Obtenemos la altura del listview para reconocer cuando llega al final
                int listViewHeight = getListViewHeight(listView);
                // Pads short lists up to the free height. For example, 1720 - 1200 = a 520 px
                // footer.
                if (listViewHeight < screenHeight) {
                    //Agregamos un footer con el resto
                    dummyFooter.setLayoutParams(new AbsListView.LayoutParams(ListView.LayoutParams.MATCH_PARENT, screenHeight - listViewHeight));
                    // Not selectable (false), so taps on the padding do nothing.
                    listView.addFooterView(dummyFooter, null, false);
                } else {
                    //Lo quitamos por si acaso
                    listView.removeFooterView(dummyFooter);
                }
            }
        });
    }

    /**
     * Estimates the full height from measured children. It takes the selected row plus child 1's
     * height for every other app, e.g. 300 + 150 * (5 - 1) = 900. It requires adapter and
     * appsDestacadas to be non-null.
     */
    private int getListViewHeight(ListView list) {
        int listviewHeight = 0;
        if (list.getChildCount() >= 2) {
            //Comprobamos si han cliclado en alguna
            int rowHeight = 0;
            // Child 1 stands in for a regular row. Every row except the selected one is taken to
            // share its height.
            if (list.getChildAt(1) != null) {
                rowHeight = list.getChildAt(1).getMeasuredHeight();
            }
            View viewSelected = list.getChildAt(adapter.getPositionSelected());
            //Mas todos los demas, cogemos uno cualquiera ya que todos miden lo mismo
            listviewHeight += (viewSelected != null ? viewSelected.getMeasuredHeight() : 0) + (rowHeight * (appsDestacadas.size() - 1));
        } else {
            //Solo tenemos 1
            View v = list.getChildAt(0);
            // With fewer than two children, the result is the first child's height, or 0 if there
            // is none.
            listviewHeight = (v != null ? list.getChildAt(0).getMeasuredHeight() : 0);
        }
        return listviewHeight;
    }
}
