package com.lg.appadvisor.phone;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.app.Dialog;
import android.app.Service;
import android.content.Context;
import android.content.ContextWrapper;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.content.pm.ResolveInfo;
import android.content.res.Configuration;
import android.graphics.drawable.Drawable;
import android.net.ConnectivityManager;
import android.net.Uri;
import android.os.Looper;
import android.telephony.TelephonyManager;
import android.view.MenuItem;
import android.view.SurfaceHolder;
import android.view.SurfaceView;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.webkit.WebView;
import android.widget.ListAdapter;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.ProgressBar;
import android.widget.TextView;

import com.lg.appadvisor.R;
import com.lg.appadvisor.RatingView;
import com.lg.appadvisor.SplashVideoView;
import com.lg.appadvisor.util.MisLogger;

import java.io.BufferedReader;
import java.io.ByteArrayInputStream;
import java.io.IOException;
import java.io.InputStreamReader;
import java.security.GeneralSecurityException;
import java.security.KeyStore;
import java.security.cert.CertificateFactory;
import java.time.Duration;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Base64;
import java.util.Collections;
import java.util.IdentityHashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;

import javax.net.ssl.HttpsURLConnection;
import javax.net.ssl.SSLContext;
import javax.net.ssl.TrustManagerFactory;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.fakes.RoboMenu;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.ShadowSurfaceView;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.shadows.util.DataSource;

/**
 * Stand-in for the phone that runs AppAdvisor, on Robolectric. It does only what a phone (and its
 * installer) does and Robolectric does not: a ready SIM with a country, the network on or off, the
 * app's services created and bound, the splash video's surface and length, the activities the app
 * starts created and the finished ones gone, and time let run until the app is idle. It shows the
 * screen as text and passes on a person's taps.
 *
 * It also starts the servers' stand-in (stubs/server.py), points the JVM's HTTP and HTTPS proxies at
 * it, and trusts the certificate it made for the update check.
 */
public class Phone {
	/** Length of the splash video res/raw/android_crop_v2.mp4, in milliseconds. */
	public static final int VIDEO_MS = 2000;
	private static final Duration STEP = Duration.ofMillis(100);

	private static Process standIn;
	/** What the servers' stand-in printed: usage-log lines and package downloads. */
	public static final List<String> standInLog = Collections.synchronizedList(new ArrayList<String>());

	private final Application app = RuntimeEnvironment.getApplication();
	private final List<ActivityController<? extends Activity>> stack = new ArrayList<>();
	private final Set<ActivityController<? extends Activity>> stopped = Collections.newSetFromMap(new IdentityHashMap<>());
	private final Set<SurfaceView> surfaces = Collections.newSetFromMap(new IdentityHashMap<>());
	private final Set<Thread> baseline = Thread.getAllStackTraces().keySet();
	/** The splash video as this phone plays it; a test may schedule a playback error in it. */
	public final ShadowMediaPlayer.MediaInfo video = new ShadowMediaPlayer.MediaInfo(VIDEO_MS, 0);
	/** Where the app plays the splash video from; a test may make it unreadable. */
	public final DataSource videoSource = DataSource.toDataSource(app,
			Uri.parse("android.resource://" + app.getPackageName() + "/" + R.raw.android_crop_v2));
	/** Every intent that left the app (market link, browser, package install), as "ACTION uri type". */
	public final List<String> opened = new ArrayList<>();
	private int toastMark, openedMark, dialogMark;
	private int startId;

	/** Starts the servers' stand-in with the given options (see stubs/server.py). */
	public static synchronized void startStandIn(String... options) throws IOException, GeneralSecurityException {
		if (standIn != null) {
			standIn.destroy();
		}
		List<String> command = new ArrayList<>(Arrays.asList("python3", "stubs/server.py", "--port", "0"));
		command.addAll(Arrays.asList(options));
		standIn = new ProcessBuilder(command).redirectErrorStream(true).start();
		Runtime.getRuntime().addShutdownHook(new Thread(standIn::destroy));
		BufferedReader out = new BufferedReader(new InputStreamReader(standIn.getInputStream()));
		String first = out.readLine();
		if (first == null || !first.contains("127.0.0.1:")) {
			throw new IOException("the servers' stand-in did not start: " + first);
		}
		String port = first.substring(first.lastIndexOf(':') + 1);
		for (String scheme : new String[] {"http", "https"}) {
			System.setProperty(scheme + ".proxyHost", "127.0.0.1");
			System.setProperty(scheme + ".proxyPort", port);
		}
		trust(out.readLine().substring("certificate ".length()));
		standInLog.clear();
		Thread reader = new Thread(() -> {
			try {
				for (String line; (line = out.readLine()) != null;) {
					standInLog.add(line);
				}
			} catch (IOException e) {
				// the stand-in stopped
			}
		});
		reader.setDaemon(true);
		reader.start();
	}

	/** Lets HTTPS connections trust only the stand-in's certificate, given as base64 DER. */
	private static void trust(String certificate) throws GeneralSecurityException, IOException {
		KeyStore store = KeyStore.getInstance(KeyStore.getDefaultType());
		store.load(null, null);
		store.setCertificateEntry("stand-in", CertificateFactory.getInstance("X.509")
				.generateCertificate(new ByteArrayInputStream(Base64.getDecoder().decode(certificate))));
		TrustManagerFactory trust = TrustManagerFactory.getInstance(TrustManagerFactory.getDefaultAlgorithm());
		trust.init(store);
		SSLContext tls = SSLContext.getInstance("TLS");
		tls.init(null, trust.getTrustManagers(), null);
		HttpsURLConnection.setDefaultSSLSocketFactory(tls.getSocketFactory());
	}

	/** Waits up to three seconds for a line of the servers' stand-in that contains the text. */
	public static boolean standInSaw(String text) throws InterruptedException {
		for (int i = 0; i < 60; i++) {
			synchronized (standInLog) {
				for (String line : standInLog) {
					if (line.contains(text)) return true;
				}
			}
			Thread.sleep(50);
		}
		return false;
	}

	/** A phone with a ready SIM of that country (ISO 3166 alpha-2, e.g. "se"), online or not. */
	public Phone(String simCountry, boolean network) {
		// Services the app binds are created and bound as on a phone.
		System.setProperty("robolectric.bindRealServices", "true");
		TelephonyManager tm = (TelephonyManager) app.getSystemService(Application.TELEPHONY_SERVICE);
		shadowOf(tm).setSimCountryIso(simCountry);
		shadowOf(tm).setDeviceId("356938035643809");
		if (!network) {
			shadowOf((ConnectivityManager) app.getSystemService(Application.CONNECTIVITY_SERVICE)).setActiveNetworkInfo(null);
		}
	}

	/** Starts the app as the launcher does, in a new process, and lets it run until it is idle. */
	public void launch() throws Exception {
		while (!stack.isEmpty()) {
			finish(stack.get(stack.size() - 1));
		}
		MisLogger.misLogger = null;
		PackageManager pm = app.getPackageManager();
		shadowOf(app).setUnbindServiceCallsOnServiceDisconnected(false);
		ShadowMediaPlayer.addMediaInfo(videoSource, video);
		Intent main = new Intent(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_LAUNCHER).setPackage(app.getPackageName());
		ResolveInfo launcher = pm.queryIntentActivities(main, 0).get(0);
		startActivity(main.setClassName(app, launcher.activityInfo.name));
		settle();
	}

	public Activity top() {
		return stack.isEmpty() ? null : stack.get(stack.size() - 1).get();
	}

	/** The dialog showing on top of the top activity, or null. */
	public Dialog dialog() {
		List<Dialog> shown = ShadowDialog.getShownDialogs();
		for (int i = shown.size() - 1; i >= 0; i--) {
			Dialog d = shown.get(i);
			if (d.isShowing() && ownerOf(d) == top()) return d;
		}
		return null;
	}

	private static Context ownerOf(Dialog dialog) {
		Context context = dialog.getContext();
		while (context instanceof ContextWrapper && !(context instanceof Activity)) {
			context = ((ContextWrapper) context).getBaseContext();
		}
		return context;
	}

	public String toast() {
		return ShadowToast.getTextOfLatestToast();
	}

	/** Lets time run until no thread of the app runs, no video plays and nothing changes. */
	public void settle() throws Exception {
		long end = System.currentTimeMillis() + 30000;
		int quiet = 0;
		while (quiet < 3 && System.currentTimeMillis() < end) {
			shadowOf(Looper.getMainLooper()).idleFor(STEP);
			boolean changed = handleIntents() | handleFinished() | createSurfaces();
			boolean threads = appThreadsRunning();
			if (threads) {
				Thread.sleep(20);
			}
			quiet = changed || threads || videoPlaying() ? 0 : quiet + 1;
		}
	}

	/** True while a thread that the app started runs the app's code. */
	private boolean appThreadsRunning() {
		for (Map.Entry<Thread, StackTraceElement[]> thread : Thread.getAllStackTraces().entrySet()) {
			if (thread.getKey().isDaemon() || baseline.contains(thread.getKey())) continue;
			boolean starting = true;
			for (StackTraceElement frame : thread.getValue()) {
				String name = frame.getClassName();
				if (name.startsWith(app.getPackageName() + ".") && !name.startsWith(Phone.class.getPackage().getName())) return true;
				starting &= name.equals(Thread.class.getName());
			}
			if (starting) return true;
		}
		return false;
	}

	private boolean videoPlaying() {
		for (SurfaceView view : surfaces) {
			if (view instanceof SplashVideoView && ((SplashVideoView) view).isPlaying()) return true;
		}
		return false;
	}

	private boolean createSurfaces() {
		boolean created = false;
		for (ActivityController<? extends Activity> c : stack) {
			for (View v : views(c.get().getWindow().getDecorView())) {
				if (v instanceof SurfaceView && surfaces.add((SurfaceView) v)) {
					ShadowSurfaceView.FakeSurfaceHolder holder = shadowOf((SurfaceView) v).getFakeSurfaceHolder();
					for (SurfaceHolder.Callback callback : new ArrayList<>(holder.getCallbacks())) {
						callback.surfaceCreated(holder);
					}
					created = true;
				}
			}
		}
		return created;
	}

	private boolean handleIntents() throws Exception {
		boolean changed = false;
		for (Intent intent; (intent = shadowOf(app).getNextStartedService()) != null; changed = true) {
			// Robolectric records bindService intents here too; only a service without a binder was started.
			Class<? extends Service> type = Class.forName(intent.getComponent().getClassName()).asSubclass(Service.class);
			ServiceController<? extends Service> service = Robolectric.buildService(type, intent).create();
			if (service.get().onBind(intent) == null) {
				service.startCommand(0, ++startId);
			}
		}
		for (Intent intent; (intent = shadowOf(app).getNextStartedActivity()) != null; changed = true) {
			if (intent.getComponent() != null && intent.getComponent().getPackageName().equals(app.getPackageName())) {
				startActivity(intent);
			} else {
				opened.add(intent.getAction() + " " + intent.getData() + (intent.getType() != null ? " " + intent.getType() : ""));
			}
		}
		return changed;
	}

	private void startActivity(Intent intent) throws Exception {
		ActivityController<? extends Activity> previous = stack.isEmpty() ? null : stack.get(stack.size() - 1);
		if (previous != null && !previous.get().isFinishing()) {
			previous.pause();
		}
		Class<? extends Activity> type = Class.forName(intent.getComponent().getClassName()).asSubclass(Activity.class);
		stack.add(Robolectric.buildActivity(type, intent).setup());
		if (previous != null && !previous.get().isFinishing()) {
			previous.stop();
			stopped.add(previous);
		}
	}

	private boolean handleFinished() {
		boolean changed = false;
		for (ActivityController<? extends Activity> c : new ArrayList<>(stack)) {
			if (c.get().isFinishing()) {
				finish(c);
				changed = true;
			}
		}
		return changed;
	}

	private void finish(ActivityController<? extends Activity> c) {
		boolean wasTop = c == stack.get(stack.size() - 1);
		if (!stopped.remove(c)) {
			c.pause().stop();
		}
		c.destroy();
		stack.remove(c);
		if (wasTop && !stack.isEmpty() && stopped.remove(stack.get(stack.size() - 1))) {
			stack.get(stack.size() - 1).restart().resume();
		}
	}

	/**
	 * Taps what shows the text: a button or checkbox, a list row, a menu item; or "back", "rotate",
	 * or "launch" (the app's icon in the launcher: starts the app again, with what it stored kept).
	 */
	public void tap(String text) throws Exception {
		if (top() == null && !text.equals("launch")) {
			throw new IllegalStateException("the app has ended");
		}
		toastMark = ShadowToast.shownToastCount();
		openedMark = opened.size();
		dialogMark = ShadowDialog.getShownDialogs().size();
		if (text.equals("launch")) {
			launch();
			return;
		}
		Dialog dialog = dialog();
		if (text.equals("back")) {
			if (dialog != null) dialog.onBackPressed();
			else top().onBackPressed();
		} else if (text.equals("rotate")) {
			rotate();
		} else if (!tapIn(dialog != null ? dialog.getWindow().getDecorView() : top().getWindow().getDecorView(), text)
				&& (dialog != null || !tapMenu(text))) {
			throw new IllegalArgumentException("nothing on the screen shows \"" + text + "\"");
		}
		settle();
	}

	private void rotate() {
		boolean portrait = app.getResources().getConfiguration().orientation == Configuration.ORIENTATION_PORTRAIT;
		RuntimeEnvironment.setQualifiers(portrait ? "+land" : "+port");
		stack.get(stack.size() - 1).configurationChange(new Configuration(app.getResources().getConfiguration()));
	}

	private boolean tapIn(View root, String text) {
		for (View v : views(root)) {
			if (v instanceof Button && text.equals(((Button) v).getText().toString())) {
				v.performClick();
				return true;
			}
		}
		for (View v : views(root)) {
			if (v instanceof ListView) {
				ListView list = (ListView) v;
				ListAdapter adapter = list.getAdapter();
				for (int pos = 0; adapter != null && pos < adapter.getCount(); pos++) {
					View row = adapter.getView(pos, null, list);
					if (row(row).stream().anyMatch(piece -> piece.contains(text))) {
						// A row that takes clicks itself gets the tap; others go to the list.
						if (row.isClickable() && row.hasOnClickListeners()) row.performClick();
						else if (adapter.isEnabled(pos)) list.performItemClick(row, pos, adapter.getItemId(pos));
						return true;
					}
				}
			}
		}
		return false;
	}

	private boolean tapMenu(String text) {
		RoboMenu menu = optionsMenu();
		for (int i = 0; i < menu.size(); i++) {
			MenuItem item = menu.getItem(i);
			if (text.equals(item.getTitle().toString())) {
				return top().onMenuItemSelected(Window.FEATURE_OPTIONS_PANEL, item);
			}
		}
		return false;
	}

	/** The top activity's options menu, as the menu key would show it; empty if it has none. */
	private RoboMenu optionsMenu() {
		RoboMenu menu = new RoboMenu(top());
		return top().onCreateOptionsMenu(menu) ? menu : new RoboMenu(top());
	}

	/** The screen as text: the top activity's title and views, its menu, the dialog on top, toasts and intents. */
	public String screen() {
		StringBuilder out = new StringBuilder();
		Activity top = top();
		if (top == null) {
			return "(the app has ended)";
		}
		out.append("== ").append(top.getClass().getSimpleName()).append(": ").append(top.getTitle()).append('\n');
		describe(top.findViewById(android.R.id.content), out, null);
		RoboMenu menu = optionsMenu();
		if (menu.size() > 0) {
			out.append("  menu:");
			for (int i = 0; i < menu.size(); i++) out.append(" [").append(menu.getItem(i).getTitle()).append(']');
			out.append('\n');
		}
		List<Dialog> shown = ShadowDialog.getShownDialogs();
		for (Dialog gone : shown.subList(Math.min(dialogMark, shown.size()), shown.size())) {
			if (!gone.isShowing()) {
				StringBuilder texts = new StringBuilder();
				describe(gone.getWindow().getDecorView().findViewById(android.R.id.content), texts, null);
				out.append("-- shown and closed: ").append(shadowOf(gone).getTitle()).append(' ').append(texts.toString().trim()).append('\n');
			}
		}
		Dialog dialog = dialog();
		if (dialog != null) {
			CharSequence title = shadowOf(dialog).getTitle();
			out.append("-- dialog: ").append(title).append('\n');
			describe(dialog.getWindow().getDecorView().findViewById(android.R.id.content), out, title);
		}
		if (ShadowToast.shownToastCount() > toastMark) {
			out.append("-- toast: ").append(toast()).append('\n');
		}
		for (String intent : opened.subList(openedMark, opened.size())) {
			out.append("-> opens: ").append(intent).append('\n');
		}
		return out.toString();
	}

	private void describe(View v, StringBuilder out, CharSequence skip) {
		if (v == null || v.getVisibility() != View.VISIBLE) return;
		if (v instanceof ListView) {
			ListAdapter adapter = ((ListView) v).getAdapter();
			for (int pos = 0; adapter != null && pos < adapter.getCount(); pos++) {
				out.append("  row ").append(pos).append(": ").append(String.join(" | ", row(adapter.getView(pos, null, (ListView) v)))).append('\n');
			}
		} else if (v instanceof ViewGroup && !(v instanceof RatingView) && !(v instanceof WebView)) {
			for (int i = 0; i < ((ViewGroup) v).getChildCount(); i++) describe(((ViewGroup) v).getChildAt(i), out, skip);
		} else {
			String text = text(v);
			if (text != null && !text.isEmpty() && !text.equals(String.valueOf(skip))) out.append("  ").append(text).append('\n');
		}
	}

	/** The texts a list row shows. */
	private List<String> row(View row) {
		List<String> texts = new ArrayList<>();
		for (View v : views(row)) {
			String text = parentsVisible(v, row) ? text(v) : null;
			if (text != null && !text.isEmpty()) texts.add(text);
		}
		return texts;
	}

	private static boolean parentsVisible(View v, View root) {
		for (View p = v; p != null; p = p == root ? null : (View) p.getParent()) {
			if (p.getVisibility() != View.VISIBLE) return false;
		}
		return true;
	}

	private String text(View v) {
		if (v instanceof CheckBox) {
			return (((CheckBox) v).isChecked() ? "[x] " : "[ ] ") + ((CheckBox) v).getText();
		} else if (v instanceof Button) {
			return "(" + ((Button) v).getText() + ")";
		} else if (v instanceof TextView) {
			return ((TextView) v).getText().toString();
		} else if (v instanceof RatingView) {
			return "stars " + stars((RatingView) v);
		} else if (v instanceof ImageView && ((ImageView) v).getDrawable() != null && v.getId() != View.NO_ID
				&& shadowOf(((ImageView) v).getDrawable()).getCreatedFromResId() <= 0 && !(v.getParent() instanceof RatingView)) {
			int height = v.getLayoutParams() != null ? v.getLayoutParams().height : -1;
			return "[image " + app.getResources().getResourceEntryName(v.getId()) + ": "
					+ ((ImageView) v).getDrawable().getClass().getSimpleName() + (height >= 0 ? ", " + height + "px high]" : "]");
		} else if (v instanceof WebView) {
			return "[web page " + shadowOf((WebView) v).getLastLoadedUrl() + "]";
		} else if (v instanceof ProgressBar && !((ProgressBar) v).isIndeterminate()) {
			return "[progress " + ((ProgressBar) v).getProgress() + "%]";
		}
		return null;
	}

	/** Full stars as *, half stars as +, empty stars as -. */
	public static String stars(RatingView rating) {
		StringBuilder out = new StringBuilder();
		for (int i = 0; i < rating.getChildCount(); i++) {
			Drawable star = ((ImageView) rating.getChildAt(i)).getDrawable();
			int id = star == null ? 0 : shadowOf(star).getCreatedFromResId();
			out.append(id == R.drawable.star_active_16x16 ? '*' : id == R.drawable.star_active_half_16x16 ? '+' : '-');
		}
		return out.toString();
	}

	/** The view and all views below it. */
	public static List<View> views(View root) {
		List<View> all = new ArrayList<>();
		if (root != null) {
			all.add(root);
			if (root instanceof ViewGroup && !(root instanceof ListView)) {
				for (int i = 0; i < ((ViewGroup) root).getChildCount(); i++) all.addAll(views(((ViewGroup) root).getChildAt(i)));
			}
		}
		return all;
	}
}
