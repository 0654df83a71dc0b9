package com.lanrelor.telva;

import android.content.Intent;
import android.content.SharedPreferences;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.Parcelable;
import android.preference.PreferenceManager;
import android.view.View;
import android.view.View.OnClickListener;
import android.widget.ImageView;
import android.widget.Toast;

import com.comscore.instrumentation.InstrumentedActivity;
import com.loopj.android.http.AsyncHttpClient;
import com.loopj.android.http.AsyncHttpResponseHandler;
import com.lanrelor.telva.database.GestorDB;
import com.lanrelor.telva.dialog.TelvaDialog;
import com.lanrelor.telva.modelo.MenuObject;
import com.lanrelor.telva.modelo.Publication;
import com.lanrelor.telva.modelo.home.BlogHome;
import com.lanrelor.telva.modelo.home.PublicationCarrusel;
import com.lanrelor.telva.modelo.multimedia.Canal;
import com.lanrelor.telva.modelo.multimedia.GaleriaVideo;
import com.lanrelor.telva.parser.MenuParser;
import com.lanrelor.telva.parser.home.LeerHomeBlogs;
import com.lanrelor.telva.parser.home.LeerHomeCarrusel;
import com.lanrelor.telva.parser.home.LeerHomePublications;
import com.lanrelor.telva.parser.home.LeerHomeVideo;
import com.lanrelor.telva.parser.multimedia.LeerCanales;
import com.lanrelor.telva.services.DescargarImagenPortadaIntentService;
import com.lanrelor.telva.services.ParseGalleriesIntentService;
import com.lanrelor.telva.utils.BitmapUtils;
import com.lanrelor.telva.utils.ConnectivityUtils;
import com.lanrelor.telva.utils.FileUtils;
import com.lanrelor.utils.logmanager.LogManager;

import java.io.File;
import java.io.IOException;
import java.util.ArrayList;
import java.util.List;

import javax.xml.parsers.ParserConfigurationException;

import org.xml.sax.SAXException;

public class SplashActivity extends InstrumentedActivity {

	private ImageView imagen;
	private Bitmap bitmapPortada;
	private boolean portadaDescargada = false;
	
	/**
	 * Logger de la activity.
	 */
	private final LogManager logManager = new LogManager(SplashActivity.class
			.getName());

	/**
	 * This marker travels in the same parameter as the downloaded XML. Any parameter equal to it
	 * selects the stored-data path instead of parsing.
	 */
	private static final String DATABASE = "database";
	private GestorDB gestorDB;
	private TelvaDialog mDialog;
	/**
	 * Static, so its value outlives this activity instance and is reassigned on every run of the
	 * task.
	 */
	private static List<MenuObject> menu = new ArrayList<MenuObject>();
	private boolean running = true;
	/**
	 * loopj keeps only a weak reference to the handler while its answer waits in the main
	 * looper, so the activity holds it until the answer arrives.
	 */
	private AsyncHttpResponseHandler respuestaHome;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		
		// Iniciamos los datos de BitmapUtils.
		BitmapUtils.init(getApplicationContext());
		
		running = true;
		setContentView(R.layout.splash_activity);
		imagen = (ImageView)findViewById(R.id.imageView1);
		
		// Comprobamos si hemos descargado ya la imagen de portada.
		SharedPreferences preferences = PreferenceManager.getDefaultSharedPreferences(SplashActivity.this);
		portadaDescargada = preferences.getBoolean("portada_descargada", false);
		if(portadaDescargada) { 
			// Si la hemos descargado la seteamos en el layout.
			File directorio = new File(FileUtils.getMyDirectory(SplashActivity.this));
			File portada = new File(directorio, "portada.jpg");
			// decodeFile returns null when the file is missing or cannot be decoded. The view is
			// then simply left without an image.
			bitmapPortada = BitmapFactory.decodeFile(portada.getAbsolutePath());
			imagen.setImageBitmap(bitmapPortada);
		}
		
		// Lanzamos el servicio que descarga la imagen de portada.
		if(ConnectivityUtils.isConnected(SplashActivity.this)) {
			// The download runs on its own. The cover shown now was read from the file before the
			// download starts, so a newly downloaded cover appears only on a later launch.
			startService(new Intent(SplashActivity.this, DescargarImagenPortadaIntentService.class));
		}
		
		gestorDB = GestorDB.getInstance(SplashActivity.this);
		
		// Listener para cuando se produce un error descargando el XML de la Home.
		final OnClickListener onClick = new OnClickListener() {
			public void onClick(View v) {
				mDialog.dismiss();
				finish();
			}
		};
		
		// Obtenemos el xml
		if (ConnectivityUtils.isConnected(SplashActivity.this)) {
			
			// Si tenemos acceso a Internet
			
			logManager.info("Comenzamos la splash con conexión a internet");
			
			// Descargamos lo primero el xml de la Home
			AsyncHttpClient client = new AsyncHttpClient();
			client.get("http://www.revista.example/rss/c/portada_moviles.xml",
					respuestaHome = new AsyncHttpResponseHandler() {

						// onFinish runs after either onSuccess or onFailure. These fields carry
						// the result across to it, and success = false stops onFinish from
						// parsing, so the failure branch alone decides what the user sees.
						String xml = "";
						boolean success = true;

						@Override
						public void onSuccess(String response) {
							// Guardamos el xml descargado para parsearlo cuando
							// termine todo el proceso de descarga
							xml = response;
						}

						@Override
						public void onFailure(Throwable e, String errorResponse) {
							// En caso de que de error damos la opción de que se haga el parse
							// con la información guardada en la base de datos

							// Comprobamos que en la base de datos tenemos los datos de la Home
							// y el menú guardados. De ser así cargamos la app con esos datos
							// en caso contrario damos error y salimos
							success = false;
							logManager.error("Error al descargar XML portada: "
									+ e.getMessage());
							logManager.error(errorResponse);
							// running turns false in onStop, so no dialog is opened over an
							// activity that is no longer visible.
							if (running) {
								// After a failed download, the app starts from stored data only if
								// both the Home and the menu are saved. The offline path below
								// checks only the Home.
								if (gestorDB.isHomeSaved()
										&& gestorDB.isMenuSaved()) {
									logManager
											.info("Iniciamos la aplicación sacando la información de la base de datos");

									String msg = getString(R.string.dialog_error_mostramos_database);

									final OnClickListener initApp = new OnClickListener() {

										@Override
										public void onClick(View v) {
											// The task runs with the marker, so it reads
											// everything from the stored data.
											new getHomeContentTask().execute(DATABASE);
											mDialog.dismiss();

										}
									};

									mDialog = new TelvaDialog(SplashActivity.this, msg, initApp);
									mDialog.show();
								} else {
									mDialog = new TelvaDialog(SplashActivity.this, getString(R.string.dialog_error_downloading_info), onClick);
									mDialog.show();
								}
							}

						}

						@Override
						public void onFinish() {
							if (success)
								new getHomeContentTask().execute(xml);
						}
					});
		} else {
			
			// Si no tenemos acceso a intenet
			
			logManager.info("Comenzamos la splash SIN conexión a internet");
			
			// Comprobamos que tenemos los datos de la Home guardados en la base
			// de datos
			// En caso de que estén los ultilizamos, en caso contrario salimos
			if (gestorDB.isHomeSaved()) {
				
				String msg = getString(R.string.dialog_no_conexion_info_guardada);
				
				final OnClickListener initApp = new OnClickListener() {

					@Override
					public void onClick(View v) {
						new getHomeContentTask().execute(DATABASE);
						mDialog.dismiss();

					}
				};

				mDialog = new TelvaDialog(SplashActivity.this, msg, initApp);
				mDialog.show();

			} else {
				String msg = getString(R.string.dialog_compruebe_conexion_internet);
				mDialog = new TelvaDialog(SplashActivity.this, msg, onClick);
				mDialog.show();
			}
		}
	}
	
	@Override
	protected void onStop() {
		// Cleared before the superclass call, so the download callbacks stop opening dialogs from
		// this point on.
		running = false;
		super.onStop();
	}

	/**
	 * Loads the menu, the Home sections and the multimedia channels, stores them, and packs them
	 * all into the intent that opens MainActivity.
	 */
	private class getHomeContentTask extends AsyncTask<String, Void, Void> {

		/**
		 * Read in onPostExecute to choose between launching the app and showing a retry dialog.
		 */
		private boolean hayFallo = false;
		
		// Intent que lanzaremos al terminar
		private final Intent intent = new Intent(SplashActivity.this,
				MainActivity.class);

		@Override
		protected void onPreExecute() {
			logManager.info("Inicio parseo");
		}

		@Override
		protected Void doInBackground(String... params) {

			// Datos de la Home
			Publication revistaBelleza =  null;
			Publication revistaModa =  null;
			Publication revistaCelebrities =  null;
			Publication revistaNovias =  null;
			Publication revistaEstilo =  null;
			Publication revistaCocina =  null;
			List<PublicationCarrusel> lista = new ArrayList<PublicationCarrusel>();
			List<BlogHome> blogs = new ArrayList<BlogHome>();
			GaleriaVideo video =  null;

			// XML que hemos descargado y cargaremos en el parse
			String xml = params[0];

			/*
			 * Si el parámetro no es la marca de base de datos, contiene el xml
			 * descargado de la Home y lo parseamos
			 */
			if (!DATABASE.equals(xml)) {
				
				// Si el menú no está guardado o su tiempo en caché ha terminado
				// obtenemos los datos del menú desde internet
				if (!gestorDB.isMenuSavedAndUpdated()) {

					logManager.info("Menú desde inet");

					try {
						// Descargamos el menú y, si va bien, lo guardamos en la bd
						menu = MenuParser.leerMenu();
						gestorDB.deleteMenu();
						gestorDB.insertMenu(menu);
					}catch(ParserConfigurationException e) {
						// Si da error cogeremos el menú de la bd
						logManager.error("ParseConfiguration en el xml del menú: " + e.getMessage());
						logManager.info("Cogemos el menú desde la base de datos tras el error");
						menu = gestorDB.getMenu();
					} catch (SAXException e) {
						// Si da error cogeremos el menú de la bd
						logManager.error("SAXException en el xml del menú: " + e.getMessage());
						logManager.info("Cogemos el menú desde la base de datos tras el error");
						menu = gestorDB.getMenu();
					}catch (IOException e) {
						// Si da error cogeremos el menú de la bd
						logManager.error("IOException en el xml del menú: " + e.getMessage());
						logManager.info("Cogemos el menú desde la base de datos tras el error");
						menu = gestorDB.getMenu();
					}catch(Exception e) {
						// Si da error cogeremos el menú de la bd
						logManager.error("Exception en el xml del menú: " + e.getMessage());
						logManager.info("Cogemos el menú desde la base de datos tras el error");
						menu = gestorDB.getMenu();
					}finally {
						// Si no hay menú cancelamos la tarea y mostramos el error
						if(menu == null || menu.size() == 0) {
							// Cancelling means onPostExecute never runs; onCancelled runs instead.
							// doInBackground still runs to the end, but the isCancelled checks
							// below skip the Home parse and the failure check.
							cancel(true);
							// The dialog is created on the UI thread. Because mDialog is then set,
							// onCancelled leaves the activity open and the dialog's button
							// finishes it.
							runOnUiThread(new Runnable() {
								
								@Override
								public void run() {
									String msg = getString(R.string.dialog_error_recuperando_informacion);
									mDialog = new TelvaDialog(SplashActivity.this, msg, new OnClickListener() {
										
										@Override
										public void onClick(View v) {
											cancel(true);
											mDialog.dismiss();
											finish();
										}
									});
									
									// If showing the dialog throws, the same message is shown as a
									// Toast and the splash closes, so the user is never left on a
									// dead screen.
									try {
										mDialog.show();
									} catch(Exception e) {
										Toast.makeText(SplashActivity.this, getString(R.string.dialog_error_recuperando_informacion), Toast.LENGTH_LONG).show();
										finish();
									}
									
								}
							});
						}
					}
					
					
				} else {
					// Si no sacamos el menú desde la base de datos
					logManager.info("Menú desde bd");
					menu = gestorDB.getMenu();
				}
				
				// Si no se ha interrumpido la tarea
				if(!isCancelled()) {

				logManager.info("Sacamos info de la Home desde internet");

				// Procedemos a parsear el xml de la Home
				try {
					// Obtenemos los datos de la revista destacada de la
					// sección de belleza
					revistaBelleza = LeerHomePublications.parse(xml,
							"Belleza");
				} catch (SAXException e) {
					logManager.error("SAXException in http://www.revista.example/rss/c/portada_moviles.xml: "
							+ e.getMessage());
					if (gestorDB.getHomePublication("belleza")
							.size() > 0) {
						revistaBelleza = (Publication) gestorDB.getHomePublication(
								"belleza").get(0);
					}

				} catch (IOException e) {
					logManager.error("IOException in http://www.revista.example/rss/c/portada_moviles.xml: "
							+ e.getMessage());
					if (gestorDB.getHomePublication("belleza")
							.size() > 0) {
						revistaBelleza = (Publication) gestorDB.getHomePublication(
								"belleza").get(0);
					}
				}catch(Exception e) {
					logManager.error("Error sacando la noticia de belleza http://www.revista.example/rss/c/portada_moviles.xml");
					if (gestorDB.getHomePublication("belleza")
							.size() > 0) {
						revistaBelleza = (Publication) gestorDB.getHomePublication(
								"belleza").get(0);
					}
				}

				try {
					// Obtenemos los datos de la revista destacada de la
					// sección de moda
					revistaModa = LeerHomePublications.parse(
							xml, "Moda");
				} catch (SAXException e) {
					logManager.error("SAXException in http://www.revista.example/rss/c/portada_moviles.xml: "
							+ e.getMessage());
					if (gestorDB.getHomePublication("moda")
							.size() > 0) {
						revistaModa = (Publication) gestorDB.getHomePublication("moda")
								.get(0);
					}
				} catch (IOException e) {
					logManager.error("IOException in http://www.revista.example/rss/c/portada_moviles.xml: "
							+ e.getMessage());
					if (gestorDB.getHomePublication("moda")
							.size() > 0) {
						revistaModa = (Publication) gestorDB.getHomePublication("moda")
								.get(0);
					}
				}catch(Exception e) {
					logManager.error("Error sacando la noticia de moda http://www.revista.example/rss/c/portada_moviles.xml");
					if (gestorDB.getHomePublication("moda")
							.size() > 0) {
						revistaModa = (Publication) gestorDB.getHomePublication(
								"moda").get(0);
					}
				}

				try {
					// Obtenemos los datos de la revista destacada de la
					// sección de celebrities
					revistaCelebrities = LeerHomePublications.parse(
							xml, "Celebrities");
				} catch (SAXException e) {
					logManager.error("SAXException in http://www.revista.example/rss/c/portada_moviles.xml: "
							+ e.getMessage());
					if (gestorDB.getHomePublication("celebrities")
							.size() > 0) {
						revistaCelebrities = (Publication) gestorDB.getHomePublication(
								"celebrities").get(0);
					}
				} catch (IOException e) {
					logManager.error("IOException in http://www.revista.example/rss/c/portada_moviles.xml: "
							+ e.getMessage());
					if (gestorDB.getHomePublication("celebrities")
							.size() > 0) {
						revistaCelebrities = (Publication) gestorDB.getHomePublication(
								"celebrities").get(0);
					}
				}catch(Exception e) {
					logManager.error("Error sacando la noticia de celebrities http://www.revista.example/rss/c/portada_moviles.xml");
					if (gestorDB.getHomePublication("celebrities")
							.size() > 0) {
						revistaCelebrities = (Publication) gestorDB.getHomePublication(
								"celebrities").get(0);
					}
				}

				try {
					// Obtenemos los datos de la revista destacada de la
					// sección de novias
					revistaNovias = LeerHomePublications.parse(xml,
							"Novias");
				} catch (SAXException e) {
					logManager.error("SAXException in http://www.revista.example/rss/c/portada_moviles.xml: "
							+ e.getMessage());
					if (gestorDB.getHomePublication("novias")
							.size() > 0) {
						revistaNovias = (Publication) gestorDB.getHomePublication(
								"novias").get(0);
					}
				} catch (IOException e) {
					logManager.error("IOException in http://www.revista.example/rss/c/portada_moviles.xml: "
							+ e.getMessage());
					if (gestorDB.getHomePublication("novias")
							.size() > 0) {
						revistaNovias = (Publication) gestorDB.getHomePublication(
								"novias").get(0);
					}
				}catch(Exception e) {
					logManager.error("Error sacando la noticia de novias http://www.revista.example/rss/c/portada_moviles.xml");
					if (gestorDB.getHomePublication("novias")
							.size() > 0) {
						revistaNovias = (Publication) gestorDB.getHomePublication(
								"novias").get(0);
					}
				}

				try {
					// Obtenemos los datos de la revista destacada de la
					// sección de estilo de vida
					revistaEstilo = LeerHomePublications.parse(xml,
							"Estilo de Vida");
				} catch (SAXException e) {
					logManager.error("SAXException in http://www.revista.example/rss/c/portada_moviles.xml: "
							+ e.getMessage());
					if (gestorDB.getHomePublication("estilo")
							.size() > 0) {
						revistaEstilo = (Publication) gestorDB
								.getHomePublication("estilo").get(0);
					}
				} catch (IOException e) {
					logManager.error("IOException in http://www.revista.example/rss/c/portada_moviles.xml: "
							+ e.getMessage());
					if (gestorDB.getHomePublication("estilo")
							.size() > 0) {
						revistaEstilo = (Publication) gestorDB
								.getHomePublication("estilo").get(0);
					}
				}catch(Exception e) {
					logManager.error("Error sacando la noticia de estilo de vida http://www.revista.example/rss/c/portada_moviles.xml");
					if (gestorDB.getHomePublication("estilo")
							.size() > 0) {
						revistaEstilo = (Publication) gestorDB.getHomePublication(
								"estilo").get(0);
					}
				}

				try {
					// Obtenemos los datos de la revista destacada de la
					// sección de cocina
					revistaCocina = LeerHomePublications.parse(xml,
							"Cocina");
				} catch (SAXException e) {
					logManager.error("SAXException in http://www.revista.example/rss/c/portada_moviles.xml: "
							+ e.getMessage());
					if (gestorDB.getHomePublication("cocina")
							.size() > 0) {
						revistaCocina = (Publication) gestorDB.getHomePublication(
								"cocina").get(0);
					}
				} catch (IOException e) {
					logManager.error("IOException in http://www.revista.example/rss/c/portada_moviles.xml: "
							+ e.getMessage());
					if (gestorDB.getHomePublication("cocina")
							.size() > 0) {
						revistaCocina = (Publication) gestorDB.getHomePublication(
								"cocina").get(0);
					}
				}catch(Exception e) {
					logManager.error("Error sacando la noticia de cocina http://www.revista.example/rss/c/portada_moviles.xml");
					if (gestorDB.getHomePublication("cocina")
							.size() > 0) {
						revistaCocina = (Publication) gestorDB.getHomePublication(
								"cocina").get(0);
					}
				}

				// Obtenemos las noticias del carrusel de la portada
				try {
					lista = LeerHomeCarrusel.parse(xml);
				} catch (SAXException e) {
					logManager.error("SAXException in "+ xml+": "
							+ e.getMessage());
					lista = new ArrayList<PublicationCarrusel>();
					// Every row stored under "portada" is cast to PublicationCarrusel, so only
					// that type may be stored under this key.
					for (Object revista : gestorDB
							.getHomePublication("portada")) {
						lista.add((PublicationCarrusel) revista);
					}
				} catch (IOException e) {
					logManager.error("IOException in "+ xml+": "
							+ e.getMessage());
					lista = new ArrayList<PublicationCarrusel>();
					for (Object revista : gestorDB
							.getHomePublication("portada")) {
						lista.add((PublicationCarrusel) revista);
					}
				}catch(Exception e) {
					logManager.error("Error sacando las noticias de portada http://www.revista.example/rss/c/portada_moviles.xml");
					lista = new ArrayList<PublicationCarrusel>();
					for (Object revista : gestorDB
							.getHomePublication("portada")) {
						lista.add((PublicationCarrusel) revista);
					}
				}

				try {
					// Obtenemos los blogs de la portada
					blogs = LeerHomeBlogs.parse(xml);
				} catch (SAXException e) {
					logManager
							.error("SAXException leyendo blogs: "
									+ e.getMessage());
					blogs = new ArrayList<BlogHome>();
					for (Object revista : gestorDB
							.getHomePublication("blogs")) {
						blogs.add((BlogHome) revista);
					}
				} catch (IOException e) {
					logManager
							.error("IOException leyendo blogs: "
									+ e.getMessage());
					blogs = new ArrayList<BlogHome>();
					for (Object revista : gestorDB
							.getHomePublication("blogs")) {
						blogs.add((BlogHome) revista);
					}
				}catch(Exception e) {
					logManager.error("Exception leyendo blogs: "+ e.getMessage());
					blogs = new ArrayList<BlogHome>();
					for (Object revista : gestorDB
							.getHomePublication("blogs")) {
						blogs.add((BlogHome) revista);
					}
				}
				
				try {
					// Obtenemos el video de la portada
					video = LeerHomeVideo.parse(xml);
				} catch (SAXException e) {
					logManager
							.error("SAXException descargando el vídeo: "
									+ e.getMessage());
					if (gestorDB.getHomePublication("video").size() > 0) {
						video = (GaleriaVideo) gestorDB.getHomePublication("video").get(0);
					}
				} catch (IOException e) {
					logManager
							.error("IOException descargando el vídeo: "
									+ e.getMessage());
					if (gestorDB.getHomePublication("video").size() > 0) {
						video = (GaleriaVideo) gestorDB.getHomePublication("video").get(0);
					}
				}catch(Exception e) {
					logManager
					.error("Exception descargando el vídeo: "
							+ e.getMessage());
					if (gestorDB.getHomePublication("video").size() > 0) {
						video = (GaleriaVideo) gestorDB.getHomePublication("video").get(0);
					}
				}

				// Eliminamos la información anterior de la Home
				gestorDB.deleteHome();

				// Insertamos en la base de datos la información suministrada
				// por el RSS
				long hora = System.currentTimeMillis();

				if (revistaBelleza != null)
					gestorDB.insertHome("belleza", revistaBelleza,
							hora);

				if (revistaModa != null)
					gestorDB.insertHome("moda", revistaModa, hora);

				if (revistaCelebrities != null)
					gestorDB.insertHome("celebrities",
							revistaCelebrities, hora);

				if (revistaNovias != null)
					gestorDB.insertHome("novias", revistaNovias,
							hora);

				if (revistaEstilo != null)
					gestorDB.insertHome("estilo", revistaEstilo,
							hora);

				if (revistaCocina != null)
					gestorDB.insertHome("cocina", revistaCocina,
							hora);

				// PublicationCarrusel is stored through the Publication overload.
				for (Publication revista : lista) {
					gestorDB.insertHome("portada", revista, hora);
				}

				for (BlogHome blog : blogs) {
					gestorDB.insertHome("blogs", blog, hora);
				}
				
				if (video != null)
					gestorDB.insertHome("video", video, hora);
				
				// Realizamos lo mismo que con los datos del home pero con los datos de los
				// canales multimedia
				List<Canal> listaCanalesMultimedia;
				// Channels are downloaded only when missing or expired. Unlike the Home sections,
				// only SAX and IO failures fall back to the stored channels here.
				if(!gestorDB.areChannelsSavedAndUpdated()) {
					
					logManager
					.info("Sacamos info de los canales multimedia desde internet");
					
					try {
						listaCanalesMultimedia = LeerCanales.parseCanales();
						gestorDB.deleteCanalesMultimedia();
						gestorDB.insertCanales(listaCanalesMultimedia);
					} catch (SAXException e) {
						logManager.error("SAXException: " + e.getMessage());
						listaCanalesMultimedia = gestorDB.getMultimediaChannels();
					} catch (IOException e) {
						logManager.error("IOEx: " + e.getMessage());
						listaCanalesMultimedia = gestorDB.getMultimediaChannels();
					}
					
				} else {
					logManager.info("Sacamos info de los canales multimedia desde la base de datos");
					listaCanalesMultimedia = gestorDB.getMultimediaChannels();
				}
				
				// Metemos en el intent los datos de los canales multimedia
				for(int i = 0; i < listaCanalesMultimedia.size(); i++) {
					intent.putExtra("canal" + i, (Parcelable) listaCanalesMultimedia.get(i));
				}
				intent.putExtra("total_canales", listaCanalesMultimedia.size());
				
				// Lanzamos el intentservice que se encargará de las galerías
				Intent intentService = new Intent(SplashActivity.this, ParseGalleriesIntentService.class);
				intentService.putExtra("total_canales", listaCanalesMultimedia.size());
				for(int i = 0; i < listaCanalesMultimedia.size(); i++) {
					intentService.putExtra("canal" + i, (Parcelable) listaCanalesMultimedia.get(i));
				}
				startService(intentService);
				
				}

			} else {

				// Obtenemos los datos desde la base de datos
				menu = gestorDB.getMenu();

				logManager
						.info("Sacamos info de la base de datos");

				if (gestorDB.getHomePublication("belleza")
						.size() > 0) {
					revistaBelleza = (Publication) gestorDB.getHomePublication(
							"belleza").get(0);
				}

				if (gestorDB.getHomePublication("moda").size() > 0) {
					revistaModa = (Publication) gestorDB.getHomePublication("moda")
							.get(0);
				}

				if (gestorDB.getHomePublication("celebrities")
						.size() > 0) {
					revistaCelebrities = (Publication) gestorDB.getHomePublication(
							"celebrities").get(0);
				}

				if (gestorDB.getHomePublication("novias")
						.size() > 0) {
					revistaNovias = (Publication) gestorDB.getHomePublication(
							"novias").get(0);
				}

				if (gestorDB.getHomePublication("estilo")
						.size() > 0) {
					revistaEstilo = (Publication) gestorDB
							.getHomePublication("estilo").get(0);
				}

				if (gestorDB.getHomePublication("cocina")
						.size() > 0) {
					revistaCocina = (Publication) gestorDB.getHomePublication(
							"cocina").get(0);
				}

				lista = new ArrayList<PublicationCarrusel>();
				for (Object revista : gestorDB
						.getHomePublication("portada")) {
					lista.add((PublicationCarrusel) revista);
				}

				// The capacity is only a hint. Every stored blog is read, though only three are
				// passed on.
				blogs = new ArrayList<BlogHome>(3);
				for (Object blog : gestorDB
						.getHomePublication("blogs")) {
					blogs.add((BlogHome) blog);
				}

				if (gestorDB.getHomePublication("video").size() > 0) {
					video = (GaleriaVideo) gestorDB.getHomePublication("video")
							.get(0);
				}
				
				List<Canal> listaCanalesMultimedia;
				// The stored-data path can be reached while online, after the Home download
				// failed. So stale channels are still refreshed from the network when there is a
				// connection.
				if(!gestorDB.areChannelsSavedAndUpdated()) {
					if(ConnectivityUtils.isConnected(SplashActivity.this)) {
						logManager
						.info("Sacamos info de los canales multimedia desde internet");
						
						try {
							listaCanalesMultimedia = LeerCanales.parseCanales();
							gestorDB.deleteCanalesMultimedia();
							gestorDB.insertCanales(listaCanalesMultimedia);
						} catch (SAXException e) {
							logManager.error("SAXException: " + e.getMessage());
							listaCanalesMultimedia = gestorDB.getMultimediaChannels();
						} catch (IOException e) {
							logManager.error("IOEx: " + e.getMessage());
							listaCanalesMultimedia = gestorDB.getMultimediaChannels();
						}
						
					} else {
						logManager.info("Sacamos info de los canales multimedia desde la base de datos");
						listaCanalesMultimedia = gestorDB.getMultimediaChannels();
					}
					
				} else {
					logManager.info("Sacamos info de los canales multimedia desde la base de datos");
					listaCanalesMultimedia = gestorDB.getMultimediaChannels();
				}
				
				for(int i = 0; i < listaCanalesMultimedia.size(); i++) {
					intent.putExtra("canal" + i, (Parcelable) listaCanalesMultimedia.get(i));
				}
				intent.putExtra("total_canales", listaCanalesMultimedia.size());
				
				Intent intentService = new Intent(SplashActivity.this, ParseGalleriesIntentService.class);
				intentService.putExtra("total_canales", listaCanalesMultimedia.size());
				for(int i = 0; i < listaCanalesMultimedia.size(); i++) {
					intentService.putExtra("canal" + i, (Parcelable) listaCanalesMultimedia.get(i));
				}
				startService(intentService);
			}
			
			// The launch counts as failed unless all six featured sections are present and there
			// is at least one blog and one carousel item. The video may be null, and the menu is
			// not checked here.
			if(!isCancelled()) {
			
			// Comprobamos que se han descargado todas las noticias
			if (revistaBelleza == null || revistaModa == null
					|| revistaCelebrities == null || revistaNovias == null
					|| revistaEstilo == null || revistaCocina == null
					|| blogs.size() == 0 || lista.size() == 0) {
				hayFallo = true;
			} else {
				hayFallo = false;
			}
			
			}

			// Metemos en el intent los datos del menu y del home
			ArrayList<MenuObject> listaMenu = new ArrayList<MenuObject>(menu);
			intent.putParcelableArrayListExtra("menu", listaMenu);
			intent.putExtra("belleza", (Parcelable) revistaBelleza);
			intent.putExtra("moda", (Parcelable) revistaModa);
			intent.putExtra("celebrities", (Parcelable) revistaCelebrities);
			intent.putExtra("novias", (Parcelable) revistaNovias);
			intent.putExtra("estilo", (Parcelable) revistaEstilo);
			intent.putExtra("cocina", (Parcelable) revistaCocina);

			// Only the first three blogs are passed, as "blog1" to "blog3". Any further blogs are
			// dropped.
			if (blogs.size() > 0) {
				intent.putExtra("blog1", (Parcelable) blogs.get(0));
				if (blogs.size() > 1)
					intent.putExtra("blog2", (Parcelable) blogs.get(1));
				if (blogs.size() > 2)
					intent.putExtra("blog3", (Parcelable) blogs.get(2));
			}

			// Carousel items go out as "portada0" onwards, and "itemsPager" carries the count the
			// receiver loops over.
			for (int i = 0; i < lista.size(); i++) {
				intent.putExtra("portada" + i, (Parcelable) lista.get(i));
			}

			intent.putExtra("itemsPager", lista.size());
			// May be null; the receiver gets a null extra when no video was found.
			intent.putExtra("video", (Parcelable) video);
			// This is the preference value read in onCreate, not the result of the download
			// started there.
			intent.putExtra("imagen_portada", portadaDescargada);
			return null;
		}
		
		@Override
		protected void onCancelled() {
			super.onCancelled();
			logManager.warn("Ocurrió un error al recuperar la información");
			// The activity finishes here only when no dialog exists. When a dialog is shown, its
			// button is what closes the splash.
			if(mDialog == null)
				finish();
		}

		@Override
		protected void onPostExecute(Void v) {
			logManager.info("Parseo finalizado");
			// The user closed the splash meanwhile: neither the home nor a dialog opens.
			if (isFinishing())
				return;

			// Si el parseo ha salido bien arrancamos la activity,
			// en caso contrario damos error y salimos
			if (!hayFallo) {
				// No-animation flag, finishing first and a zero transition make the splash vanish
				// without any visible transition into MainActivity.
				intent.addFlags(Intent.FLAG_ACTIVITY_NO_ANIMATION);
				finish();
				overridePendingTransition(0, 0);
				startActivity(intent);
			} else {
				OnClickListener onClick = new OnClickListener() {

					@Override
					public void onClick(View v) {
						mDialog.dismiss();
						finish();
					}
				};
				String msg = getString(R.string.dialog_intente_de_nuevo_error_recuperando);
				mDialog = new TelvaDialog(SplashActivity.this, msg, onClick);
				mDialog.show();
			}
		}

	}

	@Override
	protected void onDestroy() {
		super.onDestroy();
		// The view is cleared before the bitmap is recycled, so it never draws a recycled bitmap.
		imagen.setImageBitmap(null);
		if(bitmapPortada != null) {
			bitmapPortada.recycle();
		}
	}
}
