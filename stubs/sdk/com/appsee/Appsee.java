// Stand-in for the Appsee analytics SDK (not served): keeps what it is given.
package com.appsee;

import android.view.View;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;

/**
 * Nothing is recorded or sent: each call only keeps its arguments in public static fields.
 */
public class Appsee
{
	public static final List<String> events = new ArrayList<>();
	public static String apiKey, userId, screen;
	public static int frames;

	public static void start(String key) { apiKey = key; }

	public static void addEvent(String event) { events.add(event); }

	public static void addEvent(String event, Map<String, Object> properties) { events.add(event + " " + properties); }

	public static void startScreen(String name) { screen = name; }

	public static void setUserId(String id) { userId = id; }

	public static void onGLSurfaceChanged(View view, int width, int height) { frames = 0; }

	public static void onBeginRenderLoop() { frames = 0; }

	public static void appendGLFrame() { frames++; }
}
