/*
 * Opens the home video through the app on Robolectric's media player and checks the VideoPlayer
 * activity. It covers the play state, the duration and position labels, the seek bar in whole
 * seconds, the surface size in landscape, and the error dialog after a scheduled failure.
 * abrirVideoDeLaPortada registers the file's media info and a create listener before the app
 * starts. The player the activity creates is therefore caught in the player field and given a
 * picture size.
 */
package com.lanrelor.telva;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.media.MediaPlayer;
import android.os.SystemClock;
import android.util.DisplayMetrics;
import android.view.MotionEvent;
import android.view.ViewGroup;
import android.widget.SeekBar;
import android.widget.TextView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.ShadowMediaPlayer.MediaInfo;
import org.robolectric.shadows.util.DataSource;
import org.robolectric.util.ReflectionHelpers;

/**
 * The player opened from the home video tile, as a user does: it plays, a tap pauses and resumes,
 * the seek bar and the times follow and it closes at the end; a file that fails shows the error
 * dialog.
 */
@RunWith(RobolectricTestRunner.class)
public class VideoPlayerTest {

	private static final String URL_VIDEO = "http://estaticos.revista.example/video/making_of_portada.mp4";

	private MediaPlayer player;
	/**
	 * The picture height set by the create listener. A test may change it before opening the
	 * video, as the landscape test does with 480.
	 */
	private int altoVideo = 360;

	/** From the start to the player of the home video, with a 5 s file (640 x altoVideo) in the media player. */
	private VideoPlayer abrirVideoDeLaPortada(MediaInfo info) throws Exception {
		// Registered before the app starts, because the shadow media player needs media info for a
		// data source before it is set.
		ShadowMediaPlayer.addMediaInfo(DataSource.toDataSource(URL_VIDEO), info);
		ShadowMediaPlayer.setCreateListener((mp, shadow) -> {
			// Keeps the player the activity creates, so the tests can ask whether it is playing.
			player = mp;
			// Robolectric's media player reports no picture size; a device reports the file's.
			ReflectionHelpers.setField(shadow, "videoWidth", 640);
			ReflectionHelpers.setField(shadow, "videoHeight", altoVideo);
		});
		Anfitrion.arrancarServidor();
		MainActivity main = Anfitrion.arrancarApp();
		Anfitrion.esperar(500);
		main.findViewById(R.id.home_image_video).performClick();
		Anfitrion.esperar(500);
		main.findViewById(R.id.video_preview_image).performClick();
		return Anfitrion.abrirSiguiente(VideoPlayer.class);
	}

	private static void tocar(VideoPlayer video) {
		long t = SystemClock.uptimeMillis();
		// A lone ACTION_UP on the surface is what toggles between pause and play here.
		video.findViewById(R.id.video_surface).dispatchTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_UP, 10, 10, 0));
	}

	@Test
	public void reproduceHastaElFinalConPausaAlTocar() throws Exception {
		// A 5000 ms file with a 100 ms preparation delay.
		VideoPlayer video = abrirVideoDeLaPortada(new MediaInfo(5000, 100));
		TextView posicion = (TextView) video.findViewById(R.id.video_position);
		SeekBar barra = (SeekBar) video.findViewById(R.id.timeline);

		Anfitrion.pasar(200);
		assertTrue(player.isPlaying());
		assertEquals("00:05", ((TextView) video.findViewById(R.id.video_duration)).getText().toString());
		// The bar counts seconds: 5000 ms gives a max of 5.
		assertEquals(5, barra.getMax());

		Anfitrion.pasar(3000);
		assertEquals("00:02", posicion.getText().toString());
		assertEquals(2, barra.getProgress());

		tocar(video);
		assertFalse(player.isPlaying());
		Anfitrion.pasar(2000);
		assertEquals("00:03", posicion.getText().toString());
		tocar(video);
		assertTrue(player.isPlaying());

		assertFalse(video.isFinishing());
		// 2500 ms more runs past the 5 s end, and the activity must then be finishing.
		Anfitrion.pasar(2500);
		assertTrue(video.isFinishing());
	}

	@Test
	@Config(qualifiers = "land")
	public void unVideoDeCuatroTerciosEnApaisadoCabeEnLaPantalla() throws Exception {
		// 640 wide by 480 high is a 4:3 picture.
		altoVideo = 480;
		VideoPlayer video = abrirVideoDeLaPortada(new MediaInfo(5000, 100));
		Anfitrion.pasar(200);

		DisplayMetrics pantalla = video.getResources().getDisplayMetrics();
		ViewGroup.LayoutParams superficie = video.findViewById(R.id.video_surface).getLayoutParams();
		assertEquals(pantalla.heightPixels, superficie.height);
		// The surface takes the full screen height, with a width of height × 4 / 3 in integer
		// math; 720 px high gives 960 px wide.
		assertEquals(pantalla.heightPixels * 4 / 3, superficie.width);
	}

	@Test
	public void unFicheroQueFallaMuestraElDialogo() throws Exception {
		MediaInfo info = new MediaInfo(5000, 100);
		// An IO error scheduled 1000 ms into the file.
		info.scheduleErrorAtOffset(1000, MediaPlayer.MEDIA_ERROR_UNKNOWN, MediaPlayer.MEDIA_ERROR_IO);
		VideoPlayer video = abrirVideoDeLaPortada(info);
		// 1500 ms passes both the preparation and the error's offset.
		Anfitrion.pasar(1500);

		assertEquals(video.getString(R.string.dialog_error_video_conexion), Anfitrion.mensajeDialogo());
		Anfitrion.aceptarDialogo();
		// Accepting the dialog closes the player.
		assertTrue(video.isFinishing());
	}
}
