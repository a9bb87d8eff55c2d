// The start: runs the store app under Robolectric (its host here) against stubs/server, as a user would open it:
// BootstrapActivity boots into MainActivity, then each of the three tabs is shown in turn; what each shows is
// printed and drawn to target/screen-N.png. Device state a phone would have (mounted storage with free space, one
// of the store's apps installed) is set through Robolectric's shadows. Run: mvn -q test -Dtest=StoreStart
// The tests share its helpers.
package cn.garnevel.welvono;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.content.pm.PackageInfo;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.os.Environment;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.daimajia.slider.library.SliderLayout;

import java.io.FileOutputStream;
import java.io.IOException;
import java.security.GeneralSecurityException;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.TimeUnit;
import java.util.function.BooleanSupplier;

import javax.net.ssl.HttpsURLConnection;
import javax.net.ssl.SSLContext;
import javax.net.ssl.TrustManagerFactory;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowEnvironment;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowStatFs;

import stubserver.StoreServer;

/**
 * NATIVE graphics are needed so that draw() in save() paints real pixels.
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
@Config(qualifiers = "w360dp-h740dp-xhdpi")
public class StoreStart {
	/**
	 * This is static, so one server serves every test in the JVM.
	 */
	private static StoreServer server;

	/**
	 * starts stubs/server once and makes it the JVM's HTTPS proxy, so every host the app names reaches it; its
	 * certificate is trusted as a phone trusts one that is installed on it
	 */
	public static StoreServer server() throws IOException, GeneralSecurityException {
		// The server is started only once. Every call still resets brokenApi and the TLS and proxy
		// settings, which a test may have changed.
		if (server == null) {
			server = new StoreServer(0, "stubs/server/store.json");
		}
		server.brokenApi = null;
		TrustManagerFactory trust = TrustManagerFactory.getInstance(TrustManagerFactory.getDefaultAlgorithm());
		trust.init(server.certificate);
		SSLContext tls = SSLContext.getInstance("TLS");
		tls.init(null, trust.getTrustManagers(), null);
		// Both defaults are replaced, since a client may take sockets from either one.
		SSLContext.setDefault(tls);
		HttpsURLConnection.setDefaultSSLSocketFactory(tls.getSocketFactory());
		System.setProperty("https.proxyHost", "localhost");
		System.setProperty("https.proxyPort", String.valueOf(server.getPort()));
		return server;
	}

	/** a phone's storage: external storage mounted, with this much free space */
	public static void storage(long freeBytes) {
		ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
		// ShadowStatFs counts 4096-byte blocks, so the free space rounds down. 64 MB gives 16384
		// blocks.
		ShadowStatFs.registerStats(Environment.getExternalStorageDirectory(), 1000, (int) (freeBytes / 4096),
				(int) (freeBytes / 4096));
	}

	public static void install(String packageName) {
		PackageInfo info = new PackageInfo();
		info.packageName = packageName;
		shadowOf(RuntimeEnvironment.getApplication().getPackageManager()).installPackage(info);
	}

	/** runs the main looper a task at a time until the condition holds, while the app's worker threads do their part */
	public static void waitFor(String what, BooleanSupplier condition) throws InterruptedException {
		// Tasks run one at a time, so the condition is checked between them. When the looper is
		// idle, the short sleep lets worker threads post more. This gives up after 15 s.
		ShadowLooper looper = shadowOf(Looper.getMainLooper());
		for (long end = System.currentTimeMillis() + 15000; System.currentTimeMillis() < end;) {
			if (condition.getAsBoolean()) {
				return;
			} else if (looper.isIdle()) {
				Thread.sleep(5);
			} else {
				looper.runOneTask();
			}
		}
		throw new AssertionError("timed out waiting for " + what);
	}

	/** runs the main looper for this long, its clock moving as on a phone, while the app's worker threads do their part */
	public static void idle(long millis) throws InterruptedException {
		// The looper's clock moves 10 ms for each 10 ms of wall time, so posted delays fire when
		// they would on a phone.
		for (long end = System.currentTimeMillis() + millis; System.currentTimeMillis() < end; Thread.sleep(10)) {
			shadowOf(Looper.getMainLooper()).idleFor(10, TimeUnit.MILLISECONDS);
		}
	}

	/** the texts (or, for pictures, the descriptions) of the shown views under this one, in order */
	public static List<String> texts(View view) {
		List<String> texts = new ArrayList<String>();
		CharSequence text = view instanceof TextView ? ((TextView) view).getText() : view.getContentDescription();
		if (view.isShown() && text != null && text.length() > 0) {
			texts.add(text.toString());
		}
		if (view instanceof ViewGroup) {
			for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
				texts.addAll(texts(((ViewGroup) view).getChildAt(i)));
			}
		}
		return texts;
	}

	/** boots the store as its launcher icon would and returns MainActivity, shown */
	public static MainActivity boot() throws InterruptedException {
		// BootstrapActivity starts MainActivity itself. MainActivity is built from the intent it
		// started.
		Robolectric.setupActivity(BootstrapActivity.class);
		waitFor("MainActivity", () -> shadowOf(RuntimeEnvironment.getApplication()).peekNextStartedActivity() != null);
		Intent intent = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity();
		return Robolectric.buildActivity(MainActivity.class, intent).setup().get();
	}

	@Test
	public void start() throws Exception {
		server();
		storage(512L << 20);
		install("com.example.kids.app3");
		MainActivity main = boot();
		SliderLayout carousel = main.findViewById(R.id.carousel);
		carousel.stopAutoCycle(); // its turns run on a wall-clock timer; held, the home screenshot shows its first slide
		for (int tab = 0; tab < 3; tab++) {
			main.getActionBar().setSelectedNavigationItem(tab);
			// Three seconds gives each tab's requests and images time to load before the screen is
			// read.
			idle(3000);
			if (tab == 0) { // back from a turn the timer queued before it stopped
				carousel.setCurrentPosition(0, false);
			}
			View screen = main.getWindow().getDecorView();
			System.out.println("== tab " + main.getActionBar().getSelectedTab().getText() + ": "
					+ texts(main.findViewById(android.R.id.content)));
			save(screen, "target/screen-" + tab + ".png");
		}
	}

	private static void save(View screen, String file) throws IOException {
		// The decor view must already be laid out, because a zero width or height fails
		// createBitmap.
		Bitmap bitmap = Bitmap.createBitmap(screen.getWidth(), screen.getHeight(), Bitmap.Config.ARGB_8888);
		screen.draw(new Canvas(bitmap));
		try (FileOutputStream out = new FileOutputStream(file)) {
			bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
		}
		System.out.println("   screenshot: " + file);
	}
}
