/*
 * Lets a WebView page list the apps that can answer an ACTION_GET_CONTENT request and import files
 * from the app it picks. enumerate sends back labels and PNG icons for those apps. pick and
 * pickMany store the request id in pendingRequest and launch the picker on the UI thread. The
 * hosting activity must pass its results to handleActivityResult, which gathers the returned URIs
 * and copies them into the cache directory on a background thread. Every reply goes through
 * sendResult, and only one import is tracked at a time, so a new pick cancels the previous one.
 */
package app.importintent;

import android.app.Activity;
import android.content.ActivityNotFoundException;
import android.content.ContentResolver;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.content.pm.ResolveInfo;
import android.database.Cursor;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.drawable.AdaptiveIconDrawable;
import android.graphics.drawable.Drawable;
import android.net.Uri;
import android.os.Build;
import android.provider.OpenableColumns;
import android.util.Base64;
import android.util.Log;
import android.webkit.JavascriptInterface;
import android.webkit.WebView;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * Lets the WebView import files through the system's {@code ACTION_GET_CONTENT} picker.
 *
 * <p>{@code enumerate(reqId, mimeTypes)} reports which apps can handle the picker
 * intent; {@code pick(reqId, packageName, mimeTypes)} (or {@code pickMany} to allow
 * multiple files) starts the picker in the chosen app. The picked content is copied
 * into the app's cache directory. Every answer is delivered through
 * {@code window.__importIntentResult(reqId, payload)}:
 * <ul>
 *   <li>enumerate: {@code {ok, apps: [{packageName, label, icon, adaptive}, ...]}}</li>
 *   <li>pick: {@code {ok, path, mimeType, name, files}}</li>
 *   <li>failure: {@code {ok: false, cancelled}} or {@code {ok: false, error}}</li>
 * </ul>
 * The "files" array has one entry per picked file; the first entry's
 * path/mimeType/name are mirrored at the top level.
 */
public class ImportIntentBridge {

	private static final String LOG_TAG = "ImportIntentBridge";
	/** Request code used for the picker activity. */
	private static final int IMPORT_INTENT_REQUEST = 19785;

	/**
	 * Supplies the package manager, cache directory, content resolver and UI thread; when null,
	 * enumerate returns an empty app list and startPick reports "no activity".
	 */
	private final Activity activity;
	/**
	 * When null, sendResult logs a warning and drops every reply.
	 */
	private final WebView webView;

	/** The reqId of the currently in-flight import, or null if none. */
	private volatile String pendingRequest = null;

	public ImportIntentBridge(final Activity activity, final WebView webView) {
		this.activity = activity;
		this.webView = webView;
	}

	/** JS -> native: enumerate apps able to handle the picker intent. */
	@JavascriptInterface
	public void enumerate(final String reqId, final String mimeTypes) {
		// Any throwable in here becomes an error reply carrying only the exception's simple class
		// name, so the page always gets an answer for reqId.
		try {
			final JSONArray apps = new JSONArray();
			if (activity != null) {
				final PackageManager pm = activity.getPackageManager();
				List<ResolveInfo> matches;
				try {
					// A null package leaves the query open to every app; the requested MIME types
					// travel as EXTRA_MIME_TYPES.
					matches = pm.queryIntentActivities(buildPickIntent(null, mimeTypes), 0);
				} catch (final Exception e) {
					Log.w(LOG_TAG, "queryIntentActivities failed", e);
					matches = null;
				}
				// An app with several matching activities is listed once, using the label and icon
				// of its first match.
				final Set<String> seen = new HashSet<>();
				if (matches != null) {
					for (final ResolveInfo ri : matches) {
						if (ri == null || ri.activityInfo == null) {
							continue;
						}
						final String pkg = ri.activityInfo.packageName;
						if (pkg == null || pkg.isEmpty() || !seen.add(pkg)) {
							continue;
						}
						final JSONObject entry = new JSONObject();
						entry.put("packageName", pkg);
						entry.put("label", loadAppLabel(pm, ri, pkg));
						Drawable icon;
						try {
							icon = ri.loadIcon(pm);
						} catch (final Exception e) {
							Log.w(LOG_TAG, "loadIcon failed for " + pkg, e);
							icon = null;
						}
						// The version check short-circuits, so the instanceof test never runs on
						// releases before API 26, which lack AdaptiveIconDrawable.
						final boolean adaptive = Build.VERSION.SDK_INT >= 26 && icon instanceof AdaptiveIconDrawable;
						// An empty string means there is no icon; encodeIcon also returns an empty
						// string when drawing fails.
						entry.put("icon", icon == null ? "" : encodeIcon(icon, adaptive));
						entry.put("adaptive", adaptive);
						apps.put(entry);
					}
				}
			}
			final JSONObject payload = new JSONObject();
			payload.put("ok", true);
			payload.put("apps", apps);
			sendResult(reqId, payload);
		} catch (final Throwable t) {
			Log.e(LOG_TAG, "enumerate failed", t);
			reportError(reqId, t.getClass().getSimpleName());
		}
	}

	/** JS -> native: start picking one file from the chosen app. */
	@JavascriptInterface
	public void pick(final String reqId, final String packageName, final String mimeTypes) {
		startPick(reqId, packageName, mimeTypes, false);
	}

	/** JS -> native: start picking one or more files from the chosen app. */
	@JavascriptInterface
	public void pickMany(final String reqId, final String packageName, final String mimeTypes) {
		startPick(reqId, packageName, mimeTypes, true);
	}

	/** Handles the picker's activity result; returns false for other request codes. */
	public boolean handleActivityResult(final int requestCode, final int resultCode, final Intent data) {
		// Returning false lets the caller pass other request codes to other handlers.
		if (requestCode != IMPORT_INTENT_REQUEST) {
			return false;
		}
		// The pending id is cleared before any work, so a later pick starts fresh. A result that
		// arrives with no pending id is consumed without a reply.
		final String reqId = pendingRequest;
		pendingRequest = null;
		try {
			if (reqId == null) {
				Log.i(LOG_TAG, "result with no pending request; dropping");
				return true;
			}
			final List<Uri> uris = new ArrayList<>();
			// A cancelled picker and a successful result that carries no URIs both produce the
			// same cancelled reply.
			if (resultCode == Activity.RESULT_OK && data != null) {
				// Multiple selections arrive in ClipData; contains() skips repeated URIs.
				if (data.getClipData() != null) {
					for (int i = 0; i < data.getClipData().getItemCount(); i++) {
						final Uri uri = data.getClipData().getItemAt(i).getUri();
						if (uri != null && !uris.contains(uri)) {
							uris.add(uri);
						}
					}
				}
				final Uri single = data.getData();
				if (single != null && !uris.contains(single)) {
					// The single data URI goes to the front unless it is already listed. With clip
					// [A,B], data C gives [C,A,B], while data B leaves [A,B].
					uris.add(0, single);
				}
			}
			if (uris.isEmpty()) {
				reportCancelled(reqId);
				return true;
			}
			// Copying can be slow, so it runs on a separate "intent-import" thread; a throwable on
			// that thread still produces an error reply.
			new Thread(new Runnable() {
				@Override
				public void run() {
					try {
						importUris(reqId, uris);
					} catch (final Throwable t) {
						Log.e(LOG_TAG, "import failed", t);
						reportError(reqId, t.getClass().getSimpleName());
					}
				}
			}, "intent-import").start();
			return true;
		} catch (final Throwable t) {
			Log.e(LOG_TAG, "handleActivityResult failed", t);
			reportError(reqId, t.getClass().getSimpleName());
			return true;
		}
	}

	// ---------------------------------------------------------------- impl

	private void startPick(final String reqId, final String packageName, final String mimeTypes, final boolean multi) {
		// Validation failures are reported before pendingRequest is touched, so they never disturb
		// an import that is already in flight.
		try {
			if (activity == null) {
				reportError(reqId, "no activity");
				return;
			}
			if (packageName == null || packageName.trim().isEmpty()) {
				reportError(reqId, "no package");
				return;
			}
			// Only one reqId can be tracked, so the earlier request gets a cancelled reply before
			// it is replaced.
			final String previous = pendingRequest;
			if (previous != null) {
				reportCancelled(previous);
			}
			// This is set before launching so that handleActivityResult can find the id when the
			// picker returns.
			pendingRequest = reqId;
			final Intent intent = buildPickIntent(packageName.trim(), mimeTypes);
			if (multi) {
				// The picker may ignore this flag and still return a single file.
				intent.putExtra(Intent.EXTRA_ALLOW_MULTIPLE, true);
			}
			// Bridge calls arrive off the UI thread, so the launch is posted to it; a failed
			// launch clears pendingRequest and reports an error.
			activity.runOnUiThread(new Runnable() {
				@Override
				public void run() {
					try {
						activity.startActivityForResult(intent, IMPORT_INTENT_REQUEST);
					} catch (final ActivityNotFoundException e) {
						pendingRequest = null;
						reportError(reqId, "not_found");
					} catch (final Throwable t) {
						Log.e(LOG_TAG, "startActivityForResult failed", t);
						pendingRequest = null;
						reportError(reqId, t.getClass().getSimpleName());
					}
				}
			});
		} catch (final Throwable t) {
			Log.e(LOG_TAG, "pick failed", t);
			pendingRequest = null;
			reportError(reqId, t.getClass().getSimpleName());
		}
	}

	/**
	 * Copies each URI on its own, so one unreadable file does not stop the others; the reply is an
	 * error only when no file was copied.
	 */
	private void importUris(final String reqId, final List<Uri> uris) {
		final File dir = new File(activity.getCacheDir(), "intent-import");
		if (!dir.exists() && !dir.mkdirs()) {
			reportError(reqId, "no cache dir");
			return;
		}
		final ContentResolver resolver = activity.getContentResolver();
		final JSONArray files = new JSONArray();
		// keeps the first error seen
		String lastError = null;
		for (final Uri uri : uris) {
			final String name = queryDisplayName(resolver, uri);
			// Two picked files with the same display name get distinct cache files instead of one
			// overwriting the other.
			final File outFile = uniqueFile(dir, sanitizeFileName(name));
			final String mime;
			// try-with-resources closes both streams even when the loop continues early.
			try (final InputStream input = resolver.openInputStream(uri)) {
				try (final OutputStream output = new FileOutputStream(outFile)) {
					if (input == null) {
						if (lastError == null) {
							lastError = "no input stream";
						}
						continue;
					}
					mime = resolver.getType(uri);
					final byte[] buffer = new byte[8192];
					// The loop stops when read() returns -1 at end of stream, or when it returns
					// 0.
					for (int read; (read = input.read(buffer)) > 0; ) {
						output.write(buffer, 0, read);
					}
				}
			} catch (final IOException | SecurityException e) {
				Log.w(LOG_TAG, "could not read picked content", e);
				if (lastError == null) {
					lastError = e.getClass().getSimpleName();
				}
				continue;
			}
			try {
				final JSONObject entry = new JSONObject();
				entry.put("path", outFile.getAbsolutePath());
				entry.put("mimeType", mime == null ? "" : mime);
				entry.put("name", name == null ? outFile.getName() : name);
				files.put(entry);
				Log.i(LOG_TAG, "picked " + entry.optString("name") + " (" + entry.optString("mimeType") + ")");
			} catch (final Exception e) {
				if (lastError == null) {
					lastError = e.getClass().getSimpleName();
				}
			}
		}
		if (files.length() == 0) {
			// The reply carries the first error recorded, or "no readable file" when there was
			// none.
			reportError(reqId, lastError == null ? "no readable file" : lastError);
			return;
		}
		try {
			// The first entry is repeated at the top level for callers that expect a single file.
			final JSONObject first = files.getJSONObject(0);
			final JSONObject primary = new JSONObject();
			primary.put("ok", true);
			primary.put("path", first.optString("path"));
			primary.put("mimeType", first.optString("mimeType"));
			primary.put("name", first.optString("name"));
			primary.put("files", files);
			sendResult(reqId, primary);
		} catch (final Exception e) {
			reportError(reqId, e.getClass().getSimpleName());
		}
	}

	/**
	 * Falls back to the package name when the label is empty or cannot be loaded.
	 */
	private static String loadAppLabel(final PackageManager pm, final ResolveInfo ri, final String pkg) {
		try {
			final CharSequence l = ri.loadLabel(pm);
			return (l != null && l.length() > 0) ? l.toString() : pkg;
		} catch (final Exception e) {
			Log.w(LOG_TAG, "loadLabel failed for " + pkg, e);
			return pkg;
		}
	}

	private static Intent buildPickIntent(final String packageName, final String mimeTypes) {
		final Intent intent = new Intent(Intent.ACTION_GET_CONTENT);
		intent.setType("*/*");
		intent.addCategory(Intent.CATEGORY_OPENABLE);
		if (packageName != null && !packageName.isEmpty()) {
			intent.setPackage(packageName);
		}
		final String[] mimes = splitMimeTypes(mimeTypes);
		if (mimes.length > 0) {
			intent.putExtra(Intent.EXTRA_MIME_TYPES, mimes);
		}
		return intent;
	}

	/**
	 * Trims the entries and drops blank ones: " image/png, ,text/plain" becomes
	 * ["image/png","text/plain"]. The first pass counts the entries so the result array has
	 * exactly that length.
	 */
	private static String[] splitMimeTypes(final String list) {
		if (list == null || list.trim().isEmpty()) {
			return new String[0];
		}
		final String[] parts = list.split(",");
		int count = 0;
		for (final String p : parts) {
			if (p != null && !p.trim().isEmpty()) {
				count++;
			}
		}
		final String[] result = new String[count];
		int idx = 0;
		for (final String p : parts) {
			if (p != null && !p.trim().isEmpty()) {
				result[idx++] = p.trim();
			}
		}
		return result;
	}

	/**
	 * Asks the provider for its display name on content URIs only. Otherwise, or on any failure,
	 * it falls back to the last path segment, and then to "import".
	 */
	private static String queryDisplayName(final ContentResolver resolver, final Uri uri) {
		if (uri == null) {
			return "import";
		}
		if ("content".equals(uri.getScheme())) {
			try (final Cursor cursor = resolver.query(uri, new String[]{OpenableColumns.DISPLAY_NAME}, null, null, null)) {
				if (cursor != null && cursor.moveToFirst()) {
					final int column = cursor.getColumnIndex(OpenableColumns.DISPLAY_NAME);
					if (column >= 0) {
						final String value = cursor.getString(column);
						if (value != null && !value.isEmpty()) {
							return value;
						}
					}
				}
			} catch (final Exception ignored) {
				// fall through to the last path segment
			}
		}
		final String last = uri.getLastPathSegment();
		return last != null && !last.isEmpty() ? last : "import";
	}

	/**
	 * Slashes and backslashes become underscores, so "a/b.txt" is stored as "a_b.txt".
	 */
	private static String sanitizeFileName(final String name) {
		if (name == null || name.isEmpty()) {
			return "import";
		}
		return name.replace('/', '_').replace('\\', '_');
	}

	/**
	 * If "photo.jpg" exists, tries "photo (2).jpg", then "photo (3).jpg", and so on. A leading dot
	 * is not treated as an extension, so ".rc" becomes ".rc (2)".
	 */
	private static File uniqueFile(final File dir, final String name) {
		final File candidate = new File(dir, name);
		if (!candidate.exists()) {
			return candidate;
		}
		final int dot = name.lastIndexOf('.');
		final String base = dot > 0 ? name.substring(0, dot) : name;
		final String ext = dot > 0 ? name.substring(dot) : "";
		for (int i = 2; i < 1000; i++) {
			final File numbered = new File(dir, base + " (" + i + ")" + ext);
			if (!numbered.exists()) {
				return numbered;
			}
		}
		return candidate;
	}

	private String encodeIcon(final Drawable drawable, final boolean adaptive) {
		Bitmap bmp = null;
		try {
			// 56 dp converted to pixels and clamped to 56–168: density 2.0 gives 112, 4.0 gives
			// 224 clamped to 168, and 0.75 gives 42 raised to 56.
			final int size = Math.max(56, Math.min(168, Math.round(56f * activity.getResources().getDisplayMetrics().density)));
			bmp = Bitmap.createBitmap(size, size, Bitmap.Config.ARGB_8888);
			final Canvas c = new Canvas(bmp);
			if (adaptive) {
				final AdaptiveIconDrawable aid = (AdaptiveIconDrawable) drawable;
				// Both layers extend 30% of size past each edge, so only their centre lands on the
				// canvas. With size 112 the inset is 34, the layers span 180 px, and about 62% of
				// them is visible.
				final int inset = Math.round(size * 0.60f / 2f);
				final Drawable back = aid.getBackground();
				final Drawable fore = aid.getForeground();
				if (back != null) {
					back.setBounds(-inset, -inset, size + inset, size + inset);
					back.draw(c);
				}
				if (fore != null) {
					fore.setBounds(-inset, -inset, size + inset, size + inset);
					fore.draw(c);
				}
			} else {
				drawable.setBounds(0, 0, size, size);
				drawable.draw(c);
			}
			final ByteArrayOutputStream out = new ByteArrayOutputStream();
			// PNG ignores the quality value; NO_WRAP keeps the Base64 on one line so it fits
			// cleanly in the JSON string.
			bmp.compress(Bitmap.CompressFormat.PNG, 100, out);
			return Base64.encodeToString(out.toByteArray(), Base64.NO_WRAP);
		} catch (final Throwable e) {
			Log.w(LOG_TAG, "loadIcon failed", e);
			return "";
		} finally {
			// Recycling in finally frees the bitmap on both the success and the failure path; its
			// pixels have already been compressed by then.
			if (bmp != null) {
				try {
					bmp.recycle();
				} catch (final Exception ignored) {
				}
			}
		}
	}

	/**
	 * Called from bridge threads, the import thread and the UI thread, so the script is always
	 * posted to the UI thread, where evaluateJavascript must run.
	 */
	private void sendResult(final String reqId, final JSONObject payload) {
		try {
			if (activity == null || webView == null) {
				Log.w(LOG_TAG, "no activity/webView to report to");
				return;
			}
			// JSONObject.quote turns any reqId into a valid JS string literal, and a null reqId is
			// sent as "". The payload's JSON text is itself a valid JS expression, and the &&
			// guard skips the call if the page has not defined the handler.
			final String script = "window.__importIntentResult && window.__importIntentResult("
					+ JSONObject.quote(reqId == null ? "" : reqId) + "," + payload.toString() + ")";
			activity.runOnUiThread(new Runnable() {
				@Override
				public void run() {
					try {
						webView.evaluateJavascript(script, null);
					} catch (final Exception e) {
						Log.e(LOG_TAG, "evaluateJavascript failed", e);
					}
				}
			});
		} catch (final Exception e) {
			Log.e(LOG_TAG, "report failed", e);
		}
	}

	private void reportCancelled(final String reqId) {
		try {
			final JSONObject payload = new JSONObject();
			payload.put("ok", false);
			payload.put("cancelled", true);
			sendResult(reqId, payload);
		} catch (final Exception e) {
			Log.e(LOG_TAG, "reportCancelled failed", e);
		}
	}

	private void reportError(final String reqId, final String error) {
		try {
			final JSONObject payload = new JSONObject();
			payload.put("ok", false);
			// A null error message is sent as "unknown", so every failure reply has a non-null
			// error field.
			payload.put("error", error == null ? "unknown" : error);
			sendResult(reqId, payload);
		} catch (final Exception e) {
			Log.e(LOG_TAG, "reportError failed", e);
		}
	}
}
