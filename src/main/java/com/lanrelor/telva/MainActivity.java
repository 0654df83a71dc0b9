/*
 * Hosts every content screen of the app: swaps fragments into one content frame, keeps a side
 * sliding menu and a top bar whose menu, options, detail-options and write buttons trade
 * visibility, and shows a splash cover until a fragment calls hideSplashScreen. Home data (menu,
 * cover publications, blogs, carousel, multimedia channels, home video) comes from the launching
 * intent's extras or from saved instance state and is handed to HomeFragment, MenuFragment and
 * MultimediaFragment as arguments. Fragments call back through the implemented click interfaces,
 * and each callback builds a fragment and routes it through makeFragmentTransaction, which also
 * sets preparedToLeave to decide whether back pops the stack or finishes. Local broadcasts drive
 * login, question, contest-signup and back-to-home flows. Connectivity and pause-time state can
 * restart the app through SplashActivity.
 */
package com.lanrelor.telva;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.net.ConnectivityManager;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentTransaction;
import android.support.v4.content.LocalBroadcastManager;
import android.view.KeyEvent;
import android.view.MotionEvent;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.View.OnTouchListener;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.comscore.analytics.comScore;
import com.jeremyfeinstein.slidingmenu.lib.SlidingMenu;
import com.jeremyfeinstein.slidingmenu.lib.app.SlidingFragmentActivity;
import com.lanrelor.telva.database.GestorDB;
import com.lanrelor.telva.dialog.LoadingDialog;
import com.lanrelor.telva.fragment.AppsDestacadasFragment;
import com.lanrelor.telva.fragment.BlogDetailFragment;
import com.lanrelor.telva.fragment.BlogFragment;
import com.lanrelor.telva.fragment.ConcursoDetailFragment;
import com.lanrelor.telva.fragment.ConcursosFragment;
import com.lanrelor.telva.fragment.ConsultorioDetailFragment;
import com.lanrelor.telva.fragment.ConsultorioFragment;
import com.lanrelor.telva.fragment.ContentDetailFragment;
import com.lanrelor.telva.fragment.ContentFragment;
import com.lanrelor.telva.fragment.EscribirConsultaFragment;
import com.lanrelor.telva.fragment.FavDetailFragment;
import com.lanrelor.telva.fragment.FavFragment;
import com.lanrelor.telva.fragment.GalleryDetailFragment;
import com.lanrelor.telva.fragment.HomeFragment;
import com.lanrelor.telva.fragment.ImageZoomFragment;
import com.lanrelor.telva.fragment.LoginFragment;
import com.lanrelor.telva.fragment.MenuFragment;
import com.lanrelor.telva.fragment.MultimediaFragment;
import com.lanrelor.telva.fragment.PreguntaEnviadaFragment;
import com.lanrelor.telva.fragment.SubBlogFragment;
import com.lanrelor.telva.fragment.WebViewFragment;
import com.lanrelor.telva.interfaz.IBackgroundable;
import com.lanrelor.telva.interfaz.IFragmentChangeable;
import com.lanrelor.telva.interfaz.IHomeOptions;
import com.lanrelor.telva.interfaz.IOnClickBlogItem;
import com.lanrelor.telva.interfaz.IOnClickBlogPostItem;
import com.lanrelor.telva.interfaz.IOnClickConcursoItem;
import com.lanrelor.telva.interfaz.IOnClickConsultorioItem;
import com.lanrelor.telva.interfaz.IOnClickFavItem;
import com.lanrelor.telva.interfaz.IOnClickFotoItem;
import com.lanrelor.telva.interfaz.IOnClickFotoZoom;
import com.lanrelor.telva.interfaz.IOnClickHomeItem;
import com.lanrelor.telva.interfaz.IOnClickLinkItem;
import com.lanrelor.telva.interfaz.IOnClickMenuItem;
import com.lanrelor.telva.interfaz.IOnClickMultimediaItem;
import com.lanrelor.telva.interfaz.IOnClickOptionPanel;
import com.lanrelor.telva.interfaz.IOnClickPublicationItem;
import com.lanrelor.telva.interfaz.IOnClickVideoItem;
import com.lanrelor.telva.modelo.BlogPost;
import com.lanrelor.telva.modelo.Concurso;
import com.lanrelor.telva.modelo.Consulta;
import com.lanrelor.telva.modelo.Favorito;
import com.lanrelor.telva.modelo.MenuObject;
import com.lanrelor.telva.modelo.Publication;
import com.lanrelor.telva.modelo.home.BlogHome;
import com.lanrelor.telva.modelo.home.PublicationCarrusel;
import com.lanrelor.telva.modelo.multimedia.Canal;
import com.lanrelor.telva.modelo.multimedia.Foto;
import com.lanrelor.telva.modelo.multimedia.Galeria;
import com.lanrelor.telva.modelo.multimedia.GaleriaVideo;
import com.lanrelor.telva.services.InscripcionConcursoIntentService;
import com.lanrelor.telva.utils.ConnectivityUtils;
import com.lanrelor.telva.utils.FileUtils;
import com.lanrelor.utils.logmanager.LogManager;

import java.io.File;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.TimeUnit;

public class MainActivity extends SlidingFragmentActivity implements IOnClickMenuItem, IOnClickPublicationItem,
        IOnClickBlogItem, IOnClickBlogPostItem, IOnClickOptionPanel, IOnClickHomeItem, IOnClickFavItem,
        IOnClickMultimediaItem, IOnClickFotoItem, IOnClickFotoZoom, IOnClickVideoItem, IOnClickLinkItem,
        IOnClickConsultorioItem, IOnClickConcursoItem, IFragmentChangeable, IBackgroundable, IHomeOptions {
    /**
     * Bundle key under which only the simple class name of mContent is saved; onCreate uses it
     * just to decide whether to build a fresh home fragment.
     */
    private static final String CONTENT = "mContent";
    private static final String LISTA_CANALES = "listaCanalesMultimedia";

    /**
     * Assigned in initViews, so every fragment transaction, including the one onCreate commits for
     * home, depends on initViews having run first.
     */
    private FragmentManager fManager;
    /**
     * Last fragment passed to makeFragmentTransaction or built as home in onCreate; it is not
     * updated by the logo click or by back-stack pops.
     */
    private Fragment mContent;
    private View menuButton;
    private View optionsPanel;
    private View detailOptionsButton;
    private View writeButton;
    private ImageView ivLogoTelva;
    private ImageView imagenPortada;
    /**
     * Cover image decoded for the splash screen; it is recycled once the splash is hidden, so it
     * must not be drawn after that.
     */
    private Bitmap bitmap;

    private View layoutSplash;
    private RelativeLayout topLayout;

    /**
     * Negative codes passed from the option panel cells to onClickOptionPanel; only that method's
     * switch reads them.
     */
    private static final int FRAGMENT_INDEX_NOTICIAS = -1;
    private static final int FRAGMENT_INDEX_BLOG = -2;
    private static final int FRAGMENT_INDEX_MULTIMEDIA = -3;
    private static final int FRAGMENT_INDEX_CONSULTORIO = -4;
    private static final int FRAGMENT_INDEX_CONCURSOS = -5;
    private static final int FRAGMENT_INDEX_NOTIFICATIONS = -6;
    private static final int FRAGMENT_INDEX_FAVORITOS = -7;

    private View optionButton;
    /**
     * Home data lists; each is saved in onSaveInstanceState only when non-empty, so an empty list
     * comes back as null after a restore.
     */
    private ArrayList<MenuObject> menu;
    private ArrayList<Publication> coverPubs;
    private ArrayList<BlogHome> coverBlogs;
    private ArrayList<PublicationCarrusel> coverPager;

    private List<Canal> listaCanalesMultimedia;
    private GaleriaVideo videoHome;
    /**
     * True means the back key finishes the activity; false means it pops the fragment back stack
     * through performBackClick.
     */
    private boolean preparedToLeave;
    /**
     * Set true on pause and on every fragment transaction, false on resume; fragments read and
     * write it through hasChanged and setChanged.
     */
    private boolean hasChanged = false;
    private final LogManager logManager = new LogManager(MainActivity.class.getName());
    private final LoginReceiver loginReceiver = new LoginReceiver();
    private final EnviarPreguntaReceiver enviarPreguntaReceiver = new EnviarPreguntaReceiver();
    private final VolverHomeReceiver volverHomeReceiver = new VolverHomeReceiver();
    private final ConnectionReceiver connectionReceiver = new ConnectionReceiver();
    private final InscripcionConcursoReceiver inscripcionReceiver = new InscripcionConcursoReceiver();
    /**
     * Connectivity seen at the last check; onResume and ConnectionReceiver restart the app through
     * SplashActivity when this is false and a connection is now found.
     */
    private boolean wasConnected = true;
    /**
     * Time of the last onPause in milliseconds; refreshHomeScreen compares it against one hour.
     */
    private long horaPausa = System.currentTimeMillis();
    /**
     * Set on pause and cleared by refreshHomeScreen, so the one-hour refresh check fires at most
     * once per return from the background.
     */
    private boolean fromBackground = false;
    private LinearLayout llUsuario;
    private TextView tvUsername;
    /**
     * Preferences file "usuario" holding the stored "user" and "pass"; the logout button removes
     * both keys.
     */
    private SharedPreferences prefs;
    /**
     * Progress dialog shown while a contest signup runs; replaced on each showProgressDialog call
     * and dismissed by the signup result broadcasts.
     */
    private LoadingDialog dialogConcurso;

    /**
     * Lets fragments force whether the next back press finishes the activity or pops the back
     * stack.
     */
    public void setPreparedToLeave(boolean b) {
        preparedToLeave = b;
    }

    /**
     * Saves each home list only when it is non-null and non-empty, copying it into a fresh
     * ArrayList because the Bundle API takes ArrayList. A list that is not saved is null after
     * restore, which makes onCreate rebuild all home data from the launching intent.
     */
    @Override
    protected void onSaveInstanceState(Bundle outState) {
        // Lista menu
        if (menu != null && menu.size() > 0) {
            outState.putParcelableArrayList("menu", menu);
        }
        // Lista portadas
        if (coverPubs != null && coverPubs.size() > 0) {
            ArrayList<Publication> publications = new ArrayList<Publication>(coverPubs);
            outState.putParcelableArrayList("coverPubs", publications);

        }

        // Lista blogs
        if (coverBlogs != null && coverBlogs.size() > 0) {
            ArrayList<BlogHome> blogs = new ArrayList<BlogHome>(coverBlogs);
            outState.putParcelableArrayList("coverBlogs", blogs);
        }
        // Lista pager
        if (coverPager != null && coverPager.size() > 0) {
            // The carousel items are stored in a list typed as Publication, which compiles only
            // because PublicationCarrusel is assignable to Publication; onCreate reads them back
            // under the same key.
            ArrayList<Publication> pager = new ArrayList<Publication>(coverPager);
            outState.putParcelableArrayList("coverPager", pager);
        }
        if (listaCanalesMultimedia != null && listaCanalesMultimedia.size() > 0) {
            ArrayList<Canal> canales = new ArrayList<Canal>(listaCanalesMultimedia);
            outState.putParcelableArrayList(LISTA_CANALES, canales);
        }
        if (videoHome != null) {
            outState.putParcelable("videoHome", videoHome);
        }
        // Fragment
        if (mContent != null) {
            // Only the class name is stored; the fragment itself is restored by the fragment
            // manager, and onCreate uses this value just to skip adding a second home fragment.
            outState.putString(CONTENT, mContent.getClass().getSimpleName());
        }

        super.onSaveInstanceState(outState);
    }

    /**
     * Called when the activity is first created.
     */
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        logManager.onCreate();

        // Receivers are registered right after the layout is set, so broadcasts sent while the
        // first fragments start are already heard.
        setContentView(R.layout.main_activity);
        //  Registramos todos los receivers necesarios para la aplicación
        registerReceivers();

        setTitle(R.string.title);
        // The splash view covers the content until hideSplashScreen runs, which happens
        // immediately when offline or when restoring state.
        layoutSplash = this.findViewById(R.id.splash_home);

        // Evitamos que lo que hay por debajo se reciba el evento 
        layoutSplash.setOnTouchListener(new OnTouchListener() {

            // Consuming every touch keeps taps from reaching the content laid out beneath the
            // splash.
            @Override
            public boolean onTouch(View view, MotionEvent event) {
                // Si devolvemos true, los eventos de touch no se pasan a lo que hay por debajo
                return true;
            }
        });

        imagenPortada = (ImageView) layoutSplash.findViewById(R.id.imageView1);
        // The cover file is only read when the launching intent says it was downloaded; otherwise
        // the image view keeps its layout default.
        boolean portadaDescargada = getIntent().getBooleanExtra("imagen_portada", false);

        if (portadaDescargada) {
            File portada = new File(FileUtils.getMyDirectory(this), "portada.jpg");
            bitmap = BitmapFactory.decodeFile(portada.getAbsolutePath());
            imagenPortada.setImageBitmap(bitmap);
        }

        // Same preferences file the write button and receivers read the stored user and password
        // from.
        prefs = getSharedPreferences("usuario", MODE_PRIVATE);

        // Must run before the connectivity branch and the fragment transactions below, since it
        // assigns fManager and the top bar views they use.
        initViews();
        if (ConnectivityUtils.isConnected(this)) {
            wasConnected = true;
        } else {
            wasConnected = false;
            // Without a connection the splash is hidden straight away; onResume later restarts
            // through SplashActivity when the connection comes back.
            hideSplashScreen();
        }

        View menuFrame = findViewById(R.id.menu_frame);
        // When the layout has no menu frame, the menu layout is placed behind the content as a
        // sliding menu; when the layout already contains it, an empty view goes behind and sliding
        // is turned off.
        if (menuFrame == null) {
            setBehindContentView(R.layout.menu_fragment);
            getSlidingMenu().setSlidingEnabled(true);
            getSlidingMenu().setTouchModeAbove(SlidingMenu.TOUCHMODE_MARGIN);
        } else {
            View v = new View(this);
            setBehindContentView(v);
            getSlidingMenu().setSlidingEnabled(false);
            getSlidingMenu().setTouchModeAbove(SlidingMenu.TOUCHMODE_NONE);
        }

        // Stays at its initial value on a fresh start, so the home fragment is created below;
        // after a restore it holds the saved class name, or null when no name was saved, and in
        // both cases no home fragment is added.
        String fragmentSavedInstance = "";
        // Recuperamos la información desde instanceState
        if (savedInstanceState != null) {
            // Restored lists may be null for any list that was empty when saved, which sends
            // control into addHomeObjects on the next check.
            menu = savedInstanceState.getParcelableArrayList("menu");
            coverPubs = savedInstanceState.getParcelableArrayList("coverPubs");
            coverBlogs = savedInstanceState.getParcelableArrayList("coverBlogs");
            coverPager = savedInstanceState.getParcelableArrayList("coverPager");
            listaCanalesMultimedia = savedInstanceState.getParcelableArrayList(LISTA_CANALES);
            videoHome = savedInstanceState.getParcelable("videoHome");
            fragmentSavedInstance = savedInstanceState.getString(CONTENT);
            hideSplashScreen();
        }

        // If any single piece of home data is missing, all of it is reloaded from the intent
        // extras, overwriting whatever was restored.
        if (menu == null || coverPubs == null || coverBlogs == null || coverPager == null
                || listaCanalesMultimedia == null || videoHome == null) {
            addHomeObjects();
        }

        // On a fresh start the home fragment is committed without a back-stack entry, so
        // preparedToLeave stays true and back finishes the activity.
        if (fragmentSavedInstance != null && fragmentSavedInstance.equals("") && mContent == null) {
            mContent = createHomeFragment();
            fManager.beginTransaction().replace(R.id.content_frame, mContent, HomeFragment.class.getSimpleName())
                    .commit();
        }

        // The menu fragment is rebuilt on every creation, including after a restore, and receives
        // the menu list as its argument.
        Fragment menuFragment = new MenuFragment();
        Bundle b = new Bundle();
        b.putParcelableArrayList("menu", menu);
        menuFragment.setArguments(b);
        fManager.beginTransaction().replace(R.id.menu_frame, menuFragment).commit();

        SlidingMenu sm = getSlidingMenu();
        sm.setBehindOffsetRes(R.dimen.slidingmenu_offset);
        sm.setShadowWidthRes(R.dimen.shadow_width);
        sm.setShadowDrawable(R.drawable.shadow);
        sm.setBehindScrollScale(0.25f);
        sm.setFadeDegree(0.25f);
        // Starts in the leave state: the first back press finishes unless a later transaction adds
        // a back-stack entry.
        preparedToLeave = true;
        fromBackground = false;
        topLayout = (RelativeLayout) findViewById(R.id.top_layout);
    }

    /**
     * Builds a HomeFragment whose arguments carry the current cover publications, carousel, blogs
     * and home video; used at startup, by the logo, by the menu home entry and by the back-to-home
     * broadcast.
     */
    private Fragment createHomeFragment() {
        Fragment homeFragment = new HomeFragment();
        Bundle b = new Bundle();
        b.putParcelableArrayList("coverPubs", coverPubs);
        b.putParcelableArrayList("coverPager", coverPager);
        b.putParcelableArrayList("coverBlogs", coverBlogs);
        b.putParcelable("videoHome", videoHome);
        homeFragment.setArguments(b);
        return homeFragment;
    }

    /**
     * Every receiver but connectionReceiver, which hears the system's connectivity broadcast, is
     * local to the app's LocalBroadcastManager. inscripcionReceiver is
     * registered three times, once per action, and the single unregister in onDestroy removes all
     * three filters.
     */
    private void registerReceivers() {
        IntentFilter iFilter = new IntentFilter("com.lanrelor.telva.LOGIN_CONSULTORIO");
        iFilter.addAction("com.lanrelor.telva.LOGIN_CONCURSOS");
        LocalBroadcastManager.getInstance(this).registerReceiver(loginReceiver, iFilter);

        IntentFilter filter = new IntentFilter("com.lanrelor.telva.PREGUNTA_ENVIADA");
        LocalBroadcastManager.getInstance(this).registerReceiver(enviarPreguntaReceiver, filter);

        IntentFilter filter1 = new IntentFilter("com.lanrelor.telva.VOLVER_HOME");
        LocalBroadcastManager.getInstance(this).registerReceiver(volverHomeReceiver, filter1);

        // The only receiver registered on the activity itself, so it hears the system connectivity
        // broadcast; onDestroy removes it with the matching unregisterReceiver call.
        IntentFilter filter2 = new IntentFilter(ConnectivityManager.CONNECTIVITY_ACTION);
        registerReceiver(connectionReceiver, filter2);

        IntentFilter filter3 = new IntentFilter("com.lanrelor.telva.PARTICIPAR_CONCURSO");
        LocalBroadcastManager.getInstance(this).registerReceiver(inscripcionReceiver, filter3);

        IntentFilter filter4 = new IntentFilter("com.lanrelor.telva.INSCRIPCION_OK");
        LocalBroadcastManager.getInstance(this).registerReceiver(inscripcionReceiver, filter4);

        IntentFilter filter5 = new IntentFilter("com.lanrelor.telva.INSCRIPCION_ERROR");
        LocalBroadcastManager.getInstance(this).registerReceiver(inscripcionReceiver, filter5);
    }

    /**
     * Clears hasChanged and restarts the app through SplashActivity when the previous check saw no
     * connection and one is now present.
     */
    @Override
    public void onResume() {
        super.onResume();
        hasChanged = false;

        // Example: paused while offline (wasConnected false), resumed with wifi on, so the whole
        // activity is replaced by SplashActivity to reload home data.
        if (!wasConnected && ConnectivityUtils.isConnected(this)) {
            // Se acaba de recuperar la conexión. Habrá que recargar todo
            logManager.info("Conexión recuperada. Recargamos todo");
            Intent intent = new Intent(this, SplashActivity.class);
            startActivity(intent);
            finish();
        }

        // Recorded after the restart check so the next resume or connectivity broadcast compares
        // against the current state.
        wasConnected = ConnectivityUtils.isConnected(this);
        comScore.onEnterForeground();
    }

    /**
     * Marks the content as changed, notes the pause time for refreshHomeScreen and records
     * connectivity for the reconnect check in onResume.
     */
    @Override
    protected void onPause() {
        // Si se pausa la activity, quiere decir que ha cambiado el contenido
        hasChanged = true;
        fromBackground = true;
        horaPausa = System.currentTimeMillis();
        wasConnected = ConnectivityUtils.isConnected(this);
        super.onPause();
        comScore.onExitForeground();
    }

    @Override
    protected void onDestroy() {
        // Every receiver registered in registerReceivers is removed here, the system one through
        // the activity and the rest through the local broadcast manager.
        super.onDestroy();
        LocalBroadcastManager.getInstance(this).unregisterReceiver(loginReceiver);
        LocalBroadcastManager.getInstance(this).unregisterReceiver(enviarPreguntaReceiver);
        LocalBroadcastManager.getInstance(this).unregisterReceiver(volverHomeReceiver);
        unregisterReceiver(connectionReceiver);
        LocalBroadcastManager.getInstance(this).unregisterReceiver(inscripcionReceiver);
    }

    /**
     * Back either pops the fragment stack with the top bar reset in performBackClick or, when
     * preparedToLeave is set, closes the activity.
     */
    @Override
    public void onBackPressed() {
        if (!preparedToLeave) {
            performBackClick();
        } else {
            finish();
        }
    }

    /**
     * The hardware menu key runs the same logic as tapping the options button, including
     * forwarding to the detail options button when the options button is hidden.
     */
    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event) {
        switch (keyCode) {
            case KeyEvent.KEYCODE_MENU:
                optionButton.performClick();
                return true;
            // With no break, back first closes an open options panel and then falls through to the
            // default branch, so the superclass still handles the key and may call onBackPressed.
            case KeyEvent.KEYCODE_BACK:
                if (optionsPanel.getVisibility() == View.VISIBLE) {
                    optionsPanel.setVisibility(View.GONE);
                    menuButton.setVisibility(View.VISIBLE);
                }
            default:
                return super.onKeyDown(keyCode, event);
        }
    }

    /**
     * Returns 0 until the top bar has been laid out.
     */
    public int getTopBarHeight() {
        return topLayout.getHeight();
    }

    /**
     * Rebuilds all home data from the launching intent's extras, starting every list empty. A
     * missing extra adds a null entry, and an exception stops the filling part way and is only
     * logged, leaving the lists partially filled.
     */
    private void addHomeObjects() {
        coverPubs = new ArrayList<Publication>();
        coverBlogs = new ArrayList<BlogHome>();
        coverPager = new ArrayList<PublicationCarrusel>();
        listaCanalesMultimedia = new ArrayList<Canal>();

        if (getIntent() != null) {
            try {
                // The menu list is replaced outright, so it may be null if the intent carries no
                // menu extra.
                menu = getIntent().getParcelableArrayListExtra("menu");
                coverPubs.add((Publication) getIntent().getParcelableExtra("belleza"));
                coverPubs.add((Publication) getIntent().getParcelableExtra("moda"));
                coverPubs.add((Publication) getIntent().getParcelableExtra("celebrities"));
                coverPubs.add((Publication) getIntent().getParcelableExtra("novias"));
                coverPubs.add((Publication) getIntent().getParcelableExtra("estilo"));
                coverPubs.add((Publication) getIntent().getParcelableExtra("cocina"));
                coverBlogs.add((BlogHome) getIntent().getParcelableExtra("blog1"));
                coverBlogs.add((BlogHome) getIntent().getParcelableExtra("blog2"));
                coverBlogs.add((BlogHome) getIntent().getParcelableExtra("blog3"));

                // Counts drive the keyed reads: itemsPager of 3 reads "portada0" to "portada2",
                // and a missing count of 0 leaves the carousel empty; channels follow the same
                // pattern with "canal" keys.
                int itemsPager = getIntent().getIntExtra("itemsPager", 0);
                for (int i = 0; i < itemsPager; i++) {
                    coverPager.add((PublicationCarrusel) getIntent().getParcelableExtra("portada" + i));
                }
                int totalCanales = getIntent().getIntExtra("total_canales", 0);
                for (int i = 0; i < totalCanales; i++) {
                    listaCanalesMultimedia.add((Canal) getIntent().getParcelableExtra("canal" + i));
                }

                // Read last, so any exception in the reads above leaves videoHome null.
                videoHome = getIntent().getParcelableExtra("video");
            } catch (Exception e) {
                // Only the message is logged; the activity continues with whatever data was read
                // before the failure.
                logManager.error("Exception recuperando objetos de la home: " + e.getMessage());
            }
        }
    }

    /**
     * Finds the top bar views, wires the option panel, obtains the fragment manager and then
     * attaches the button listeners that use it.
     */
    private void initViews() {
        menuButton = findViewById(R.id.action_menu);
        optionButton = findViewById(R.id.action_options);
        optionsPanel = findViewById(R.id.options_panel);
        detailOptionsButton = findViewById(R.id.action_adjust);
        writeButton = findViewById(R.id.action_consultorio);
        ivLogoTelva = (ImageView) findViewById(R.id.logo_telva);

        setupOptionPanel();

        fManager = getSupportFragmentManager();

        setListeners();
    }

    /**
     * Wires the menu, options, detail options, write and logo buttons; several of them call
     * makeFragmentTransaction and so rely on fManager already being set.
     */
    private void setListeners() {
        menuButton.setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View view) {
                // Opens or closes the sliding menu and also closes the options panel so both are
                // never open at once.
                toggle();
                // Si el panel de opciones está abierto, lo cerramos
                if (optionsPanel.getVisibility() == View.VISIBLE) {
                    optionsPanel.setVisibility(View.GONE);
                }
            }
        });

        // The options button toggles the overlay panel while it is visible; when it is hidden (a
        // detail screen shows the detail button instead), a click, including one from the menu
        // key, is forwarded to the detail options button.
        optionButton.setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View v) {
                if (optionButton.getVisibility() == View.VISIBLE) {
                    if (optionsPanel.getVisibility() == View.VISIBLE) {
                        optionsPanel.setVisibility(View.GONE);
                        menuButton.setVisibility(View.VISIBLE);
                    } else {
                        optionsPanel.setVisibility(View.VISIBLE);

                        // The dummy view behind the panel gets alpha 170 of 255, about two thirds
                        // opaque, and any touch on it closes the panel.
                        View dummy = optionsPanel.findViewById(R.id.dummy);
                        dummy.getBackground().setAlpha(170);
                        dummy.setOnTouchListener(new OnTouchListener() {

                            @Override
                            public boolean onTouch(View view, MotionEvent event) {
                                optionsPanel.setVisibility(View.GONE);
                                return true;
                            }
                        });
                    }
                } else {
                    detailOptionsButton.performClick();
                }
            }
        });

        // The detail options button only broadcasts a request to show the detail menu; the
        // fragment currently shown is left to react to it.
        detailOptionsButton.setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View v) {

                Intent optionsAdjust = new Intent("com.lanrelor.telva.MOSTRAR_MENU");
                LocalBroadcastManager.getInstance(MainActivity.this).sendBroadcast(optionsAdjust);

            }
        });

        // Offline, only a toast is shown. Online, a stored user opens the question editor with the
        // stored credentials; without one ("no_user" default) the login screen opens in
        // consultorio mode with code 0.
        writeButton.setOnClickListener(new OnClickListener() {

            @Override
            public void onClick(View v) {
                // Solo con conexión: si hay usuario se abre la ventana para escribir,
                // si no, se muestra el login
                if (ConnectivityUtils.isConnected(getApplicationContext())) {
                    SharedPreferences prefs = getSharedPreferences("usuario",
                            Context.MODE_PRIVATE);
                    // The sentinel defaults mark a missing stored user; only the user key decides
                    // which screen opens.
                    String user = prefs.getString("user", "no_user");
                    String pass = prefs.getString("pass", "no_pass");

                    Fragment newContent;
                    String fragmentTag;
                    if (!user.equals("no_user")) {
                        newContent = new EscribirConsultaFragment();
                        ((EscribirConsultaFragment) newContent).setArguments(user, pass);
                        fragmentTag = EscribirConsultaFragment.class.getSimpleName();
                    } else {
                        newContent = new LoginFragment();
                        ((LoginFragment) newContent).setArguments(LoginFragment.CONSULTORIO, 0);
                        fragmentTag = LoginFragment.class.getSimpleName();
                    }

                    // Skips the transaction when the same screen is already showing, so repeated
                    // taps do not stack copies on the back stack.
                    Fragment editor = fManager.findFragmentByTag(fragmentTag);
                    if (editor == null || !editor.isVisible()) {
                        makeFragmentTransaction(newContent, fragmentTag, true);
                    }
                } else {
                    Toast.makeText(getApplicationContext(), getString(R.string.conectate_para_escribir),
                            Toast.LENGTH_LONG).show();
                }
            }
        });

        // Replaces the content with a new home fragment when home is not showing; unlike
        // makeFragmentTransaction this adds no back-stack entry and changes neither
        // preparedToLeave nor mContent.
        ivLogoTelva.setOnClickListener(new OnClickListener() {

            @Override
            public void onClick(View v) {
                Fragment newContent = null;
                String fragmentTag = HomeFragment.class.getSimpleName();
                Fragment homeFragment = fManager.findFragmentByTag(fragmentTag);
                if (homeFragment == null || !homeFragment.isVisible()) {
                    newContent = createHomeFragment();
                    FragmentTransaction trans = fManager.beginTransaction();
                    trans.setCustomAnimations(R.anim.content_in, R.anim.content_out, R.anim.pop_in, R.anim.pop_out);
                    trans.replace(R.id.content_frame, newContent, fragmentTag);
                    trans.commit();
                }
            }
        });

    }

    /**
     * Resets the top bar to the options button, closes the panel, hides the write button and pops
     * one back-stack entry.
     */
    private void performBackClick() {
        if (detailOptionsButton.getVisibility() == View.VISIBLE) {
            optionButton.setVisibility(View.VISIBLE);
            detailOptionsButton.setVisibility(View.GONE);
        }
        if (optionsPanel.getVisibility() == View.VISIBLE) {
            optionsPanel.setVisibility(View.GONE);
        }
        if (writeButton.getVisibility() == View.VISIBLE) {
            showWriteConsultButton(false);
        }
        // popBackStack only enqueues the pop, so the count read next still includes the entry
        // being removed.
        fManager.popBackStack();

        // A count of 1 therefore means the stack is about to be empty, and the next back press
        // finishes the activity.
        if (fManager.getBackStackEntryCount() == 1) {
            preparedToLeave = true;
        }
    }

    /**
     * Swaps the detail options button against the options button; the write button is hidden in
     * both cases.
     */
    @Override
    public void hideDetailOptionsButton(final boolean hide) {
        // The change runs 100 ms later on the calling thread's looper, so it lands after any
        // visibility changes made directly in the same call, such as those at the end of
        // onClickMenuItem.
        Handler handler = new Handler();
        handler.postDelayed(new Runnable() {

            @Override
            public void run() {
                if (hide) {
                    detailOptionsButton.setVisibility(View.GONE);
                    optionButton.setVisibility(View.VISIBLE);
                    writeButton.setVisibility(View.GONE);
                } else {
                    detailOptionsButton.setVisibility(View.VISIBLE);
                    optionButton.setVisibility(View.GONE);
                    writeButton.setVisibility(View.GONE);
                }
            }
        }, 100);
    }

    /**
     * Showing the write button hides both the options and detail buttons; hiding it brings back
     * the options button. Applied after the same 100 ms delay.
     */
    public void showWriteConsultButton(final boolean show) {
        Handler handler = new Handler();
        handler.postDelayed(new Runnable() {

            @Override
            public void run() {
                if (show) {
                    writeButton.setVisibility(View.VISIBLE);
                    optionButton.setVisibility(View.GONE);
                    detailOptionsButton.setVisibility(View.GONE);
                } else {
                    writeButton.setVisibility(View.GONE);
                    optionButton.setVisibility(View.VISIBLE);
                }
            }
        }, 100);
    }

    /**
     * Does nothing when the splash is already gone, so it can be called from many places.
     */
    @Override
    public void hideSplashScreen() {
        if (layoutSplash.getVisibility() == View.VISIBLE) {
            layoutSplash.setVisibility(View.GONE);
            // The image view lets go of the bitmap before it is recycled, so the view never draws
            // a recycled bitmap.
            imagenPortada.setImageBitmap(null);
            if (bitmap != null) {
                bitmap.recycle();
            }
        }
    }

    /**
     * Shows the logged-in user's name with the logout row, or hides the row; the name comes from
     * the stored "user" preference.
     */
    public void showLogoutButton(boolean show) {
        if (show) {
            String user = prefs.getString("user", "");
            tvUsername.setText(getString(R.string.identificado_como) + " " + user);
        }
        llUsuario.setVisibility(show ? View.VISIBLE : View.GONE);
    }

    /**
     * Called by fragments; restarts through SplashActivity only when returning from the background
     * more than one hour after the pause and with a connection. Example: paused at 10:00, resumed
     * at 11:05, online, so the app reloads; resumed at 10:50, nothing happens.
     */
    @Override
    public void refreshHomeScreen() {
        if (fromBackground && (System.currentTimeMillis() - horaPausa) > TimeUnit.HOURS.toMillis(1)
                && ConnectivityUtils.isConnected(this)) {
            // Si ha pasado más de una hora desde que se pausó la app,
            // refrescamos
            refreshApplication();
        }
        // Cleared in every case, so a second call without a new pause never refreshes.
        fromBackground = false;
    }

    /**
     * Finishes this activity and starts SplashActivity, which reloads home data and launches a new
     * main screen.
     */
    private void refreshApplication() {
        this.finish();
        startActivity(new Intent(this, SplashActivity.class));
    }

    /**
     * Maps the six panel cells to the negative section codes, wires logout and shows or hides the
     * user row from the stored user.
     */
    private void setupOptionPanel() {
        OnClickListener listener = new OnClickListener() {

            @Override
            public void onClick(View v) {

                // Each cell id maps to one section code; any other id only falls through to
                // closing the panel.
                switch (v.getId()) {
                    case R.id.cell_image_1:
                        onClickOptionPanel(FRAGMENT_INDEX_NOTICIAS);
                        break;
                    case R.id.cell_image_2:
                        onClickOptionPanel(FRAGMENT_INDEX_BLOG);
                        break;
                    case R.id.cell_image_3:
                        onClickOptionPanel(FRAGMENT_INDEX_MULTIMEDIA);
                        break;
                    case R.id.cell_image_4:
                        onClickOptionPanel(FRAGMENT_INDEX_CONSULTORIO);
                        break;
                    case R.id.cell_image_5:
                        onClickOptionPanel(FRAGMENT_INDEX_CONCURSOS);
                        break;
                    case R.id.cell_image_6:
                        onClickOptionPanel(FRAGMENT_INDEX_FAVORITOS);
                        break;

                    default:
                        break;
                }
                // Ocultamos el panel
                Handler h = new Handler();
                // The panel closes 100 ms after the tap whatever cell was pressed.
                h.postDelayed(new Runnable() {

                    @Override
                    public void run() {
                        optionsPanel.setVisibility(View.GONE);
                    }

                }, 100);
            }
        };

        optionsPanel.findViewById(R.id.cell_image_1).setOnClickListener(listener);
        optionsPanel.findViewById(R.id.cell_image_2).setOnClickListener(listener);
        optionsPanel.findViewById(R.id.cell_image_3).setOnClickListener(listener);
        optionsPanel.findViewById(R.id.cell_image_4).setOnClickListener(listener);
        optionsPanel.findViewById(R.id.cell_image_5).setOnClickListener(listener);
        optionsPanel.findViewById(R.id.cell_image_6).setOnClickListener(listener);
        // These views are used by showLogoutButton, which is called right below, so they must be
        // found first.
        llUsuario = (LinearLayout) optionsPanel.findViewById(R.id.ll_usuario);
        tvUsername = (TextView) optionsPanel.findViewById(R.id.tv_username);
        TextView logoutButton = (TextView) optionsPanel.findViewById(R.id.logoutButton);
        logoutButton.setOnClickListener(new OnClickListener() {

            @Override
            public void onClick(View v) {
                SharedPreferences.Editor editor = prefs.edit();
                editor.remove("user");
                editor.remove("pass");
                // apply writes the removal in the background; the in-memory preferences already
                // return no user for later reads.
                editor.apply();
                showLogoutButton(false);
            }
        });

        // The row is shown only when a non-empty stored user name exists.
        if (!prefs.getString("user", "").equals("")) {
            showLogoutButton(true);
        } else {
            showLogoutButton(false);
        }
    }

    /**
     * Handles a side menu entry by section type: 1 home, 2 section list, 3 favorites, 4
     * multimedia, 5 blog, 6 web link, 7 featured apps. Each case builds a fragment only when one
     * with its tag is not already visible, then resets the top bar and closes the sliding menu.
     */
    @Override
    public void onClickMenuItem(MenuObject menuItem) {
        // A menu tap always removes the splash, even when the chosen screen is already showing.
        hideSplashScreen();

        switch (menuItem.getTipoSeccion()) {
            // HOME
            case 1:
                // Home goes in without a back-stack entry, which sets preparedToLeave so the next
                // back press finishes.
                String fragmentTag = HomeFragment.class.getSimpleName();
                Fragment homeFragment = fManager.findFragmentByTag(fragmentTag);
                if (homeFragment == null || !homeFragment.isVisible()) {
                    Fragment newContent = createHomeFragment();
                    makeFragmentTransaction(newContent, fragmentTag, false);
                }
                break;
            // SECCION
            case 2:
                // The tag joins category and title, so two menu entries of the same category with
                // different titles get separate fragments.
                fragmentTag = menuItem.getCategoria() + menuItem.getTitulo();
                Fragment fragment = fManager.findFragmentByTag(fragmentTag);
                if (fragment == null || !fragment.isVisible()) {
                    Fragment newContent = new ContentFragment();
                    // The section title is looked up in the local database by category and
                    // subcategory before the fragment is built.
                    String tituloSeccion = GestorDB.getInstance(this).getTitleByCategory(
                            menuItem.getCategoria(), menuItem.getSubcategoria());
                    ((ContentFragment) newContent).setArguments(menuItem.getCategoria(), menuItem.getSubcategoria(),
                            menuItem.getUrlXml(), tituloSeccion);
                    makeFragmentTransaction(newContent, fragmentTag, true);
                }
                break;
            // FAVORITOS
            case 3:
                fragmentTag = menuItem.getCategoria() + menuItem.getTitulo();
                fragment = fManager.findFragmentByTag(fragmentTag);
                if (fragment == null || !fragment.isVisible()) {
                    Fragment newContent = new FavFragment();
                    makeFragmentTransaction(newContent, fragmentTag, true);
                }
                break;
            // MULTIMEDIA
            case 4:
                // The multimedia fragment receives the channel list loaded at startup rather than
                // fetching it itself.
                fragmentTag = MultimediaFragment.class.getSimpleName();
                Fragment multimediaFragment = fManager.findFragmentByTag(fragmentTag);
                if (multimediaFragment == null || !multimediaFragment.isVisible()) {
                    Fragment newContent = new MultimediaFragment();
                    ((MultimediaFragment) newContent).setArguments(listaCanalesMultimedia);
                    makeFragmentTransaction(newContent, fragmentTag, true);
                }
                break;
            // BLOG
            case 5:
                fragmentTag = BlogFragment.class.getSimpleName();
                Fragment blogFragment = fManager.findFragmentByTag(fragmentTag);
                if (blogFragment == null || !blogFragment.isVisible()) {
                    Fragment newContent = new BlogFragment();
                    makeFragmentTransaction(newContent, fragmentTag, true);
                }
                break;
            // WEB VIEW
            case 6:
                // Links containing "play.google" leave the app through an ACTION_VIEW intent;
                // every other link opens inside the app.
                if (menuItem.getUrlLink().contains("play.google")) {
                    Intent i = new Intent(Intent.ACTION_VIEW);
                    i.setData(Uri.parse(menuItem.getUrlLink()));
                    startActivity(i);
                } else {
                    fragmentTag = WebViewFragment.class.getSimpleName();
                    Fragment webviewFragment = fManager.findFragmentByTag(fragmentTag);
                    // A visible web view is reused by changing its URL, with no new transaction;
                    // the URL falls back to the XML URL when the link is empty.
                    if (webviewFragment != null && webviewFragment.isVisible()) {
                        ((WebViewFragment) webviewFragment)
                                .setUrl(menuItem.getUrlLink().length() > 0 ? menuItem.getUrlLink() : menuItem
                                        .getUrlXml());
                    } else {
                        // Unlike the other cases, this branch builds a new web view whenever none
                        // is visible, with no tag check before the transaction.
                        Fragment newContent = new WebViewFragment();
                        Bundle b = new Bundle();
                        b.putString("url", menuItem.getUrlLink().length() > 0 ? menuItem.getUrlLink() : menuItem
                                .getUrlXml());
                        newContent.setArguments(b);
                        hideDetailOptionsButton(true);
                        makeFragmentTransaction(newContent, fragmentTag, true);
                    }
                }
                break;
            // APLICACIONES DESTACADAS
            case 7:
                // This tag uses the full class name, unlike the other tags, so any lookup of this
                // fragment must use getName as well.
                fragmentTag = AppsDestacadasFragment.class.getName();
                Fragment appsFragmentDestacadas = fManager.findFragmentByTag(fragmentTag);
                if (appsFragmentDestacadas == null || !appsFragmentDestacadas.isVisible()) {
                    Fragment newContent = new AppsDestacadasFragment();
                    Bundle b = new Bundle();
                    b.putString("url", menuItem.getUrlLink());
                    newContent.setArguments(b);
                    hideDetailOptionsButton(true);
                    makeFragmentTransaction(newContent, fragmentTag, true);
                }
                break;

        }
        // Any detail screen state on the top bar is reset to the options button after the switch.
        if (detailOptionsButton.getVisibility() == View.VISIBLE) {
            optionButton.setVisibility(View.VISIBLE);
            detailOptionsButton.setVisibility(View.GONE);
        }

        // Cerramos el menú lateral y mostramos el contenido
        Handler h = new Handler();
        // The sliding menu closes 50 ms later, after the fragment transaction has been queued.
        h.postDelayed(new Runnable() {

            @Override
            public void run() {
                getSlidingMenu().showContent();
            }

        }, 50);

    }

    /**
     * Opens the detail pager for a publication list at the tapped index and switches the top bar
     * to the detail options button.
     */
    @Override
    public void onClickPublicationItem(List<Publication> listaPublicaciones, int index, String title) {
        Fragment newContent = new ContentDetailFragment();
        ((ContentDetailFragment) newContent).setArguments(listaPublicaciones, index, title);
        optionButton.setVisibility(View.GONE);
        detailOptionsButton.setVisibility(View.VISIBLE);
        String fragmentTag = ContentDetailFragment.class.getSimpleName();
        makeFragmentTransaction(newContent, fragmentTag, true);
    }

    /**
     * Converts each carousel entry into a plain Publication, keeping order, so the tapped index
     * still points to the same item in the detail pager.
     */
    @Override
    public void onClickCarruselItem(List<PublicationCarrusel> listaPublicaciones, int index, String title) {
        List<Publication> publications = new ArrayList<Publication>();
        for (PublicationCarrusel publi : listaPublicaciones) {
            // Añadimos la publicación a la nueva lista
            Publication p = new Publication(publi.getTitle(), publi.getLink(), publi.getAuthor(),
                    publi.getFechaPublicacion(), publi.getDescripcion(), publi.getMediaDescription(),
                    publi.getMediaTitle(), publi.getMediaUrlImagen(), publi.getMediaUrlVideo(), publi.getMediaWidth(),
                    publi.getMediaHeight(), publi.getMediaType(), publi.getMediaThumbnail());
            publications.add(p);
        }
        onClickPublicationItem(publications, index, title);
    }

    /**
     * Opens the detail view for the tapped blog post within its list and shows the detail options
     * button.
     */
    @Override
    public void onClickBlogPostItem(List<BlogPost> listaBlogPosts, int index, String title) {
        Fragment newContent = new BlogDetailFragment();
        ((BlogDetailFragment) newContent).setArguments(listaBlogPosts, title, index);
        optionButton.setVisibility(View.GONE);
        detailOptionsButton.setVisibility(View.VISIBLE);
        String fragmentTag = BlogDetailFragment.class.getSimpleName();
        makeFragmentTransaction(newContent, fragmentTag, true);
    }

    /**
     * Opens the post list of a single blog given its title and link.
     */
    @Override
    public void onClickBlogItem(String title, String link) {
        Fragment newContent = new SubBlogFragment();
        ((SubBlogFragment) newContent).setArguments(title, link);
        String fragmentTag = SubBlogFragment.class.getSimpleName();
        makeFragmentTransaction(newContent, fragmentTag, true);
    }

    /**
     * Opens the section chosen in the option panel unless a fragment with its tag is already
     * visible; isChanging stays false in that case and no transaction is made.
     */
    @Override
    public void onClickOptionPanel(int index) {
        Fragment newContent = null;
        String fragmentTag = "";
        boolean isChanging = false;
        switch (index) {
            // NOTICIAS
            case FRAGMENT_INDEX_NOTICIAS:
                // Literal tags of the same shape as the category-plus-title tags built in
                // onClickMenuItem.
                fragmentTag = "1Noticias";
                Fragment noticiasFragment = fManager.findFragmentByTag(fragmentTag);
                if (noticiasFragment == null || !noticiasFragment.isVisible()) {
                    isChanging = true;
                    newContent = new ContentFragment();
                    ((ContentFragment) newContent).setPos(1, 0);
                }
                break;
            // BLOGS
            case FRAGMENT_INDEX_BLOG:
                fragmentTag = BlogFragment.class.getSimpleName();
                Fragment blogFragment = fManager.findFragmentByTag(fragmentTag);
                if (blogFragment == null || !blogFragment.isVisible()) {
                    isChanging = true;
                    newContent = new BlogFragment();
                }
                break;
            // MULTIMEDIA
            case FRAGMENT_INDEX_MULTIMEDIA:
                fragmentTag = MultimediaFragment.class.getSimpleName();
                Fragment multimediaFragment = fManager.findFragmentByTag(fragmentTag);
                if (multimediaFragment == null || !multimediaFragment.isVisible()) {
                    isChanging = true;
                    newContent = new MultimediaFragment();
                    ((MultimediaFragment) newContent).setArguments(listaCanalesMultimedia);
                }
                break;
            // CONSULTORIO
            case FRAGMENT_INDEX_CONSULTORIO:
                // The write button is shown for consultorio even when its screen is already
                // visible and no transaction follows.
                showWriteConsultButton(true);
                fragmentTag = ConsultorioFragment.class.getSimpleName();
                Fragment consultorioFragment = fManager.findFragmentByTag(fragmentTag);
                if (consultorioFragment == null || !consultorioFragment.isVisible()) {
                    isChanging = true;
                    newContent = new ConsultorioFragment();
                }
                break;
            // CONCURSOS
            case FRAGMENT_INDEX_CONCURSOS:
                // Leaving for contests hides the write button and restores the options button.
                showWriteConsultButton(false);
                fragmentTag = ConcursosFragment.class.getSimpleName();
                Fragment concursosFragment = fManager.findFragmentByTag(fragmentTag);
                if (concursosFragment == null || !concursosFragment.isVisible()) {
                    isChanging = true;
                    newContent = new ConcursosFragment();
                }
                break;
            // FAVORITOS
            case FRAGMENT_INDEX_FAVORITOS:
                fragmentTag = "9Favoritos";
                Fragment favFragment = fManager.findFragmentByTag(fragmentTag);
                if (favFragment == null || !favFragment.isVisible()) {
                    isChanging = true;
                    newContent = new FavFragment();
                }
                break;
        }
        // Guards against committing a null fragment when the target screen is already showing.
        if (isChanging) {
            makeFragmentTransaction(newContent, fragmentTag, true);
        }

    }

    /**
     * Opens one publication directly from a home tile by category, rather than from a list and
     * index.
     */
    @Override
    public void onClickHomeItem(int category, Publication publication) {
        Fragment newContent = new ContentDetailFragment();
        ((ContentDetailFragment) newContent).setDirectLink(category, publication);
        String fragmentTag = ContentDetailFragment.class.getSimpleName();
        optionButton.setVisibility(View.GONE);
        detailOptionsButton.setVisibility(View.VISIBLE);
        makeFragmentTransaction(newContent, fragmentTag, true);
    }

    /**
     * Opens the favorites detail pager at the tapped index and shows the detail options button.
     */
    @Override
    public void onClickFavItem(List<Favorito> listaFavoritos, int index) {
        Fragment newContent = new FavDetailFragment();
        ((FavDetailFragment) newContent).setArguments(listaFavoritos, index);
        optionButton.setVisibility(View.GONE);
        detailOptionsButton.setVisibility(View.VISIBLE);
        String fragmentTag = FavDetailFragment.class.getSimpleName();
        makeFragmentTransaction(newContent, fragmentTag, true);
    }

    /**
     * Opens a gallery's detail screen and restores the plain options button.
     */
    @Override
    public void onClickMultimediaItem(Galeria g) {
        Fragment newContent = new GalleryDetailFragment();
        ((GalleryDetailFragment) newContent).setArguments(g);
        hideDetailOptionsButton(true);
        String fragmentTag = GalleryDetailFragment.class.getSimpleName();
        makeFragmentTransaction(newContent, fragmentTag, true);
    }

    /**
     * Photos open in a separate activity rather than a fragment, with the index and channel name
     * as extras.
     */
    @Override
    public void onClickFotoItem(List<Foto> listaFotos, int index, String nombreCanal) {
        Intent i = new Intent(this, FotoDetailActivity.class);
        i.putExtra("index", index);
        i.putExtra("canal", nombreCanal);
        // The list is copied because the intent only accepts an ArrayList of parcelables.
        ArrayList<Foto> fotos = new ArrayList<Foto>(listaFotos);
        i.putParcelableArrayListExtra("listaFotos", fotos);
        startActivity(i);
    }

    /**
     * Opens a zoomed image screen; the detail button is swapped back only if it is currently
     * showing.
     */
    @Override
    public void onClickFotoZoom(String urlImagen) {
        Fragment newContent = new ImageZoomFragment();
        Bundle b = new Bundle();
        b.putString("imagen", urlImagen);
        newContent.setArguments(b);
        if (detailOptionsButton.getVisibility() == View.VISIBLE) {
            hideDetailOptionsButton(true);
        }
        String fragmentTag = ImageZoomFragment.class.getSimpleName();
        makeFragmentTransaction(newContent, fragmentTag, true);
    }

    /**
     * Videos play in their own activity, so the fragment stack and back behavior are untouched.
     */
    @Override
    public void onClickVideoItem(String urlVideo) {
        Intent intent = new Intent(this, VideoPlayer.class);
        intent.putExtra("url", urlVideo);
        startActivity(intent);
    }

    /**
     * Opens any link inside a new web view fragment; unlike menu case 6 there is no store-link
     * check.
     */
    @Override
    public void onClickLinkItem(String url) {
        Fragment newContent = new WebViewFragment();
        Bundle b = new Bundle();
        b.putString("url", url);
        newContent.setArguments(b);
        hideDetailOptionsButton(true);
        String fragmentTag = WebViewFragment.class.getSimpleName();
        makeFragmentTransaction(newContent, fragmentTag, true);
    }

    /**
     * Opens a single consultorio question in its detail screen.
     */
    @Override
    public void onClickConsultorioItem(Consulta consulta) {
        Fragment newContent = new ConsultorioDetailFragment();
        ((ConsultorioDetailFragment) newContent).setArguments(consulta);
        String fragmentTag = ConsultorioDetailFragment.class.getSimpleName();
        makeFragmentTransaction(newContent, fragmentTag, true);
    }

    /**
     * The contest travels in the arguments Bundle keyed by its class name, the same key the
     * PARTICIPAR_CONCURSO broadcast uses.
     */
    @Override
    public void onClickConcursoItem(Concurso concurso) {
        Fragment newContent = new ConcursoDetailFragment();
        Bundle b = new Bundle();
        b.putParcelable(Concurso.class.getName(), concurso);
        newContent.setArguments(b);
        String fragmentTag = ConcursoDetailFragment.class.getSimpleName();
        makeFragmentTransaction(newContent, fragmentTag, true);
    }

    /**
     * Single path for most screen changes: marks content changed, replaces the content frame with
     * animations and records the new fragment in mContent.
     */
    private void makeFragmentTransaction(Fragment newContent, String fragmentTag, boolean addToBackStack) {
        hasChanged = true;
        FragmentTransaction trans = fManager.beginTransaction();
        trans.setCustomAnimations(R.anim.content_in, R.anim.content_out, R.anim.pop_in, R.anim.pop_out);
        // replace removes every fragment in the frame, so only the newest screen is attached, and
        // the tag is what later visibility checks look up.
        trans.replace(R.id.content_frame, newContent, fragmentTag);
        // A back-stack entry makes back pop to the previous screen; without one, back finishes the
        // activity.
        if (addToBackStack) {
            trans.addToBackStack(fragmentTag);
            preparedToLeave = false;
        } else {
            preparedToLeave = true;
        }
        trans.commit();
        // Set after commit, so it names the fragment that will show once the transaction runs.
        mContent = newContent;
    }

    /**
     * Lets fragments reset or raise the changed flag that onPause and transactions set.
     */
    @Override
    public void setChanged(boolean hasChanged) {
        this.hasChanged = hasChanged;
    }

    /**
     * True after a pause or a transaction until the next resume or setChanged(false).
     */
    @Override
    public boolean hasChanged() {
        return this.hasChanged;
    }

    /**
     * Lets fragments mark or clear the return-from-background state that refreshHomeScreen checks.
     */
    @Override
    public void setFromBackground(boolean fromBackground) {
        this.fromBackground = fromBackground;
    }

    @Override
    public boolean isFromBackground() {
        return this.fromBackground;
    }

    /**
     * Pause time used by fragments to make the same one-hour comparison as refreshHomeScreen.
     */
    @Override
    public long getHoraPausa() {
        return this.horaPausa;
    }

    /**
     * Handles login success. For consultorio it pops and removes the login screen and opens the
     * question editor; for contests it starts the signup service with the intent's credentials and
     * shows a progress dialog.
     */
    private class LoginReceiver extends BroadcastReceiver {

        @Override
        public void onReceive(Context context, Intent intent) {
            if ("com.lanrelor.telva.LOGIN_CONSULTORIO".equals(intent.getAction())) {
                // Pops the login entry and resets the top bar before any new screen is added.
                performBackClick();
                Fragment login = fManager.findFragmentByTag(LoginFragment.class.getSimpleName());
                if (login != null) {
                    // The login fragment is also removed explicitly in case it is still attached
                    // after the pop.
                    fManager.beginTransaction().remove(login).commit();
                }
                // Credentials come from preferences here, so the login screen must have stored
                // them before sending this broadcast.
                SharedPreferences prefs = getSharedPreferences("usuario", Context.MODE_PRIVATE);
                String user = prefs.getString("user", "no_user");
                String pass = prefs.getString("pass", "no_pass");

                // Añadimos el fragment para escribir la pregunta
                Fragment newContent = new EscribirConsultaFragment();
                ((EscribirConsultaFragment) newContent).setArguments(user, pass);

                String fragmentTag = EscribirConsultaFragment.class.getSimpleName();
                Fragment editor = fManager.findFragmentByTag(fragmentTag);
                if (editor == null || !editor.isVisible()) {
                    makeFragmentTransaction(newContent, fragmentTag, true);
                }
            } else if ("com.lanrelor.telva.LOGIN_CONCURSOS".equals(intent.getAction())) {
                // Same cleanup as the consultorio branch before the signup starts.
                performBackClick();
                Fragment login = fManager.findFragmentByTag(LoginFragment.class.getSimpleName());
                if (login != null) {
                    fManager.beginTransaction().remove(login).commit();
                }
                // Contest code and credentials come from the broadcast extras, not from
                // preferences; a missing code arrives as 0.
                int codConcurso = intent.getIntExtra("cod_concurso", 0);
                String user = intent.getStringExtra("user");
                String pass = intent.getStringExtra("pass");
                Intent i = new Intent(context, InscripcionConcursoIntentService.class);
                i.putExtra("cod_concurso", codConcurso);
                i.putExtra("user", user);
                i.putExtra("pass", pass);
                // The signup result comes back as INSCRIPCION_OK or INSCRIPCION_ERROR to
                // InscripcionConcursoReceiver, which dismisses the dialog shown next.
                context.startService(i);

                showProgressDialog();
            }
        }

    }

    /**
     * Handles a signup request and its outcome. Both outcomes only dismiss the progress dialog,
     * with no other difference between success and error.
     */
    private class InscripcionConcursoReceiver extends BroadcastReceiver {

        @Override
        public void onReceive(Context context, Intent intent) {
            // Offline, only a toast appears. Online, a stored user starts the signup service
            // directly; otherwise the login screen opens in contest mode for this contest code.
            if ("com.lanrelor.telva.PARTICIPAR_CONCURSO".equals(intent.getAction())) {
                if (ConnectivityUtils.isConnected(getApplicationContext())) {
                    // The contest is read under its class name, the same key used when opening the
                    // contest detail.
                    Concurso concurso = intent.getParcelableExtra(Concurso.class.getName());
                    SharedPreferences prefs = getSharedPreferences("usuario", Context.MODE_PRIVATE);
                    String user = prefs.getString("user", "no_user");
                    String pass = prefs.getString("pass", "no_pass");

                    // Hay usuario, lanzamos el servicio de inscripción
                    if (!user.equals("no_user")) {
                        // Stored credentials are passed as extras, the same layout LoginReceiver
                        // uses when signup starts after a login.
                        Intent i = new Intent(context, InscripcionConcursoIntentService.class);
                        i.putExtra("cod_concurso", concurso.getCodigo());
                        i.putExtra("user", user);
                        i.putExtra("pass", pass);
                        context.startService(i);
                        showProgressDialog();
                    }
                    // Sino, hay que lanzar el loginFragment para pedir
                    // usuario y contraseña.
                    else {
                        // The login screen is given the contest code so the signup can continue
                        // once the user logs in.
                        Fragment newContent = new LoginFragment();
                        ((LoginFragment) newContent).setArguments(LoginFragment.CONCURSOS,
                                concurso.getCodigo());
                        String fragmentTag = LoginFragment.class.getSimpleName();
                        Fragment editor = fManager.findFragmentByTag(fragmentTag);
                        // Skips the login screen when one is already visible, so repeated requests
                        // do not stack it.
                        if (editor == null || !editor.isVisible()) {
                            makeFragmentTransaction(newContent, fragmentTag, true);
                        }
                    }
                } else {
                    Toast.makeText(MainActivity.this, getString(R.string.debes_tener_conexion_para_apuntarte),
                            Toast.LENGTH_LONG).show();
                }
            } else if ("com.lanrelor.telva.INSCRIPCION_OK".equals(intent.getAction())) {
                // Guards against an outcome arriving when no dialog has been created yet.
                if (dialogConcurso != null) {
                    dialogConcurso.dismiss();
                }
            } else if ("com.lanrelor.telva.INSCRIPCION_ERROR".equals(intent.getAction())) {
                if (dialogConcurso != null) {
                    dialogConcurso.dismiss();
                }
            }
        }

    }

    /**
     * After a question is sent, shows the confirmation screen on top of the back stack.
     */
    private class EnviarPreguntaReceiver extends BroadcastReceiver {

        @Override
        public void onReceive(Context context, Intent intent) {
            if ("com.lanrelor.telva.PREGUNTA_ENVIADA".equals(intent.getAction())) {
                Fragment newContent = new PreguntaEnviadaFragment();
                String fragmentTag = PreguntaEnviadaFragment.class.getSimpleName();
                makeFragmentTransaction(newContent, fragmentTag, true);
            }
        }
    }

    /**
     * Replaces the content with a new home fragment.
     */
    private class VolverHomeReceiver extends BroadcastReceiver {

        @Override
        public void onReceive(Context context, Intent intent) {
            if ("com.lanrelor.telva.VOLVER_HOME".equals(intent.getAction())) {
                Fragment newContent = createHomeFragment();
                String fragmentTag = HomeFragment.class.getSimpleName();
                // No back-stack entry is added, so preparedToLeave becomes true and the next back
                // press finishes.
                makeFragmentTransaction(newContent, fragmentTag, false);
            }
        }
    }

    /**
     * Tracks connectivity changes while the activity is registered: losing the connection only
     * records it, and regaining it restarts the app through SplashActivity.
     */
    private class ConnectionReceiver extends BroadcastReceiver {

        @Override
        public void onReceive(Context context, Intent intent) {
            // Example: offline at startup sets wasConnected false; when wifi returns the broadcast
            // arrives, isConnected is true, and the app restarts to load the home data it could
            // not get.
            if (!wasConnected) {
                // Al recuperar la conexión se recarga la aplicación
                if (ConnectivityUtils.isConnected(context)) {
                    logManager.info("Detectada conexión a internet. Refrescamos aplicación");
                    Intent i = new Intent(context, SplashActivity.class);
                    startActivity(i);
                    finish();
                    // Set right after finish so a second broadcast before destruction does not
                    // start another SplashActivity.
                    wasConnected = true;
                }
            } else {
                // Only a change from connected to disconnected is recorded; other broadcasts while
                // connected do nothing.
                if (!ConnectivityUtils.isConnected(context)) {
                    wasConnected = false;
                }
            }
        }

    }

    /**
     * Creates a new dialog on each call and keeps only the latest in dialogConcurso, which the
     * signup outcome branches dismiss.
     */
    private void showProgressDialog() {
        dialogConcurso = new LoadingDialog(this);
        dialogConcurso.show();
    }
}
