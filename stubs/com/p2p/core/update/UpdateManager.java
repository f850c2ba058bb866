// Stand-in for the update server (it can't be had here): the latest version, its notes and the file it
// serves come from update-server.properties on the class path (stubs/), or from the settings file the
// system property "updateserver.settings" names.
package com.p2p.core.update;

import android.os.Environment;
import android.os.Handler;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.net.URL;
import java.net.URLConnection;
import java.nio.charset.StandardCharsets;
import java.util.Properties;

/**
 * Settings keys: version (latest version name), notes (its release notes as HTML), file (the served
 * file, relative to the settings file). The settings are read again on every request.
 */
public class UpdateManager {
	public static final String SETTINGS_PROPERTY = "updateserver.settings";
	private static final String SETTINGS_RESOURCE = "update-server.properties";

	private static UpdateManager manager;
	private volatile boolean isCancel;

	private UpdateManager() {
	}

	public static synchronized UpdateManager getInstance() {
		if (manager == null) {
			manager = new UpdateManager();
		}
		return manager;
	}

	public String getLatestVersion() {
		return readSettings().getProperty("version");
	}

	public String getUpdateDescription() {
		return readSettings().getProperty("notes");
	}

	public void cancelDown() {
		isCancel = true;
	}

	/**
	 * Copies the served file to <external storage>/dir/fileName: what=17 with the percent in arg1,
	 * then 18 when done or 19 when it failed. A cancelled download sends nothing more and leaves no
	 * file.
	 */
	public void downloadApk(Handler handler, String dir, String fileName) {
		isCancel = false;
		File file = new File(new File(Environment.getExternalStorageDirectory(), dir), fileName);
		try {
			URLConnection connection = new URL(settingsUrl(), readSettings().getProperty("file")).openConnection();
			long total = connection.getContentLengthLong();
			file.getParentFile().mkdirs();
			try (InputStream in = connection.getInputStream(); OutputStream out = new FileOutputStream(file)) {
				byte[] buffer = new byte[4096];
				long done = 0;
				int lastPercent = -1;
				int count;
				while ((count = in.read(buffer)) != -1) {
					if (isCancel) {
						break;
					}
					out.write(buffer, 0, count);
					done += count;
					int percent = (int) (done * 100 / total);
					if (percent != lastPercent) {
						lastPercent = percent;
						handler.obtainMessage(17, percent, 0).sendToTarget();
					}
				}
			}
			if (isCancel) {
				file.delete();
				return;
			}
			handler.sendEmptyMessage(18);
		} catch (IOException e) {
			file.delete();
			handler.sendEmptyMessage(19);
		}
	}

	private URL settingsUrl() throws IOException {
		String path = System.getProperty(SETTINGS_PROPERTY);
		if (path != null) {
			return new File(path).toURI().toURL();
		}
		return UpdateManager.class.getClassLoader().getResource(SETTINGS_RESOURCE);
	}

	private Properties readSettings() {
		Properties settings = new Properties();
		try (InputStream in = settingsUrl().openStream()) {
			settings.load(new InputStreamReader(in, StandardCharsets.UTF_8));
		} catch (IOException e) {
			throw new RuntimeException(e);
		}
		return settings;
	}
}
