// Stand-in for cocos2d-x's Cocos2dxActivity, engine code that is not rebuilt: an activity whose GL
// view runs queued work on its render thread; only the members MEngineActivity uses.
package org.cocos2dx.lib;

import android.app.Activity;
import android.os.Bundle;

public class Cocos2dxActivity extends Activity
{
	protected Cocos2dxGLSurfaceView mGLSurfaceView;

	@Override
	protected void onCreate(Bundle savedInstanceState)
	{
		super.onCreate(savedInstanceState);
		mGLSurfaceView = new Cocos2dxGLSurfaceView(this);
		setContentView(mGLSurfaceView);
	}

	@Override
	protected void onResume()
	{
		super.onResume();
		mGLSurfaceView.mPaused.set(false);
	}

	@Override
	protected void onPause()
	{
		mGLSurfaceView.mPaused.set(true);
		super.onPause();
	}

	/** The engine picks its orientation here; the stand-in keeps the manifest's. */
	public void ChangeOrientation()
	{
	}

	public void runOnGLThread(Runnable runnable)
	{
		mGLSurfaceView.queueEvent(runnable);
	}
}
