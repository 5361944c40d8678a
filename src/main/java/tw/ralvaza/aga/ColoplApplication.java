/*
 * Application subclass that builds one Config when the process starts and hands it out through
 * getConfig.
 */
package tw.ralvaza.aga;

import android.app.Application;

import tw.ralvaza.config.Config;

public class ColoplApplication extends Application {

	private Config config;

	@Override
	public void onCreate() {
		super.onCreate();
		config = new Config(this);
	}

	public Config getConfig() {
		return config;
	}
}
