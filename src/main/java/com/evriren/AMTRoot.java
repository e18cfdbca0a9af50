/*
 * Bridges a native game engine and the Android activity in both directions. The native methods let
 * Java push lifecycle, input, network, purchase, ad, social and game-service results into the
 * engine. The engine calls the static Java methods to reach platform services. Most of these
 * methods return early or return a default when msActivity is null, and many post their work to
 * the UI thread. Each posted runnable checks msActivity again before using it. The int
 * cbAddress/callbackId values are opaque to Java and travel unchanged from a request to its
 * callback. renderText and createTextFieldImpl read msFonts without a null check, so initFonts
 * must run before either of them.
 */
package com.evriren;

import android.annotation.SuppressLint;
import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.res.AssetManager;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Typeface;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.net.Uri;
import android.os.Build;
import android.os.Handler;
import android.os.StatFs;
import android.os.SystemClock;
import android.text.TextPaint;
import android.util.Log;
import android.view.MotionEvent;
import android.view.ViewTreeObserver;
import android.widget.RelativeLayout;

import java.io.IOException;
import java.io.RandomAccessFile;
import java.nio.charset.Charset;
import java.util.Hashtable;
import java.util.Locale;
import java.util.TimeZone;
import java.util.UUID;
import java.util.concurrent.TimeUnit;

public class AMTRoot
{
	/**
	 * getNetType sends ordinal() values to the engine, so the order of these constants is the wire
	 * value: ntNoNet is 0, ntWiFi 1, nt3G 2, ntUnknown 3. Reordering them changes the numbers the
	 * engine sees. numNetTypes has the ordinal 5, which equals the count of constants before it.
	 */
	public enum NetworkType
	{
		ntNoNet,
		ntWiFi,
		nt3G,
		ntUnknown,
		ntLAN,
		numNetTypes
	}
	/**
	 * The activity that is current right now, set by the constructor and cleared by onDestroy.
	 * Java reads it from several threads without any locking.
	 */
	private static AMTActivity msActivity;
	/**
	 * Typefaces keyed by their asset file name with the extension removed. It stays null until
	 * initFonts reaches the allocation.
	 */
	private static Hashtable<String, Typeface> msFonts;
	/**
	 * The single output surface for renderText. It is recycled and replaced only when the size or
	 * pixel format changes.
	 */
	private static Bitmap msTextBitmap;
	/** Whether msTextBitmap was asked for as ARGB_4444. */
	private static boolean msTextBitmapIs4444;
	/**
	 * Three ints per line: start char, end char (exclusive) and width in whole pixels. A negative
	 * width marks the line that gets the ellipsis.
	 */
	private static int msLineInfos[] = new int[AMTRoot.MaxTextLinesCount * 3];
	/**
	 * This paint is shared across renderText calls, so any setting a call does not overwrite
	 * carries over to the next call. For example, an unknown font name keeps the previous
	 * typeface.
	 */
	private static TextPaint msTextPaint = new TextPaint();
	/**
	 * Decodes the bytes passed from native in renderText; UTF-32LE is chosen instead when the
	 * caller sets utf32Encoding.
	 */
	private static Charset msUTF8Charset = Charset.forName("UTF-8");
	private static Charset msUTF32Charset = Charset.forName("UTF-32LE");
	/**
	 * Caps how many lines one layout pass may produce. Exceeding it aborts the render instead of
	 * dropping the extra lines.
	 */
	private static final int MaxTextLinesCount = 128;
	private static final String EllipsisText = "...";

	/**
	 * Native engine entry points that Java calls to start, drive and stop the engine and to
	 * forward surface, text, touch and back-button events.
	 */
	public static native boolean init(String appKey, String appSecret, String bundleId, String version, String deviceId, String locale, String country, String userAgent, String userDocPath, String tmpDocPath, float scale, boolean verbose);
	public static native void process();
	public static native void shutdown();
    public static native void onSurfaceChanged(int w, int d);
    public static native void onTextEntered(String text, int destId, boolean ended);
    public static native void onInputEvent(float[] x, int xCount, float[] y, int yCount, int type);
	public static native void onBackBtnPressed();
    public static native int multiplayerNeedRunInBg();

	public static native void onMessageBoxClosed(int cbAddress);

	/**
	 * Result callbacks into the engine. Each int address parameter is the value the engine gave to
	 * the matching request method, handed back unchanged.
	 */
	public static native boolean onDownloadProgress(String url, int cbAddress, int currLen, int totalLen);
	public static native boolean onDownloadStreaming(String url, int cbAddress, byte[] data, int size);
	public static native void onDownloadComplete(String url, int cbAddress, byte[] data, int size);
	public static native void onRequestDataSizeComplete(String url, int size, int cbAddress);
	public static native void onSendComplete(byte[] data, int size, int cbAddress);
	public static native void onFacebookResult(boolean success, int cbAddress, byte[] data, int size);
	public static native void onPurchaseRequestProductInfoFinish(String[] ids, String[] names, String[] prices, boolean[] valid, int address);
	public static native void onPurchaseFinish(String[] ids, int[] codes, String[] messages, byte[][] receipts, int address);
	public static native void onPurchaseConsumed(String id, boolean success, String message, int address);
	public static native void onRegisterPushNotification(boolean success, String message, int address);
	public static native void onReceivePushNotification(String message);
	public static native void onReceiveLocalNotification(int id);
	public static native void onGameCenterLoggedInStatusChanged(boolean isLoggedIn, boolean cancelled, int address);
	public static native void onGameCenterGetFriendsComplete(String data, int address);
	public static native void onGameCenterLoadAchievementsComplete(boolean success, String[] identifiers, String[] titles, String[] texts, double[] percentages, boolean[] isCompleted, boolean[] isHidden, int address);
	public static native void onGameCenterAchievementUpdated(boolean success, String identifier, int address);
	public static native void onGameCenterLoadGameFinished(byte[] data, String error, int address);
	public static native void onGameCenterSaveGameFinished(boolean success, String error, int address);
	public static native void onRenderTextComplete(Bitmap bitmap, int w, int d);
	public static native String getAdServiceParams(int type);
	public static native void onAdPrepared(int type, boolean success, int address);
	public static native void onAdReward(int type, int reward, int address);
	public static native void onActivate();
	public static native void onDeactivate();
	public static native void onEnterBackground();
	public static native void onResumeForeground();
	public static native int makeGSRequest(String serviceURL, String requestXML);
	public static native void cancelGSRequest(int id);
	public static native boolean isAmazonBuild();

	/**
	 * Stores the activity in a static field, so constructing a new instance replaces the activity
	 * that every static method uses.
	 */
	public AMTRoot(AMTActivity currActivity) {
		msActivity = currActivity;
	}

	/**
	 * Clears the shared state only when the activity being destroyed is still the current one. A
	 * newer activity that has already constructed its own AMTRoot keeps its state. The text bitmap
	 * is recycled here, not just dropped.
	 */
	public void onDestroy(AMTActivity currActivity)
	{
		if (msActivity == currActivity) {
			msActivity = null;
			msFonts = null;
			if (msTextBitmap != null)
				msTextBitmap.recycle();
			msTextBitmap = null;
		}
	}

	/**
	 * Creates a Typeface for each file under assets/fonts and keys it by the text before the last
	 * dot, so "Title.ttf" becomes "Title". A name without a dot makes substring throw. That
	 * exception is caught and logged, which leaves only the fonts loaded before it in the table.
	 */
	public static void initFonts(final AssetManager assetManager) {
		try {
			String fontNames[] = assetManager.list("fonts");
			msFonts = new Hashtable<String, Typeface>(fontNames.length);
			for (int i = 0; i < fontNames.length; ++i) {
				final String fontName = fontNames[i];
				Typeface tf = Typeface.createFromAsset(assetManager, "fonts/" + fontName);
				String keyName = fontName.substring(0, fontName.lastIndexOf('.'));
				msFonts.put(keyName, tf);
			}
		}
		catch (Exception e) {
			AMTActivity.log("AMTRoot", "initFonts failed: " + e.getMessage());
		}
	}

	/**
	 * Decodes the text, wraps it into lines no wider than maxWidth and lowers the font size by one
	 * per pass until the block fits maxHeight. When ellipsis is set, it may instead truncate the
	 * last line that fits. It draws the lines into the shared bitmap and hands it to the engine
	 * through onRenderTextComplete, synchronously on the calling thread. It returns true only
	 * after that callback; it returns false for no activity, empty or blank text, or a layout that
	 * overflows the line table.
	 */
	public static boolean renderText(byte[] textBytes, boolean utf32Encoding, int maxWidth, String fontName, int fontSize, int fontColor, int underline, int maxHeight, boolean alignCenter, boolean is4444Image, boolean ellipsis, boolean canbeEnlarged)
	{
		if (msActivity == null)
			return false;
		// A maxHeight of 0 or less does not mean unlimited; 1024 is used as the limit instead.
		float maxHeightF = maxHeight > 0 ? maxHeight : 1024.0f;
		Typeface tf = msFonts.get(fontName);
		if (tf != null) {
			msTextPaint.setTypeface(tf);
		}
		msTextPaint.setAntiAlias(true);
		msTextPaint.setSubpixelText(true);
		// Only the low 24 bits are used and alpha is forced to opaque, so 0x80FF0000 draws opaque
		// red.
		msTextPaint.setARGB(0xFF, (fontColor >> 16) & 0xFF, (fontColor >> 8) & 0xFF, fontColor & 0xFF);
		msTextPaint.setUnderlineText(underline > 0);
		String text = new String(textBytes, utf32Encoding ? msUTF32Charset : msUTF8Charset);
		int numLines = 0;
		float fontSpacing = 0;
		int totalWidth = 0;
		int totalHeight = 0;
		// This holds the size for the next pass, because it is decremented right after
		// setTextSize. The value -1 is reserved as the failure flag that the layout sets.
		int attempt = fontSize;
		// Widths are indexed by UTF-16 char index, the same indices that msLineInfos stores and
		// that drawText uses later.
		float textWidths[] = new float[text.length()];
		if (text.length() > 0) {
			// Shrink the font size until the text fits the height.
			while (true) {
				msTextPaint.setTextSize(attempt);
				--attempt;
				fontSpacing = msTextPaint.getFontSpacing();
				int textWidthsCount = msTextPaint.getTextWidths(text, textWidths);
				int lineStart = 0;
				numLines = 0;
				totalWidth = 0;
				while (lineStart < textWidthsCount) {
					int breakChar = lineStart;
					float width = 0;
					// Holds the index of the most recent space on the current line, and the line
					// width up to that space, for breaking back to a word boundary.
					int lastBreakChar = -1;
					float lastBreakWidth = 0;
					while (breakChar < textWidthsCount) {
						char currChar = text.charAt(breakChar);
						if (currChar == '\n') {
							++breakChar;
							break;
						}
						if (currChar == ' ') {
							lastBreakChar = breakChar;
							lastBreakWidth = width;
						}
						float nextWidth = width + textWidths[breakChar];
						// Wrapping is off when maxWidth is 0 or less. The width is truncated
						// before the comparison, so 100.7 still fits a maxWidth of 100.
						if ((int)nextWidth <= maxWidth || maxWidth <= 0) {
							++breakChar;
							width = nextWidth;
							continue;
						}
						// Take "aaa bbb" with each char 10 px wide and maxWidth 50. The chars
						// "aaa" reach 30, the space is recorded at index 3 with width 30, and the
						// first "b" reaches 50. The second "b" would make 60, so the line resets
						// to 30, absorbs the space (40) and ends at index 4. Trailing-space
						// trimming below then gives the line the range [0,3) and width 30.
						if (lastBreakChar >= 0) {
							// Break at the last space and take the following spaces into this line.
							width = lastBreakWidth;
							for (; lastBreakChar < textWidthsCount; ++lastBreakChar) {
								currChar = text.charAt(lastBreakChar);
								if (currChar == '\n') {
									++lastBreakChar;
									break;
								}
								if (currChar != ' ') {
									break;
								}
								width += textWidths[lastBreakChar];
							}
							breakChar = lastBreakChar;
						}
						else if (width == 0) {
							// A single character wider than the line still takes a whole line.
							++breakChar;
							width = maxWidth;
						}
						// With no space seen and some width already used, the line ends before the
						// overflowing character, so the word is split across lines.
						break;
					}
					// Reaching the statements after this block, because the table is full or no
					// character was consumed, sets attempt to -1. That ends the shrink loop, and
					// the render fails.
					if (breakChar != lineStart) {
						if (numLines < MaxTextLinesCount) {
							// Centred text drops its leading spaces so that they do not push the
							// visible text off centre.
							if (alignCenter) {
								while (lineStart < breakChar && text.charAt(lineStart) == ' ') {
									width -= textWidths[lineStart];
									++lineStart;
								}
							}
							int endChar = breakChar;
							// Spaces are removed from both the range and the width. A newline is
							// removed only from the range, because its width was never added to
							// the line.
							while (lineStart < endChar) {
								char currChar = text.charAt(endChar - 1);
								if (currChar == ' ') {
									--endChar;
									width -= textWidths[endChar];
								}
								else if (currChar == '\n') {
									--endChar;
								}
								else {
									break;
								}
							}
							int index = numLines * 3;
							msLineInfos[index + 0] = lineStart;
							msLineInfos[index + 1] = endChar;
							msLineInfos[index + 2] = (int)Math.ceil(width);
							++numLines;
							totalWidth = Math.max(totalWidth, msLineInfos[index + 2]);
							// The next line starts at breakChar, not at endChar, so trimmed spaces
							// and newlines are not laid out again.
							lineStart = breakChar;
							continue;
						}
						Log.e("text", "Too many lines in text");
					}
					attempt = -1;
					break;
				}
				// Height is lines times spacing, rounded up; for example, 3 lines at 18.5 px give
				// 56.
				totalHeight = (int)Math.ceil(numLines * fontSpacing);
				// Keeps as many whole lines as fit the height: with maxHeight 50 and spacing 18.5,
				// that is 2. It then shortens the second line so that its kept prefix plus "..."
				// fits maxWidth.
				if (ellipsis && totalHeight > maxHeightF) {
					// Fit last line.
					int removeLineNum = (int)(maxHeightF / fontSpacing);
					if (removeLineNum > 0) {
						float calcWidth = msTextPaint.measureText(EllipsisText);
						int removeLineOffset = (removeLineNum - 1) * 3;
						int lastLineStart = msLineInfos[removeLineOffset];
						int lastLineEnd = msLineInfos[removeLineOffset + 1];
						// Starts from the width of the ellipsis and adds characters from the start
						// of the line while the total stays within maxWidth. lastLineStart ends as
						// the exclusive end of the kept prefix.
						while (lastLineStart < lastLineEnd) {
							float currWidth = textWidths[lastLineStart] + calcWidth;
							if (maxWidth < currWidth) {
								break;
							}
							++lastLineStart;
							calcWidth = currWidth;
						}
						// When the ellipsis alone is wider than maxWidth, or not even one line
						// fits the height, nothing is truncated and the loop tries the next
						// smaller font size.
						if (calcWidth <= maxWidth) {
							msLineInfos[removeLineOffset + 1] = lastLineStart;
							msLineInfos[removeLineOffset + 2] = (int)Math.ceil(calcWidth);
							numLines = removeLineNum;
							totalHeight = (int)Math.ceil(numLines * fontSpacing);
							totalWidth = 0;
							// Width is recomputed over the kept lines only, because dropped lines
							// may have been the widest.
							for (int i = 0; i < numLines; ++i) {
								totalWidth = Math.max(totalWidth, msLineInfos[i * 3 + 2]);
							}
							// A negative width marks the line that gets the ellipsis.
							msLineInfos[removeLineOffset + 2] = -msLineInfos[removeLineOffset + 2];
							break;
						}
					}
				}
				// Another pass runs only while the text is too tall and attempt is still positive.
				// When the pass at size 1 is still too tall, attempt becomes 0 and the loop stops,
				// so the text is drawn taller than maxHeight.
				if (!(totalHeight > maxHeightF) || attempt <= 0) {
					break;
				}
			}
		}
		// Empty text never enters the loop, so attempt keeps fontSize, the width stays 0 and the
		// method returns false without this log.
		if (attempt < 0) {
			Log.e("text", "Couldn't render text");
			totalWidth = 0;
			totalHeight = 0;
		}
		// Text made only of spaces or newlines yields lines of width 0, so nothing is drawn and
		// the method returns false.
		if (totalWidth > 0 && totalHeight > 0) {
			int surfW = totalWidth;
			int surfH = totalHeight;
			if (canbeEnlarged) {
				// Each side rounds up to a power of two, so 100×30 becomes a 128×32 surface. The
				// engine is still told the used size, 100×30.
				surfW = (int)Math.pow(2, Math.ceil(Math.log(totalWidth) / Math.log(2)));
				surfH = (int)Math.pow(2, Math.ceil(Math.log(totalHeight) / Math.log(2)));
			}
			// The bitmap is reused when the size and format match, so its pixels are only valid
			// until the next renderText call overwrites them.
			if (msTextBitmap == null || msTextBitmap.getWidth() != surfW || msTextBitmap.getHeight() != surfH || msTextBitmapIs4444 != is4444Image) {
				if (msTextBitmap != null)
					msTextBitmap.recycle();
				msTextBitmap = Bitmap.createBitmap(surfW, surfH, is4444Image ? Bitmap.Config.ARGB_4444 : Bitmap.Config.ARGB_8888);
				msTextBitmapIs4444 = is4444Image;
			}
			Canvas c = new Canvas(msTextBitmap);
			msTextBitmap.eraseColor(0);
			// ascent() is negative above the baseline, so the baseline of line i sits at -ascent
			// plus i line spacings.
			final float fontAscent = -msTextPaint.ascent();
			for (int i = 0; i < numLines; ++i) {
				int index = i * 3;
				int startChar = msLineInfos[index];
				int endChar = msLineInfos[index + 1];
				float lineWidth = msLineInfos[index + 2];
				// The negative width that marks the truncated line is restored to positive before
				// use. That line is drawn even when its kept range is empty, in which case it
				// shows only "...".
				boolean lineCanTruncate = lineWidth < 0;
				if (endChar <= startChar && !lineCanTruncate) {
					continue;
				}
				if (lineCanTruncate) {
					lineWidth = -lineWidth;
				}
				float lineXOffset = 0;
				if (alignCenter) {
					// Lines are centred within the widest line, not within the possibly larger
					// power-of-two surface.
					lineXOffset = (totalWidth - lineWidth) * 0.5f;
				}
				float lineYOffset = fontAscent + i * fontSpacing;
				if (lineCanTruncate) {
					String lineText = text.substring(startChar, endChar) + EllipsisText;
					c.drawText(lineText, 0, lineText.length(), lineXOffset, lineYOffset, msTextPaint);
				}
				else {
					c.drawText(text, startChar, endChar, lineXOffset, lineYOffset, msTextPaint);
				}
			}
			// The engine receives the shared bitmap synchronously on the thread that called
			// renderText.
			onRenderTextComplete(msTextBitmap, totalWidth, totalHeight);
			return true;
		}
		return false;
	}

	/**
	 * Shows a dialog that cannot be cancelled, with a single OK button, on the UI thread. A
	 * cbAddress of 0 means that no close callback is wanted. When the game-service UI is visible
	 * and a callback is wanted, no dialog appears and onMessageBoxClosed fires at once, as if the
	 * user had pressed OK.
	 */
	public static void showMessageBox(final String title, final String message, final int cbAddress)
	{
		if (msActivity == null)
			return;
		msActivity.runOnUiThread(new Runnable()
		{
			@Override
			public void run()
			{
				if (msActivity == null)
					return;
				AlertDialog.Builder dialog = new AlertDialog.Builder(msActivity);
				dialog.setTitle(title);
				dialog.setMessage(message);
				dialog.setCancelable(false);
				if (cbAddress == 0) {
					dialog.setPositiveButton("OK", null);
				}
				else {
					dialog.setPositiveButton("OK", new DialogInterface.OnClickListener()
					{
						@Override
						public void onClick(DialogInterface dialog, int id)
						{
							if (msActivity == null)
								return;
							// The close callback is delivered on the game thread, not on the UI
							// thread where the click happened.
							msActivity.runInGameThread(new Runnable()
							{
								@Override
								public void run()
								{
									AMTRoot.onMessageBoxClosed(cbAddress);
								}
							});
						}
					});
				}
				if (msActivity.getGameCenter() != null && msActivity.getGameCenter().isUIVisible() && cbAddress != 0) {
					msActivity.runInGameThread(new Runnable()
					{
						@Override
						public void run()
						{
							AMTRoot.onMessageBoxClosed(cbAddress);
						}
					});
				}
				else {
					dialog.show();
				}
			}
		});
	}

	/**
	 * The download task is created and started on the UI thread. Results reach the engine through
	 * the complete, progress and streaming callback addresses passed here.
	 */
	public static void loadDataFromURLAsync(final String url, final int completeCbAddress, final int progressCbAddress, final int streamCbAddress, final String postData)
	{
		if (msActivity == null)
			return;

		msActivity.runOnUiThread(new Runnable()
		{
			@Override
			public void run()
			{
				new DownloadTask(url, completeCbAddress, progressCbAddress, streamCbAddress, postData).execute();
			}
		});
	}

	/**
	 * Queues a request for the size of the resource at url; the result is reported through
	 * cbAddress.
	 */
	public static void requestDataSizeFromURLAsync(final String url, final int cbAddress)
	{
		if (msActivity == null)
			return;

		msActivity.runOnUiThread(new Runnable()
		{
			@Override
			public void run()
			{
				new RequestDataSizeTask(url, cbAddress).execute();
			}
		});
	}

	/**
	 * The data array is captured as is and read later by the task, so the caller must not reuse it
	 * until the send completes.
	 */
	public static void sendDataAsync(final String url, final byte[] data, final int completeCbAddress)
	{
		if (msActivity == null)
			return;

		msActivity.runOnUiThread(new Runnable()
		{
			@Override
			public void run()
			{
				new SendTask(url, data, completeCbAddress).execute();
			}
		});
	}

	/**
	 * Runs on the caller's thread. Failures such as no app able to handle the link are logged and
	 * not rethrown.
	 */
	public static void openURL(final String url)
	{
		if (msActivity == null)
			return;
		try {
			Intent browser = new Intent(Intent.ACTION_VIEW);
			browser.setData(Uri.parse(url));
			msActivity.startActivity(browser);
		}
		catch (final Exception e) {
			AMTActivity.log("AMTRoot", "Fail to open URL: " + e.getLocalizedMessage());
		}
	}
	
	/**
	 * Returns true once the app chooser is launched, not when any mail is sent. Unlike openURL,
	 * exceptions from startActivity are not caught here.
	 */
	public static boolean sendEmail(final String email, final String subject, final String text)
	{
		if (msActivity == null)
			return false;

		Intent sendEmailIntent = new Intent(Intent.ACTION_SEND);
		sendEmailIntent.setType("message/rfc822");
		sendEmailIntent.putExtra(Intent.EXTRA_EMAIL, new String[]{email});
		sendEmailIntent.putExtra(android.content.Intent.EXTRA_SUBJECT, subject);
		sendEmailIntent.putExtra(android.content.Intent.EXTRA_TEXT, text);
		msActivity.startActivity(Intent.createChooser(sendEmailIntent, "Select email application."));
		return true;
	}
	
	public static void onInitialLoadingComplete() {
		if (msActivity != null)
			msActivity.onInitialLoadingComplete();
	}
	
	public static void onInitialLoadingProgress(final int percents) {
		if (msActivity != null)
			msActivity.onInitialLoadingProgress(percents);
	}
	
	/**
	 * Must run on the UI thread; createTextField posts it there. The field is placed at (x, y)
	 * with width w, and its height wraps its content. After 200 ms a synthetic tap at the field's
	 * origin is dispatched and all text is selected. 500 ms after that, the field is brought to
	 * the front.
	 */
	public static void createTextFieldImpl(final int x, final int y, final int w, final int h, final String fontName,
										   final int fontSize, final int maxLen, final String defStr,
										   final int fontColor, final int destId,
										   final int keyboardType, final boolean adjustSize,
										   final boolean constrained, final boolean capitalization) {
		if (msActivity == null)
			return;

		Typeface font = msFonts.get(fontName);
		final MyTextField tv = new MyTextField(msActivity, font, fontSize, maxLen, defStr, fontColor, destId, keyboardType, adjustSize, constrained, capitalization);
		RelativeLayout rl = msActivity.findViewById(msActivity.getRValue("id.myLayout"));
		final RelativeLayout.LayoutParams lp = new RelativeLayout.LayoutParams(w, RelativeLayout.LayoutParams.WRAP_CONTENT);
		lp.leftMargin = x;
		lp.topMargin = y;
		rl.addView(tv, lp);
		
		final ViewTreeObserver vto = tv.getViewTreeObserver();
		vto.addOnGlobalLayoutListener(new ViewTreeObserver.OnGlobalLayoutListener()
		{
			@SuppressWarnings("deprecation")
			@Override
			public void onGlobalLayout()
			{
				// Center the field vertically once its real height is known.
				int textFieldHeight = tv.getHeight();
				// The field is centred inside the requested height. For example, with h 60 and a
				// laid-out height of 40, the field moves down by 10. A field taller than h moves
				// up instead.
				lp.topMargin += (h - textFieldHeight) / 2;
				tv.setLayoutParams(lp);
				// The listener removes itself so that later layouts do not keep adding to
				// topMargin.
				vto.removeGlobalOnLayoutListener(this);
			}
		});
		new Handler().postDelayed(new Runnable()
		{
			public void run()
			{
				tv.dispatchTouchEvent(MotionEvent.obtain(SystemClock.uptimeMillis(), SystemClock.uptimeMillis(), MotionEvent.ACTION_DOWN, 0, 0, 0));
				tv.dispatchTouchEvent(MotionEvent.obtain(SystemClock.uptimeMillis(), SystemClock.uptimeMillis(), MotionEvent.ACTION_UP, 0, 0, 0));
				tv.selectAll();
				new Handler().postDelayed(new Runnable()
				{
					public void run()
					{
						tv.bringToFront();
					}
				}, 500);
			}
		}, 200);
	}

	/**
	 * Returns true as soon as the removal is queued on the UI thread.
	 */
	public static boolean removeTextFieldForced()
	{
		if (msActivity == null)
			return false;

		msActivity.runOnUiThread(new Runnable()
		{
			@Override
			public void run()
			{
				MyTextField.removeForced();
			}
		});
		return true;
	}
	
	/**
	 * Returns true once the creation is queued, before the field exists. Creation still fails
	 * later if msFonts is null.
	 */
	public static boolean createTextField(final int x, final int y, final int w, final int h,
										  final String fontName, final int fontSize,
										  final int maxLen, final String defStr, final int fontColor,
										  final int destId, final int keyboardType,
										  final boolean adjustSize, final boolean constrained,
										  final boolean capitalization, final boolean dummy)
	{
		if (msActivity == null)
			return false;
		
		msActivity.runOnUiThread(new Runnable()
		{
			@Override
			public void run()
			{
				createTextFieldImpl(x, y, w, h, fontName, fontSize, maxLen, defStr, fontColor, destId, keyboardType, adjustSize, constrained, capitalization);
			}
		});
		return true;
	}

	/**
	 * Like the other purchase wrappers, this posts to the UI thread and checks msActivity again
	 * there, because the activity can be destroyed in between. A true return only means that the
	 * request was queued; the outcome arrives through finishCbAddress.
	 */
	public static boolean purchaseRequestProductInfo(final String products[], final String subscriptions[], final int finishCbAddress)
	{
		if (msActivity == null)
			return false;

		msActivity.runOnUiThread(new Runnable()
		{
			@Override
			public void run()
			{
				if (msActivity != null) {
					msActivity.getPurchaseCenter().requestProductInfo(products, subscriptions, finishCbAddress);
				}
			}
		});
		return true;
	}
	
	public static boolean purchaseStart(final String product, final String type, final int finishCbAddress)
	{
		if (msActivity == null)
			return false;

		msActivity.runOnUiThread(new Runnable()
		{
			@Override
			public void run()
			{
				if (msActivity != null) {
					msActivity.getPurchaseCenter().startPurchase(product, type, finishCbAddress);
				}
			}
		});
		
		return true;
	}

	public static boolean purchaseConsume(final String product, final String type, final int finishCbAddress)
	{
		if (msActivity == null)
			return false;

		msActivity.runOnUiThread(new Runnable()
		{
			@Override
			public void run()
			{
				if (msActivity != null) {
					msActivity.getPurchaseCenter().consumePurchase(product, type, finishCbAddress);
				}
			}
		});
		return true;
	}

	/**
	 * Restores earlier purchases through the purchase center; the outcome is reported through
	 * finishCbAddress.
	 */
	public static boolean purchaseRestore(final int finishCbAddress)
	{
		if (msActivity == null)
			return false;

		msActivity.runOnUiThread(new Runnable()
		{
			@Override
			public void run()
			{
				if (msActivity != null) {
					msActivity.getPurchaseCenter().restorePurchases(finishCbAddress);
				}
			}
		});
		return true;
	}
	
	public static boolean purchaseSubscribe(final String product, final String type, final String oldProduct, final int finishCbAddress)
	{
		if (msActivity == null)
			return false;

		msActivity.runOnUiThread(new Runnable()
		{
			@Override
			public void run()
			{
				if (msActivity != null) {
					msActivity.getPurchaseCenter().startSubscribe(product, type, oldProduct, finishCbAddress);
				}
			}
		});
		return true;
	}

	public static boolean purchaseCollectForgotten(final int finishCbAddress)
	{
		if (msActivity == null)
			return false;

		msActivity.runOnUiThread(new Runnable()
		{
			@Override
			public void run()
			{
				if (msActivity != null) {
					msActivity.getPurchaseCenter().collectForgotten(finishCbAddress);
				}
			}
		});
		return true;
	}

	/**
	 * Unlike the other purchase calls, this one queries the purchase center directly on the
	 * caller's thread.
	 */
	public static boolean purchaseIsSubscriptionSupported()
	{
		if (msActivity == null)
			return false;
		
		return msActivity.getPurchaseCenter().purchaseIsSubscriptionSupported();
	}
	
	public static boolean purchaseIsSubscriptionUpdateSupported()
	{
		if (msActivity == null)
			return false;
		
		return msActivity.getPurchaseCenter().purchaseIsSubscriptionUpdateSupported();
	}
	
	/**
	 * Forwards the flag to setSleepModeEnable on the UI thread.
	 */
	public static void deviceBGModeEnable(final boolean enable)
	{
		if (msActivity == null)
			return;

		msActivity.runOnUiThread(new Runnable()
		{
			@Override
			public void run()
			{
				if (msActivity != null) {
					msActivity.setSleepModeEnable(enable);
				}
			}
		});
	}

	public static void nativeCrashed() {
		if (msActivity == null)
			return;
	}

	/**
	 * WiFi and WiMAX map to ntWiFi, and mobile and mobile DUN map to nt3G. Any other connected
	 * type maps to ntUnknown. No activity, no active or connecting network, or an exception each
	 * give ntNoNet.
	 */
	public static int getNetType() {
		if (msActivity != null) {
			try {
				ConnectivityManager connectivity = (ConnectivityManager)msActivity.getSystemService(Context.CONNECTIVITY_SERVICE);
				NetworkInfo info = connectivity.getActiveNetworkInfo();
				if (info != null && info.isConnectedOrConnecting()) {
					int type = info.getType();
					info.getState();
					if (type == ConnectivityManager.TYPE_WIFI || type == ConnectivityManager.TYPE_WIMAX) {
						return NetworkType.ntWiFi.ordinal();
					}
					else if (type == ConnectivityManager.TYPE_MOBILE || type == ConnectivityManager.TYPE_MOBILE_DUN) {
						return NetworkType.nt3G.ordinal();
					}
					else {
						return NetworkType.ntUnknown.ordinal();
					}
				}
			}
			catch (Exception e) {
				AMTActivity.log("AMTRoot", "Exception occured while retreiving network type: " + e.getLocalizedMessage());
			}
		}
		return NetworkType.ntNoNet.ordinal();
	}

	public static void exitApp()
	{
		if (msActivity != null)
			msActivity.finish();
	}

	/**
	 * The index selects one device or locale value, and an unknown index gives an empty string. In
	 * the result, '(' and ')' become '[' and ']'.
	 */
	public static String getPlatformParam(final int param)
	{
		String res = "";
		if (param == 0) {
			res = Build.MODEL;
		}
		else if (param == 1) {
			res = "androidOS";
		}
		else if (param == 2) {
			res = android.os.Build.VERSION.RELEASE;
		}
		else if (param == 3) {
			res = TimeZone.getDefault().getID();
		}
		else if (param == 4) {
			// The raw offset excludes daylight saving. Conversion to hours truncates toward zero,
			// so +5:30 gives "+5", -3:30 gives "-3" and 0 gives "+0".
			int millis = TimeZone.getDefault().getRawOffset();
			int hours = (int)TimeUnit.HOURS.convert(millis, TimeUnit.MILLISECONDS);
			res = String.format("%s%d", (hours < 0 ? "" : "+"), hours);
		}
		else if (param == 5) {
			res = Locale.getDefault().getLanguage() + "_" + Locale.getDefault().getCountry();
		}
		else if (param == 6) {
			try {
				// On failure, the returned string starts with "Error:" followed by the exception
				// text, rather than being empty.
				res = AMTActivity.get().getBundleID();
			}
			catch (Exception e) {
				AMTActivity.log("AMTRoot", "Fail to get platform param for Bundle ID: " + e.toString());
				res = "Error:" + e.toString();
			}
		}
		else if (param == 7) {
	        res = android.os.Build.MANUFACTURER;
	    }
		else if (param == 8) {
			res = Locale.getDefault().getCountry();
		}

		if (res != null) {
			res = res.replace('(', '[');
			res = res.replace(')', ']');
		}
		return res;
	}
	
	/**
	 * Ad requests are forwarded to the ad center on the UI thread; results come back through
	 * callbackId.
	 */
	public static void prepareAd(final int[] adTypes, final int callbackId) {
		if (msActivity == null)
			return;
		
		msActivity.runOnUiThread(new Runnable() {
			@Override
			public void run() {
				if (msActivity != null) {
					msActivity.getAdCenter().prepareAd(adTypes, callbackId);
				}
			}
		});
	}
	
	public static void showAd(final int defReward, final int[] positions, final int callbackId) {
		if (msActivity == null)
			return;
		
		msActivity.runOnUiThread(new Runnable() {
			@Override
			public void run() {
				if (msActivity != null) {
					msActivity.getAdCenter().showAd(defReward, positions, callbackId);
				}
			}
		});
	}
	
	
	/**
	 * Registers callbackId with the ad center on the UI thread.
	 */
	public static void setAdRewardCallback(final int callbackId) {
		if (msActivity == null)
			return;
		
		msActivity.runOnUiThread(new Runnable() {
			@Override
			public void run() {
				if (msActivity != null) {
					msActivity.getAdCenter().setRewardCallback(callbackId);
				}
			}
		});
	}
	
	/**
	 * The Facebook wrappers forward to the manager on the UI thread and return nothing; results
	 * come back through callbackId.
	 */
	public static void facebookLogin(final int callbackId) {
		if (msActivity == null)
			return;
		
		msActivity.runOnUiThread(new Runnable() {
			@Override
			public void run() {
				if (msActivity != null) {
					msActivity.getFacebookManager().doLogin(callbackId);
				}
			}
		});
	}
	
	public static void facebookLogout(final int callbackId) {
		if (msActivity == null)
			return;
		
		msActivity.runOnUiThread(new Runnable() {
			@Override
			public void run() {
				if (msActivity != null) {
					msActivity.getFacebookManager().doLogout(callbackId);
				}
			}
		});
	}
	
	public static void facebookShare(final String link, final String title, final int callbackId) {
		if (msActivity == null)
			return;
		
		msActivity.runOnUiThread(new Runnable() {
			@Override
			public void run() {
				if (msActivity != null) {
					msActivity.getFacebookManager().doShare(link, title, callbackId);
				}
			}
		});
	}
	
	/**
	 * Logs a purchase of amount for item through the Facebook manager on the UI thread.
	 */
	public static void facebookLogPurchase(final double amount, final String item) {
		if (msActivity == null)
			return;
		
		msActivity.runOnUiThread(new Runnable() {
			@Override
			public void run() {
				if (msActivity != null) {
					msActivity.getFacebookManager().logPurchase(amount, item);
				}
			}
		});
	}
	
	/**
	 * Runs synchronously on the caller's thread and returns an empty string when there is no
	 * activity.
	 */
	public static String appsFlyerGetUID() {
		if (msActivity == null)
			return "";
		
		return msActivity.getAdCenter().appsFlyerGetUID();
	}
	
	/**
	 * Shows or hides the wait dialog on the UI thread.
	 */
	public static void setWaitDialogVisible(final boolean visible) {
		if (msActivity == null)
			return;
		
		msActivity.runOnUiThread(new Runnable() {
			@Override
			public void run() {
				if (msActivity != null) {
					msActivity.setWaitDialogVisible(visible);
				}
			}
		});
	}
	
	public static String getLanguage() {
		return Locale.getDefault().getLanguage();
	}
	
	/**
	 * Creates the shared context through ContextFactory on the caller's thread; without an
	 * activity it returns false without trying.
	 */
	public static boolean createContextForLoading() {
		if (msActivity == null)
			return false;
		
		return ContextFactory.createSharedContext();
	}
	
	/**
	 * Releases the shared context through ContextFactory; returns false when there is no activity.
	 */
	public static boolean releaseContextForLoading() {
		if (msActivity == null)
			return false;
		
		return ContextFactory.releaseSharedContext();
	}
	
	/**
	 * Registration uses the application context on the UI thread, and cbAddress is passed through
	 * unchanged.
	 */
	public static void registerForPushNotification(final int cbAddress) {
		if (msActivity == null)
			return;
		
		msActivity.runOnUiThread(new Runnable() {
			@Override
			public void run() {
				C2DMReceiver.register(msActivity.getApplicationContext(), cbAddress);
			}
		});
	}
	
	/**
	 * Returns false without an activity; otherwise it returns the result of
	 * LocalNotification.schedule. The id can later be passed to cancelLocalNotification.
	 */
	public static boolean scheduleLocalNotification(String message, String details, int id, int delay, boolean repeat, boolean use_sound, String sound) {
		if (msActivity == null)
			return false;
		
		return LocalNotification.schedule(message, id, delay, repeat, use_sound, sound);
	}
	
	/**
	 * Cancelling does not depend on msActivity, so it works after the activity is gone.
	 */
	public static void cancelLocalNotification(int id) {
		LocalNotification.cancel(id);
	}
	
	public static void cancelAllLocalNotifications() {
		LocalNotification.cancelAll();
	}
	
	/**
	 * The game service may be absent, so each wrapper also checks getGameCenter() for null.
	 */
	public static void gameCenterSetStatusChecker(final int cbAddress) {
		if (msActivity == null)
			return;
		
		msActivity.runOnUiThread(new Runnable() {
			@Override
			public void run() {
				if (msActivity != null && msActivity.getGameCenter() != null) {
					msActivity.getGameCenter().setLoggedInStatusCallbackAddress(cbAddress);
				}
			}
		});
	}
	
	public static void gameCenterLogin() {
		if (msActivity == null)
			return;
		
		msActivity.runOnUiThread(new Runnable() {
			@Override
			public void run() {
				if (msActivity != null && msActivity.getGameCenter() != null) {
					msActivity.getGameCenter().login();
				}
			}
		});
	}
	
	public static void gameCenterLogout() {
		if (msActivity == null)
			return;
		
		msActivity.runOnUiThread(new Runnable() {
			@Override
			public void run() {
				if (msActivity != null && msActivity.getGameCenter() != null) {
					msActivity.getGameCenter().logout();
				}
			}
		});
	}
	
	/**
	 * The query wrappers run on the caller's thread and return false or an empty string when there
	 * is no activity or no game service.
	 */
	public static boolean gameCenterIsLoggedIn() {
		if (msActivity == null || msActivity.getGameCenter() == null)
			return false;
		
		return msActivity.getGameCenter().isLoggedIn();
	}
	
	public static boolean gameCenterIsSupported() {
		if (msActivity == null || msActivity.getGameCenter() == null)
			return false;
		
		return msActivity.getGameCenter().isSupported();
	}
	
	public static String gameCenterGetPlayerName() {
		if (msActivity == null || msActivity.getGameCenter() == null)
			return "";
		
		return msActivity.getGameCenter().getPlayerName();
	}
	
	public static String gameCenterGetPlayerId() {
		if (msActivity == null || msActivity.getGameCenter() == null)
			return "";
		
		return msActivity.getGameCenter().getPlayerId();
	}
	
	public static boolean gameCenterGetFriends(int cbAddress) {
		if (msActivity == null || msActivity.getGameCenter() == null)
			return false;
		
		return msActivity.getGameCenter().requestFriends(cbAddress);
	}
	
	public static boolean gameCenterLoadAchievements(int cbAddress) {
		if (msActivity == null || msActivity.getGameCenter() == null)
			return false;
		
		return msActivity.getGameCenter().loadAchievements(cbAddress);
	}
	
	public static boolean gameCenterUpdateAchievementProgress(String achievementIdentifier, double fractionCompleted, int cbAddress) {
		if (msActivity == null || msActivity.getGameCenter() == null)
			return false;
		
		return msActivity.getGameCenter().updateAchievementProgress(achievementIdentifier, fractionCompleted, cbAddress);
	}
	
	public static boolean gameCenterShowAchievementsUI() {
		if (msActivity == null || msActivity.getGameCenter() == null)
			return false;
		
		return msActivity.getGameCenter().showAchievementsUI();
	}
	
	public static boolean gameCenterSubmitScoreToLeaderboard(long score, String leaderBoardIdentifier) {
		if (msActivity == null || msActivity.getGameCenter() == null)
			return false;
		
		return msActivity.getGameCenter().submitScoreToLeaderboard(score, leaderBoardIdentifier);
	}
	
	public static boolean gameCenterShowLeaderboardsUI(String leaderBoardIdentifier) {
		if (msActivity == null || msActivity.getGameCenter() == null)
			return false;
		
		return msActivity.getGameCenter().showLeaderboardsUI(leaderBoardIdentifier);
	}
	
	/**
	 * Saves data under saveName; the result is reported through cbAddress.
	 */
	public static boolean gameCenterSaveGame(final byte[] data, final String saveName, final int cbAddress) {
		if (msActivity == null || msActivity.getGameCenter() == null)
			return false;
		
		return msActivity.getGameCenter().saveData(data, saveName, cbAddress);
	}
	
	public static boolean gameCenterLoadGame(final String saveName, final int cbAddress) {
		if (msActivity == null || msActivity.getGameCenter() == null)
			return false;
		
		return msActivity.getGameCenter().loadData(saveName, cbAddress);
	}
	
	/**
	 * Reads the first line of /proc/meminfo and takes the last space-separated token before " kB".
	 * "MemTotal:   3871520 kB" yields 3871520. An IOException gives a fixed fallback value
	 * instead.
	 */
	public static long getTotalRAMkB() {
		long totalSize;
	    try {
	        RandomAccessFile reader = new RandomAccessFile("/proc/meminfo", "r");
	        String load = reader.readLine();
	        Log.w("memory", load);
	        String[] args = load.split(" kB")[0].split(" ");
	        totalSize = Integer.parseInt(args[args.length - 1]);
	        reader.close();
	    }
	    catch (IOException ex)
	    {
	        AMTActivity.log("AMTRoot", "Fail to get RAM size!!! Default size is 1GB.");
	        totalSize = 716800;
	    }
	    return totalSize;
	}
	
	/**
	 * Returns the first line of the cpu0 max-frequency file as raw text, unparsed, or an empty
	 * string on failure.
	 */
	public static String getCpuFrequency() {
		String freq = "";
		try {
			RandomAccessFile reader = new RandomAccessFile("/sys/devices/system/cpu/cpu0/cpufreq/cpuinfo_max_freq", "r");
			freq = reader.readLine();
			reader.close();
		} catch (Exception e) {
			e.printStackTrace();
		}
		return freq;
	}
	
	/**
	 * Returns free bytes as available blocks times block size, or -1 on failure. On the older API
	 * path, the int count is cast to long before the multiply: 3,000,000 blocks × 4096 bytes is
	 * 12,288,000,000, which would overflow an int.
	 */
	@SuppressLint("NewApi")
	public static long getAvailableStorageSpace(String path)
	{
		long result = -1;
		try {
			StatFs stats = new StatFs(path);
			if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN_MR2) {
				result = stats.getAvailableBlocksLong() * stats.getBlockSizeLong();
			}
			else {
				result = (long)stats.getAvailableBlocks() * stats.getBlockSize();
			}
		}
		catch (Exception e) {
			e.printStackTrace();
			AMTActivity.log("AMTRoot", "Exception occured while getting available storage space: " + e.toString());
		}
		return result;
	}
	
	/**
	 * Uses AMTActivity.get() rather than msActivity, so it does not depend on msActivity being
	 * set.
	 */
	public static void logFirebaseEvent(String group, String step, String event, String step_additional) {
		final AMTActivity activity = AMTActivity.get();
		if (activity != null) {
			activity.logFirebaseEvent(group, step, event, step_additional);
		}
	}
	
	public static void setFirebaseParam(String name, String value) {
		final AMTActivity activity = AMTActivity.get();
		if (activity != null) {
			activity.setFirebaseParam(name, value);
		}
	}
	
	/**
	 * Returns a random UUID in its standard text form, or an empty string if generation throws.
	 */
	public static String getUUID() {
		String result = "";
		try {
			result = UUID.randomUUID().toString();
		}
		catch (Exception e) {
			AMTActivity.log("AMTRoot", "Exception occured while getting UUID string: " + e.toString());
		}
		return result;
	}
	
	/**
	 * Forwards the result for request_id to GSProtocolRequest.onFinished unchanged.
	 */
	public static void onGSRequestFinished(int request_id, boolean success, String xml_response) {
		GSProtocolRequest.onFinished(request_id, success, xml_response);
	}
}
