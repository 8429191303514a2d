// Stand-in for cocos2d-x's GL view (engine code): the state MEngineActivity reads.
package org.cocos2dx.lib;

import android.content.Context;
import android.opengl.GLSurfaceView;

import java.util.concurrent.atomic.AtomicBoolean;

public class Cocos2dxGLSurfaceView extends GLSurfaceView
{
	public final AtomicBoolean mPaused = new AtomicBoolean(true);
	public final Renderer mCocos2dxRenderer = new Renderer();
	public final GLThread mGLThread = new GLThread();

	public Cocos2dxGLSurfaceView(Context context)
	{
		super(context);
	}

	public static class Renderer
	{
		public int mWidthChanged;
		public int mHeightChanged;
	}

	public static class GLThread
	{
		public final EglHelper mEglHelper = new EglHelper();
	}

	public static class EglHelper
	{
		public int swaps;

		/**
		 * In this stub swap only counts calls, unlike GLSurfaceView's EglHelper, which calls
		 * eglSwapBuffers.
		 */
		public void swap()
		{
			swaps++;
		}
	}
}
