/*
 * Stand-in for Unity's player (the engine is not part of this project). It is a plain view that
 * takes the calls StartActivity forwards, and UnitySendMessage prints each message to the game's
 * scripts and keeps it, so that the start and the tests can read what the game would hear.
 */
package com.unity3d.player;

import android.app.Activity;
import android.content.res.Configuration;
import android.os.Bundle;
import android.view.InputEvent;
import android.view.KeyEvent;
import android.view.View;
import android.widget.FrameLayout;

import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

public class UnityPlayer extends FrameLayout {

	public static Activity currentActivity;

	/** Every message sent, as "object method message", oldest first. */
	public static final List<String> messages = new CopyOnWriteArrayList<String>();

	private final Bundle settings = new Bundle();

	public UnityPlayer(Activity activity) {
		super(activity);
		currentActivity = activity;
	}

	public static void UnitySendMessage(String gameObject, String method, String message) {
		String line = gameObject + " " + method + " " + message;
		System.out.println("UnitySendMessage " + line);
		messages.add(line);
	}

	public View getView() {
		return this;
	}

	public Bundle getSettings() {
		return settings;
	}

	public void resume() {
	}

	public void pause() {
	}

	public void windowFocusChanged(boolean hasFocus) {
	}

	public void configurationChanged(Configuration configuration) {
	}

	public boolean injectEvent(InputEvent event) {
		return true;
	}

	@Override
	public boolean onKeyDown(int keyCode, KeyEvent event) {
		return true;
	}

	@Override
	public boolean onKeyUp(int keyCode, KeyEvent event) {
		return true;
	}
}
