/*
 * Resolves the app's folder at <external storage root>/Android/data/<package name> and creates it
 * when missing.
 */
package com.lanrelor.telva.utils;

import android.content.Context;
import android.os.Environment;

import java.io.File;

public class FileUtils {

	public static String getMyDirectory(Context ctx){
		
		
		String paqueteAplicacion = ctx.getApplicationInfo().packageName;
		File file = new File(Environment.getExternalStorageDirectory() + "/Android/data/" + paqueteAplicacion + "/");
		String rutaCompleta = file.getAbsolutePath();
		return rutaCompleta;
	}
	
	public static boolean createMyDirectory(Context ctx){
		String pathTemporal = FileUtils.getMyDirectory(ctx);

		File projDir = new File(pathTemporal);
		// Returns true if the folder already existed or if mkdirs created it along with any
		// missing parents.
		return projDir.exists() || projDir.mkdirs();
	}

}
