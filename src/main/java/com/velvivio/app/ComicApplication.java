/*
 * Builds the app's process-wide services once in onCreate and hands them out through static
 * accessors. One event bus is shared by the four refreshers and the fragments, and a main-thread
 * Handler lets other threads show toasts. A shared OkHttp client, plus a clone with its own disk
 * cache, feeds Picasso along with a memory cache. Analytics and crash reporting are also set up
 * there. The accessors work only after onCreate has run, while getDao opens the database lazily on
 * first use. If the stored preferences say the build has expired, startup ends in implode, which
 * posts a notification and kills the process.
 */
package com.velvivio.app;

import android.annotation.TargetApi;
import android.app.Application;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;
import android.net.Uri;
import android.os.Build;
import android.os.Handler;
import android.os.Looper;
import android.support.v4.app.NotificationCompat;
import android.widget.Toast;

import com.velvivio.app.database.DaoMaster;
import com.velvivio.app.database.DaoSession;
import com.velvivio.app.database.MyOpenHelper;
import com.velvivio.app.downloaders.ComicsRefresher;
import com.velvivio.app.downloaders.EpisodesRefresher;
import com.velvivio.app.downloaders.ProductsRefresher;
import com.velvivio.app.downloaders.YearsRefresher;
import com.velvivio.app.replacements.Bus;
import com.velvivio.app.utils.Prefs;
import com.velvivio.app.utils.Utils;
import com.crashlytics.android.Crashlytics;
import com.google.android.gms.analytics.GoogleAnalytics;
import com.google.android.gms.analytics.HitBuilders;
import com.google.android.gms.analytics.Tracker;
import com.localytics.android.LocalyticsActivityLifecycleCallbacks;
import com.localytics.android.LocalyticsAmpSession;
import com.squareup.okhttp.Cache;
import com.squareup.okhttp.OkHttpClient;
import com.squareup.picasso.LruCache;
import com.squareup.picasso.OkHttpDownloader;
import com.squareup.picasso.Picasso;

import de.greenrobot.dao.identityscope.IdentityScopeType;

import io.fabric.sdk.android.Fabric;

import java.io.File;
import java.io.IOException;
import java.util.concurrent.TimeUnit;

public class ComicApplication extends Application {

	private static Bus bus;
	private static ComicApplication appContext;
	private static DaoSession dao;
	private static OkHttpClient okClient;
	private static LruCache picassoMemoryCache;
	public static Handler mainHandler;
    public static Tracker gTracker;
    private LocalyticsAmpSession localyticsSession;

	public static Bus getBus() {
		Utils.ASSERT(bus != null, "Bus should never be null when this is called");
		return bus;
	}

	public static OkHttpClient getOk() {
		Utils.ASSERT(okClient != null, "OkHttpClient should never be null when this is called");
		return okClient;
	}

	public static ComicApplication get() {
		return appContext;
	}

	/**
	 * On the main looper the toast is shown at once. From any other thread it posts itself to
	 * mainHandler, so the repeat call runs on the main thread and takes the first branch.
	 */
	public static void toast(final String message) {
		if (Looper.getMainLooper() == Looper.myLooper()) {
			Toast.makeText(appContext, message, Toast.LENGTH_SHORT).show();
		} else {
			mainHandler.post(new Runnable() {
				@Override
				public void run() {
					toast(message);
				}
			});
		}
	}

	/**
	 * Empties Picasso's in-memory bitmaps through the instance kept from onCreate, then asks the
	 * runtime for a collection and finalization. This needs onCreate to have run, since the cache
	 * field starts as null.
	 */
	public static void clearMemory() {
		picassoMemoryCache.clear();
		Runtime rt = Runtime.getRuntime();
		rt.gc();
		rt.runFinalization();
	}

    /**
     * For example, comicId 42 sends category "episode_view", action "comic_id" and label "42". The
     * tracker is assigned on the last line of onCreate.
     */
    public static void recordEpisodeView(long comicId) {

        gTracker.send(new HitBuilders.EventBuilder("episode_view", "comic_id")
            .setLabel(Long.toString(comicId))
            .build());
    }

	@Override
	public void onCreate() {
		super.onCreate();

		// Assigned first so that getDao and implode, which read appContext, work during the steps
		// below.
		appContext = this;
		bus = new Bus("main bus");
		ComicsRefresher.init(bus);
		EpisodesRefresher.init(bus);
		YearsRefresher.init(bus);
		ProductsRefresher.init(bus);
		mainHandler = new Handler(Looper.getMainLooper());

		// makeCache returns null when the cache can't be created, and the client then runs without
		// a disk cache.
		Cache requestCache = makeCache("OkHttp");
		Cache imageCache = makeCache("images");

		okClient = new OkHttpClient();
		okClient.setConnectTimeout(10, TimeUnit.SECONDS);
		if (requestCache != null) {
			okClient.setCache(requestCache);
		}

		// The clone starts with the same timeout, then gets its own cache folder, which keeps
		// image responses apart from API responses.
		OkHttpClient imageClient = okClient.clone();
		if (imageCache != null) {
			imageClient.setCache(imageCache);
		}

		// The same instance is kept in a static field so that clearMemory can empty it later.
		picassoMemoryCache = new LruCache(Utils.calculateMemoryCacheSize(this, 4));
		Picasso.setSingletonInstance(
			new Picasso.Builder(this)
				.downloader(new OkHttpDownloader(imageClient))
				.memoryCache(picassoMemoryCache)
				.build());

        initLocalytics();

		// implode exits the process, so on an expired build Crashlytics and the tracker are never
		// set up.
		if (Prefs.get().isExpired()) {
			implode(false);
		}

        if (BuildConfig.CRASHLYTICS) {
			Fabric.with(this, new Crashlytics());
		}

        gTracker = GoogleAnalytics.getInstance(this).newTracker(R.xml.analytics);
	}

	private Cache makeCache(String folder) {
		Cache cache = null;
		try {
			// Long.MAX_VALUE as the size means the cache never evicts because of size.
			cache = new Cache(new File(getExternalCacheDir(), folder), Long.MAX_VALUE);
		} catch (IOException e) {
			e.printStackTrace();
		}
		return cache;
	}
	
	@TargetApi(Build.VERSION_CODES.ICE_CREAM_SANDWICH)
    private void initLocalytics() {
        // The lifecycle callbacks API only exists from API 14, so older devices get no session
        // tracking.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.ICE_CREAM_SANDWICH) {
	        localyticsSession = new LocalyticsAmpSession(this); // Localytics initialization & session handling
	        registerActivityLifecycleCallbacks(new LocalyticsActivityLifecycleCallbacks(localyticsSession));
        }
	}

    /**
     * Synchronized so that two threads racing on the first call open the database only once.
     * IdentityScopeType.None makes greenDAO return fresh entity objects on each load instead of
     * cached ones.
     */
    public static synchronized DaoSession getDao()
    {
        if (dao == null) {
            SQLiteOpenHelper helper = new MyOpenHelper(appContext, "comics.db", null);
            SQLiteDatabase db = helper.getWritableDatabase();
            DaoMaster daoMaster = new DaoMaster(db);
            dao = daoMaster.newSession(IdentityScopeType.None);
        }

        return dao;
    }


	/**
	 * Passing true saves the expired state, so every later start also implodes from onCreate,
	 * which passes false because the state is already saved. With no app able to open the page,
	 * the process exits at once. Otherwise it posts a notification with id 0 that opens the page
	 * and clears when tapped, and then exits.
	 */
	public static void implode(boolean writePref) {
		if (writePref) {
			Prefs.get().forceExpired();
		}

		Intent intent = new Intent(Intent.ACTION_VIEW);
		intent.setData(Uri.parse("http://www.app-news.example/"));
		intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
		if (intent.resolveActivity(appContext.getPackageManager()) == null) {
			// No Browser, just close application
			System.exit(0);
		} else {
			PendingIntent pendingIntent = PendingIntent.getActivity(appContext,0, intent, 0);
			NotificationManager nManager = (NotificationManager) appContext.getSystemService(Context.NOTIFICATION_SERVICE);
			nManager.notify(0, new NotificationCompat.Builder(appContext)
				.setTicker("App alpha expired")
				.setSmallIcon(R.drawable.ic_launcher)
				.setContentTitle("App alpha expired")
				.setContentText("Tap to visit website for news")
				.setContentIntent(pendingIntent)
				.setAutoCancel(true)
				.build());

			System.exit(0);
		}

	}
}
