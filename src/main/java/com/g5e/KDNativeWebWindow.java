package com.g5e;

import android.app.Activity;
import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.net.Uri;
import android.os.Build;
import android.util.DisplayMetrics;
import android.view.KeyEvent;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.inputmethod.InputMethodManager;
import android.webkit.JavascriptInterface;
import android.webkit.RenderProcessGoneDetail;
import android.webkit.ValueCallback;
import android.webkit.WebResourceResponse;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.RelativeLayout;

import java.io.InputStream;
import java.nio.ByteBuffer;
import java.util.ArrayList;

public class KDNativeWebWindow extends WebView {
	static {
		// Runs once when the class loads and switches remote debugging of web contents on or off
		// for the whole process, based on the native flag.
		WebView.setWebContentsDebuggingEnabled(isDevToolsEnabled());
	}
	static native boolean isDevToolsEnabled();
	static native void dismissSplash(long splashHandle);
	static native long extendSplash();
	static native long fopen(String url);
	static native void fclose(long file);
	static native ByteBuffer fmmap(long file);
	static native void fmunmap(long file, ByteBuffer buffer);
	static native String guessMimeType(String url);
	static native Bitmap getClosePng(int densityDpi);
	static native void handlePageStarted(long nativeHandle);
	static native boolean handleUrlLoad(long nativeHandle, String url);
	static native void handleReceivedError(long nativeHandle, String errorMessage);
	static native void handlePageFinished(long nativeHandle);
	@JavascriptInterface
	public native void notify(String text);
	@JavascriptInterface
	public native void onScriptResult(long nativeHandle, String result);
	@JavascriptInterface
	public native void open(String url, String target);
	@JavascriptInterface
	public native void open(String url);

	private static Bitmap m_CloseButtonImage;
	protected boolean m_IsRealized;
	protected long m_NativeHandle;
	protected long m_SplashHandle;
	private boolean m_IsBackButtonDown;
	protected View m_Background = this;
	protected String m_CloseButtonURL;
	protected boolean m_IsScrollDisabled;

	/**
	 * A zero scriptHandle installs no callback, and the result is dropped. evaluateJavascript
	 * returns JSON, so a string result arrives in quotes. The callback strips the quotes and
	 * unescapes doubled backslashes and escaped quotes, so "a\"b" becomes a"b. Other escapes, and
	 * results that are not strings, are passed on as received.
	 */
	public void runScript(String script, long scriptHandle) {
		ValueCallback<String> callback = null;
		if (0 != scriptHandle)
			callback = result -> {
				if (null != result && result.startsWith("\"") && result.endsWith("\""))
					result = result.substring(1, result.length() - 1)
							.replace("\\\\", "\\").replace("\\\"", "\"");
				onScriptResult(scriptHandle, result);
			};
		evaluateJavascript(script, callback);
	}

	public void setOpaque(boolean opaque) {
		// ignore
	}

	public KDNativeWebWindow(Context context) {
		super(context);
		setScrollBarStyle(WebView.SCROLLBARS_OUTSIDE_OVERLAY);
		setBackgroundColor(0);
		final WebSettings settings = getSettings();
		settings.setDomStorageEnabled(true);
		settings.setJavaScriptEnabled(true);
		settings.setAllowFileAccess(true);
		// Pins text zoom at 100 percent, so the system font size setting does not rescale page
		// text.
		settings.setTextZoom(100);
		settings.setAllowFileAccessFromFileURLs(true);
		settings.setAllowUniversalAccessFromFileURLs(true);
		settings.setMediaPlaybackRequiresUserGesture(false);
		// On tablet displays, a token is inserted before the first closing parenthesis of the
		// default user agent string.
		if (KDUtils.isTabletDisplay(context))
			settings.setUserAgentString(settings.getUserAgentString()
					.replaceFirst("\\)", " like Xoom\\)"));

		setWebViewClient(new WebViewClient() {
			@Override
			public void onPageStarted(WebView view, String url, Bitmap favicon) {
				// route window.open through the native interface
				view.evaluateJavascript("window.open = window.external.open.bind(window.external)", null);
				handlePageStarted(m_NativeHandle);
			}

			@Override
			public WebResourceResponse shouldInterceptRequest(WebView view, String url) {
				// Other schemes get default WebView loading, and a kdfile URL that cannot be
				// opened or mapped falls back the same way.
				if (!url.startsWith("kdfile://"))
					return super.shouldInterceptRequest(view, url);
				// the file stays open and mapped until the stream is closed
				final long file = fopen(url);
				if (0 == file)
					return super.shouldInterceptRequest(view, url);
				final ByteBuffer buf = fmmap(file);
				if (null == buf) {
					// The file is closed here because no stream will exist to close it.
					fclose(file);
					return super.shouldInterceptRequest(view, url);
				}
				// Reads come straight from the mapped buffer, whose position advances with each
				// read; WebView closing the stream unmaps the buffer and closes the file.
				final InputStream stream = new InputStream() {
					@Override
					public void close() {
						fmunmap(file, buf);
						fclose(file);
					}

					@Override
					public int read() {
						if (!buf.hasRemaining())
							return -1;
						return buf.get() & 0xFF;
					}

					@Override
					public int read(byte[] b, int off, int len) {
						if (!buf.hasRemaining())
							return -1;
						// Copies at most the bytes left: a request for 4096 with 100 remaining
						// returns 100, and the next call returns -1.
						len = Math.min(len, buf.remaining());
						buf.get(b, off, len);
						return len;
					}

					@Override
					public int available() {
						return buf.remaining();
					}
				};
				// The encoding is passed as null, so only the guessed MIME type describes the
				// content.
				String mimeType = guessMimeType(url);
				return new WebResourceResponse(mimeType, null, stream);
			}

			@Override
			public boolean shouldOverrideUrlLoading(WebView view, String url) {
				// Native code decides the load; returning true stops the WebView from loading the
				// URL itself.
				return handleUrlLoad(m_NativeHandle, url);
			}

			@Override
			public boolean onRenderProcessGone(WebView view, RenderProcessGoneDetail detail) {
				// report the crashed render process to native code
				handleUrlLoad(m_NativeHandle, "error:crash");
				// Returning true tells the WebView the crash is handled, so the app process is not
				// terminated along with the renderer.
				return true;
			}

			@Override
			public void onPageFinished(WebView view, String url) {
				handlePageFinished(m_NativeHandle);
			}

			@Override
			public void onReceivedError(WebView view, int errorCode, String description, String failingUrl) {
				handleReceivedError(m_NativeHandle, description);
			}
		});
		// The interface name must match the window.external reference injected in onPageStarted.
		addJavascriptInterface(this, "external");
	}

	public KDNativeWebWindow(Context context, long nativeHandle) {
		this(context);
		m_NativeHandle = nativeHandle;
		// The splash is extended here and dismissed by the first onDraw, or by destroy() if no
		// draw happens.
		m_SplashHandle = extendSplash();
	}

	public KDNativeWebWindow(Context context, long nativeHandle, int splashType, int closeType,
			String closeURL) {
		this(context, nativeHandle);
		// Both types must be nonzero to get the backdrop; the 10/200 margins are 5 percent of each
		// screen dimension, for example 54 px on each side of a 1080 px wide screen.
		if (splashType != 0 && closeType != 0) {
			DisplayMetrics metrics = KDUtils.getDisplayMetrics(context);
			m_Background = new Background(context);
			RelativeLayout.LayoutParams params = new RelativeLayout.LayoutParams(
					RelativeLayout.LayoutParams.MATCH_PARENT,
					RelativeLayout.LayoutParams.MATCH_PARENT);
			params.leftMargin = params.rightMargin = metrics.widthPixels * 10 / 200;
			params.topMargin = params.bottomMargin = metrics.heightPixels * 10 / 200;
			((ViewGroup) m_Background).addView(this, params);
			m_CloseButtonURL = closeURL;
			// An empty close URL counts as absent, and no button is added.
			if (m_CloseButtonURL != null && m_CloseButtonURL.isEmpty())
				m_CloseButtonURL = null;
			if (m_CloseButtonURL == null)
				return;
			// The close bitmap is fetched once per process and shared by every window.
			if (null == m_CloseButtonImage) {
				m_CloseButtonImage = getClosePng(metrics.densityDpi);
			}
			ImageButton image = new ImageButton(getContext());
			image.setImageBitmap(m_CloseButtonImage);
			image.setScaleType(ImageView.ScaleType.CENTER_INSIDE);
			image.setBackgroundDrawable(null);
			image.setPadding(0, 0, 0, 0);
			image.setFocusable(false);
			// A tap reports the close URL to native code as a navigation.
			image.setOnClickListener(view -> handleUrlLoad(KDNativeWebWindow.this.m_NativeHandle, KDNativeWebWindow.this.m_CloseButtonURL));

			RelativeLayout.LayoutParams closeParams = new RelativeLayout.LayoutParams((ViewGroup.MarginLayoutParams) params);
			// The button is 32 dp square, for example 64 px at density 2.0. Moving each margin in
			// by half that size centres the button on the web view's top-right corner, so a 54 px
			// right margin becomes 22.
			closeParams.height = closeParams.width = Math.round(32.f * metrics.density);
			closeParams.leftMargin -= closeParams.width / 2;
			closeParams.topMargin -= closeParams.height / 2;
			closeParams.rightMargin -= closeParams.width / 2;
			closeParams.bottomMargin -= closeParams.height / 2;
			closeParams.addRule(RelativeLayout.ALIGN_PARENT_RIGHT);
			((ViewGroup) m_Background).addView(image, closeParams);
		}
	}

	@Override
	public void computeScroll() {
		if (m_IsScrollDisabled)
			return;
		super.computeScroll();
	}

	@Override
	public void destroy() {
		// Both handles are zeroed, so later callbacks pass zero; removing m_Background detaches
		// this view, and onDetachedFromWindow then schedules the WebView teardown.
		dismissSplash(m_SplashHandle);
		m_SplashHandle = m_NativeHandle = 0;
		if (hasFocus())
			((InputMethodManager) getContext().getSystemService(Context.INPUT_METHOD_SERVICE))
				.hideSoftInputFromWindow(getWindowToken(), 0, null);
		KDNativeActivity.removeContentView((Activity) getContext(), m_Background);
		m_IsRealized = false;
	}

	public void loadHtml(String html) {
		// A page linking to ui:close makes the back key report ui:close, unless a close URL was
		// already set.
		if (null == m_CloseButtonURL && html.contains("href='ui:close'"))
			m_CloseButtonURL = "ui:close";
		// Forces software rendering on one specific manufacturer and board pair.
		if ("Amazon".equals(Build.MANUFACTURER) && "saturn".equals(Build.BOARD))
			setLayerType(WebView.LAYER_TYPE_SOFTWARE, null);
		// The markup is URI-encoded because loadData treats its data as the body of a data URL.
		loadData(Uri.encode(html), "text/html;charset=UTF-8", null);
	}

	@Override
	protected void onDetachedFromWindow() {
		super.onDetachedFromWindow();
		// the WebView itself is destroyed shortly after it has been detached
		postDelayed(() -> {
			try {
				// Any throwable from the delayed teardown is printed and not rethrown.
				super.destroy();
			} catch (Throwable exception) {
				exception.printStackTrace();
			}
		}, 500);
	}

	@Override
	protected void onDraw(Canvas canvas) {
		// The first draw dismisses the splash once and marks the window realized, which also lets
		// touch input through.
		if (0 != m_SplashHandle) {
			dismissSplash(m_SplashHandle);
			m_SplashHandle = 0;
		}
		m_IsRealized = true;
		super.onDraw(canvas);
	}

	@Override
	public boolean onKeyDown(int keyCode, KeyEvent event) {
		if (KeyEvent.KEYCODE_BACK == keyCode) {
			// the back key is handled when it is released
			m_IsBackButtonDown = true;
			return true;
		}
		return super.onKeyDown(keyCode, event);
	}

	@Override
	public boolean onKeyUp(int keyCode, KeyEvent event) {
		// A key-up with no recorded back key-down goes to the WebView as usual.
		if (KeyEvent.KEYCODE_BACK == keyCode && m_IsBackButtonDown) {
			m_IsBackButtonDown = false;
			// Reports the close URL, or ui:back when there is none, as a navigation; native code's
			// answer becomes the key result.
			return handleUrlLoad(m_NativeHandle, m_CloseButtonURL == null ? "ui:back" : m_CloseButtonURL);
		} else {
			return super.onKeyUp(keyCode, event);
		}
	}

	@Override
	public boolean onTouchEvent(MotionEvent event) {
		// Touches are consumed and dropped until the first draw.
		if (!m_IsRealized)
			return true;
		return super.onTouchEvent(event);
	}

	@Override
	protected boolean overScrollBy(int deltaX, int deltaY, int scrollX, int scrollY, int scrollRangeX, int scrollRangeY, int maxOverScrollX, int maxOverScrollY, boolean isTouchEvent) {
		if (m_IsScrollDisabled)
			return false;
		return super.overScrollBy(deltaX, deltaY, scrollX, scrollY, scrollRangeX, scrollRangeY, maxOverScrollX, maxOverScrollY, isTouchEvent);
	}

	public void realize() {
		// Throws if already attached; adds either the backdrop or this web view itself.
		if (m_Background.getParent() != null)
			throw new Error("Window already realized");
		KDNativeActivity.addContentView((Activity) getContext(), m_Background);
		requestFocus();
	}

	@Override
	public void scrollTo(int x, int y) {
		if (m_IsScrollDisabled)
			return;
		super.scrollTo(x, y);
	}

	/**
	 * Also hides the scrollbars and the over-scroll effect; while disabled, computeScroll,
	 * scrollTo and overScrollBy do nothing. Returns its argument.
	 */
	public boolean setScrollingEnabled(boolean enabled) {
		setHorizontalScrollBarEnabled(enabled);
		setVerticalScrollBarEnabled(enabled);
		setOverScrollMode(enabled ? View.OVER_SCROLL_IF_CONTENT_SCROLLS : View.OVER_SCROLL_NEVER);
		m_IsScrollDisabled = !enabled;
		return enabled;
	}

	// dimmed backdrop that keeps focus away from the views beneath it
	private static class Background extends RelativeLayout {
		/**
		 * Lists only the sibling groups whose focusability this view changed, so detaching
		 * restores those and no others.
		 */
		private final ArrayList<ViewGroup> m_BlockedSiblings = new ArrayList<>();

		public Background(Context context) {
			super(context);
			setBackgroundColor(0xBF000000);
			// Being clickable lets the backdrop take touches outside the web view instead of
			// passing them to the views beneath.
			setClickable(true);
		}

		@Override
		protected void onAttachedToWindow() {
			super.onAttachedToWindow();
			if (!(getParent() instanceof ViewGroup))
				return;
			final ViewGroup parent = (ViewGroup) getParent();
			if (null == parent)
				return;
			// Walks the children added before this view, which lie beneath it, and blocks
			// descendant focus in groups that have focusable content; siblings that are not groups
			// are left unchanged.
			for (int i = 0; i != parent.getChildCount(); i++) {
				final View sibling = parent.getChildAt(i);
				if (sibling == this)
					break;
				if (!sibling.hasFocusable())
					continue;
				if (sibling instanceof ViewGroup) {
					final ViewGroup viewGroup = (ViewGroup) sibling;
					if (ViewGroup.FOCUS_BLOCK_DESCENDANTS != viewGroup.getDescendantFocusability()) {
						viewGroup.setDescendantFocusability(ViewGroup.FOCUS_BLOCK_DESCENDANTS);
						m_BlockedSiblings.add(viewGroup);
					}
				}
			}
		}

		@Override
		protected void onDetachedFromWindow() {
			super.onDetachedFromWindow();
			for (ViewGroup viewGroup : m_BlockedSiblings) {
				// Each recorded group is set to FOCUS_AFTER_DESCENDANTS and the list is emptied,
				// so a later attach records its groups afresh.
				viewGroup.setDescendantFocusability(ViewGroup.FOCUS_AFTER_DESCENDANTS);
			}
			m_BlockedSiblings.clear();
		}
	}
}
