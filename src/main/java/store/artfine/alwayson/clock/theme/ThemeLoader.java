/*
 * Loads the clock's drawables from theme packages, which are installed apps with a MAIN activity
 * in the clock's THEME category. init builds a single shared instance, and the requested theme is
 * kept only if resolving lock_on through it gives a drawable. Otherwise the app's own package
 * becomes the theme and is saved in settings. getThemeDrawable turns an app resource id into its
 * entry name and maps that name through the theme's XML to a drawable, which it decodes from the
 * theme's resources. If that fails it tries the default theme, then the app's own drawable.
 * collectPreviews sets a static flag that makes decoding give small scaled bitmaps and give null
 * on decode errors.
 */
package store.artfine.alwayson.clock.theme;

import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.content.pm.ResolveInfo;
import android.content.res.Resources;
import android.content.res.XmlResourceParser;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.NinePatch;
import android.graphics.Rect;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;
import android.graphics.drawable.NinePatchDrawable;
import android.graphics.drawable.StateListDrawable;
import android.widget.Toast;

import java.io.IOException;
import java.io.InputStream;
import java.util.Collections;
import java.util.Comparator;
import java.util.List;

import org.xmlpull.v1.XmlPullParser;
import org.xmlpull.v1.XmlPullParserFactory;

import store.artfine.alwayson.clock.R;
import store.artfine.alwayson.clock.common.AppSettings;
import store.artfine.alwayson.clock.common.DialogUtils;

public class ThemeLoader {
	/**
	 * Static, so shared by every instance. It is true only while collectPreviews runs, and it
	 * switches decodeDrawable to scaled preview output that gives up after the first failure.
	 */
	private static boolean previewMode;

	/**
	 * Entry whose package equals the app's own package. It stays null if the app declares no theme
	 * activity of its own.
	 */
	private ResolveInfo defaultTheme;
	private ResolveInfo currentTheme;
	/**
	 * Package of the applied theme. After a fallback it holds the app's package name instead of
	 * the requested one.
	 */
	public String themePackage;
	/**
	 * Null until init runs, and getThemeDrawable returns null while it is unset.
	 */
	public static ThemeLoader instance;

	/**
	 * Linear search that returns the first entry whose package matches, or null when none does.
	 */
	private ResolveInfo findThemeInfo(List<ResolveInfo> availableThemes, String name){
		for(ResolveInfo availableTheme : availableThemes){
			if (availableTheme.activityInfo.packageName.equals(name)){
				return availableTheme;
			}
		}
		return null;
	}

	/**
	 * Decodes the platform ic_delete icon as a placeholder and returns null if decoding throws or
	 * runs out of memory.
	 */
	private static Bitmap loadErrorBitmap(Resources resources) {
        Bitmap errorBitmap = null;
        try {
            errorBitmap = BitmapFactory.decodeResource(resources, android.R.drawable.ic_delete);
        }
        catch (OutOfMemoryError e) {
            DialogUtils.logError("Ошибка при попытке загрузить ErrorBitmap");
            e.printStackTrace();
        }
        catch (Exception e) {
            DialogUtils.logError("Ошибка при попытке загрузить ErrorBitmap");
            e.printStackTrace();
        }

        return errorBitmap;
    }

    /**
     * The requested theme is tested by resolving lock_on through it, and baseFound stays false
     * when the theme is not installed or gives no drawable. On failure the app's package is stored
     * under AppSettings.themes, so later runs do not retry the rejected choice.
     */
    private ThemeLoader(Context context, String theme) {
		DialogUtils.logWarning("Инициализация темы ...");
		themePackage = theme;
		boolean baseFound = false;
		List<ResolveInfo> availableThemes = queryThemes(context);
		currentTheme = findThemeInfo(availableThemes, theme);
		if (currentTheme != null) {
			baseFound = (resolveDrawable(context, currentTheme, R.drawable.lock_on) != null);
			if(!baseFound) {
				DialogUtils.logError("выбранная тема не содержит базовый элемент, тема не загружена");
				Toast.makeText(context.getApplicationContext(),"выбранная тема не содержит базовый элемент, тема не загружена",Toast.LENGTH_LONG).show();
			}
		} else {
			DialogUtils.logError("Set default theme");
			Toast.makeText(context.getApplicationContext(),"Set default theme",Toast.LENGTH_LONG).show();
		}
		// The default theme is resolved in every case, because getThemeDrawable uses it as the
		// second source.
		defaultTheme = findThemeInfo(availableThemes, context.getApplicationContext().getPackageName());
		if (!baseFound) {
			String packageName = context.getApplicationContext().getPackageName();
			themePackage = packageName;
			currentTheme = defaultTheme;
			DialogUtils.logWarning("... тема не найдена, выбрана тема по-умолчанию");
			AppSettings.putString(context, AppSettings.themes, packageName);
		}
		if (baseFound) {
			DialogUtils.logWarning("... тема инициализирована");
		}
		else DialogUtils.logError("... тема не содержит базовый элемент, тема не загружена");
	}

	/**
	 * Returns null for id 0 or null resources. Decoding runs at most five times with inSampleSize
	 * 1, 2, 4, 8 and 16, and each step halves both sides of the image; for example, 1080x1920 at
	 * sizeDiv 4 decodes as 270x480.
	 */
	private static Drawable decodeDrawable(Context context, Resources resources, int drawableId){
		if (drawableId == 0 || resources == null) return null;
		BitmapFactory.Options options = new BitmapFactory.Options();
		Bitmap bitmap = null;
		// On failure retry with a larger sample size to reduce memory use
		for (int sizeDiv = 1; sizeDiv <= 16; sizeDiv *= 2) {
			options.inSampleSize = sizeDiv;
            // Used only in the log messages; "name not found" is printed when the lookup gives
            // null.
            String name = getResourceName(context.getApplicationContext().getResources(), drawableId);
            try {
                bitmap = BitmapFactory.decodeResource(resources,drawableId,options);
            }
            catch (OutOfMemoryError e) {
				DialogUtils.logError(String.format("Error load drawable: %s, sizeDiv: %d", (name != null ? name : "name not found"), sizeDiv));
				e.printStackTrace();
                if (bitmap != null) bitmap.recycle();
				if (previewMode) {
					return null;
				}
				continue;
            }
            catch (Exception e) {
				DialogUtils.logError(String.format("Error load drawable: %s, sizeDiv: %d", (name != null ? name : "name not found"), sizeDiv));
				e.printStackTrace();
                if (bitmap != null) bitmap.recycle();
				if (previewMode) {
					return null;
				}
				continue;
            }

			// A decoded bitmap carrying a nine-patch chunk becomes a NinePatchDrawable with an
			// empty padding rect, and any other bitmap becomes a plain BitmapDrawable. If this
			// wrapping fails, the loop moves on to the next, larger sample size.
			try {
				Drawable drawable;
				if (!previewMode) {
					byte[] chunk = bitmap.getNinePatchChunk();
					if (NinePatch.isNinePatchChunk(chunk)) {
						drawable = new NinePatchDrawable(context.getApplicationContext().getResources(), bitmap, chunk, new Rect(), null);
					} else {
						drawable = new BitmapDrawable(bitmap);
					}
				} else {
					// Previews are scaled down to a fixed size
					Bitmap scaledBitmap = Bitmap.createScaledBitmap(bitmap, 180, 320, true);
					drawable = new BitmapDrawable(scaledBitmap);
				}
				return drawable;
			}
			catch (OutOfMemoryError e) {
				DialogUtils.logError("Bad drawable resource file (parsing): " + name);
				e.printStackTrace();
				if (bitmap != null) bitmap.recycle();
			}
            catch (Exception e) {
				DialogUtils.logError("Bad drawable resource file (parsing): " + name);
				e.printStackTrace();
                if (bitmap != null) bitmap.recycle();
            }
		}

		// Reached only when every attempt failed without an early return, so callers get a
		// placeholder instead of null.
		return new BitmapDrawable(loadErrorBitmap(context.getApplicationContext().getResources()));
	}

	/**
	 * StateListDrawable uses the first state set that matches, so the order is needed. Disabled
	 * views match the first entry, and an enabled pressed view matches the second before the plain
	 * enabled entry can catch it.
	 */
	public static StateListDrawable createStateDrawable(Context context, int normalDrawableId, int pressedDrawableId){
		Drawable normal = getThemeDrawable(context, normalDrawableId);
		Drawable pressed = getThemeDrawable(context, pressedDrawableId);
		StateListDrawable listDrawable = new StateListDrawable();
		listDrawable.addState(new int[]{-android.R.attr.state_enabled},normal);
		listDrawable.addState(new int[]{android.R.attr.state_enabled, android.R.attr.state_pressed},pressed);
		listDrawable.addState(new int[]{android.R.attr.state_enabled},normal);
		return listDrawable;
	}

	/**
	 * Returns null for an unknown id instead of letting NotFoundException escape.
	 */
	private static String getResourceName(Resources resources, int itemId) {
		try {
			return resources.getResourceEntryName(itemId);
		}
		catch (Resources.NotFoundException e) {
			return null;
		}
	}

    /**
     * Any exception from the current theme lookup is caught and treated like a missing drawable.
     */
    public static Drawable getThemeDrawable(Context context, int itemId) {
		if (instance == null) {
			DialogUtils.logError("theme не определена, невозможно извлечь ресурс " + getResourceName(context.getResources(), itemId));
			return null;
		}

		Drawable d = null;
		String name = "null@";
		String themePackage = null;

		try {
			name = getResourceName(context.getResources(), itemId);
			d = instance.getCurrentThemeDrawable(context, itemId);
		}
		catch (Exception e) {
			e.printStackTrace();
		}

		// The log names instance.themePackage when the default theme supplied the drawable, and
		// the app package when the app's own resource was used.
		if (d == null) {
			// Fall back to the default theme, then to the app's own resources
			themePackage = instance.themePackage;
			d = instance.resolveDrawable(context, instance.defaultTheme, itemId);
			if (d == null) {
				themePackage = context.getPackageName();
				d = context.getResources().getDrawable(itemId);
			}
			if (themePackage != null) {
				DialogUtils.logError(String.format("drawable с именем %s не найден в теме: %s", name, themePackage));
			}
		}
		else {
			// decodeDrawable gives a BitmapDrawable or a NinePatchDrawable, so the size is read
			// from the Drawable itself.
			int height = d.getIntrinsicHeight();
			int width = d.getIntrinsicWidth();
			themePackage = instance.themePackage;
			DialogUtils.logDebug(String.format("ресурс %s загружен из %s, размер %d:%d", name, themePackage, width, height));
		}
		return d;
	}

    /**
     * Uses a two-step lookup: the group name is matched in the theme XML to get a drawable name,
     * and that name is resolved to an id in the theme package. It returns null when the XML has no
     * mapping. A missing identifier gives id 0, and unavailable resources give null;
     * decodeDrawable turns either case into null.
     */
    private Drawable loadDrawableFromPackage(Context context, ResolveInfo theme, String drawableGroup) {
		final String packageName = theme.activityInfo.packageName;
		Resources resources;
		int drawablesResId = 0;
		if ((packageName != null) && (packageName.compareTo("") != 0)) {
			resources = null;
			try {
				resources = context.getPackageManager().getResourcesForApplication(packageName);
			}
			catch (Exception e) {
			}
			if (resources != null) {
				String themeDrawableName = findThemeAttribute(resources, packageName, "themes", drawableGroup);
				if (themeDrawableName == null) return null;
				drawablesResId = resources.getIdentifier(themeDrawableName, "drawable", packageName);
			}
		} else {
			resources = null;
		}
		return decodeDrawable(context, resources, drawablesResId);
	}

    /**
     * Links app ids to theme resources by entry name, so R.drawable.lock_on is looked up as
     * "lock_on" in the theme.
     */
    private Drawable resolveDrawable(Context context, ResolveInfo appliedTheme, int itemId) {
		return loadDrawableFromPackage(context, appliedTheme, getResourceName(context.getApplicationContext().getResources(), itemId));
	}

    /**
     * Every installed activity answering ACTION_MAIN with the THEME category is listed, including
     * the app itself if it declares one.
     */
    public static List<ResolveInfo> queryThemes(Context context) {
		Intent themeQuery = new Intent(Intent.ACTION_MAIN).addCategory("store.artfine.alwayson.clock.THEME");
		return context.getApplicationContext().getPackageManager().queryIntentActivities(themeQuery, 0);
	}

    /**
     * Reads res/xml/<key> from the theme package when it exists and otherwise parses the package's
     * assets/themes.xml without validation. Scanning stops at the first start tag named
     * attributeName and returns its first attribute's value; for example, <lock_on
     * drawable="lock_red"/> gives "lock_red". Errors on single events are skipped, and any other
     * error leaves the result null.
     */
    private static String findThemeAttribute(Resources res, String appliedTheme, String key, String attributeName) {
		String value = null;
		XmlResourceParser xRes = null;
		InputStream assetXml = null;
		try {
			int xmlResourceId = res.getIdentifier(key, "xml", appliedTheme);
			XmlPullParser xPull = null;
			if (xmlResourceId != 0) xRes = res.getXml(xmlResourceId);
			else {
				XmlPullParserFactory factory = XmlPullParserFactory.newInstance();
				factory.setValidating(false);
				xPull = factory.newPullParser();
				assetXml = res.getAssets().open("themes.xml");
				xPull.setInput(assetXml, null);
			}
			if (xmlResourceId != 0) {
				while (xRes.getEventType() != XmlPullParser.END_DOCUMENT && value == null) {
					try {
						if (xRes.getEventType() == XmlPullParser.START_TAG) {
							if (xRes.getName().equals(attributeName)) {
								value = xRes.getAttributeValue(0);
							}
						}
					}
					catch (Exception e) {}
					xRes.next();
				}
			} else {
				while (xPull.getEventType() != XmlPullParser.END_DOCUMENT && value == null) {
					try {
						if (xPull.getEventType() == XmlPullParser.START_TAG) {
							if (xPull.getName().equals(attributeName)) {
								value = xPull.getAttributeValue(0);
							}
						}
					}
					catch (Exception e) {}
					xPull.next();
				}
			}
		} catch (Exception e) {
			System.out.println(e);
		} finally {
			// Both sources are closed here, whichever branch opened them.
			if (xRes != null) xRes.close();
			try {
				if (assetXml != null) assetXml.close();
			} catch (IOException e) {}
		}
		return value;
	}

    /**
     * Replaces the shared instance, and it must run before getThemeDrawable can return theme
     * drawables.
     */
    public static void init(Context context, String pack) {
		instance = new ThemeLoader(context, pack);
	}

    private Drawable getCurrentThemeDrawable(Context context, int itemId) {
		return resolveDrawable(context,currentTheme, itemId);
	}

    /**
     * Appends preview drawables and package names to the two lists at matching indices. Themes
     * whose theme_preview lookup gives null are skipped.
     */
    public void collectPreviews(Context context, List<Drawable> previews, List<String> packages) {
		previewMode = true;
		final PackageManager packageManager = context.getApplicationContext().getPackageManager();

		List<ResolveInfo> themeInfos = queryThemes(context);
		// Orders themes by first install time, oldest first, so newly installed themes appear
		// last.
		Collections.sort(themeInfos, new Comparator<ResolveInfo>() {
			private int compareFirstInstall(ResolveInfo lhs, ResolveInfo rhs) {
				long lh = 0, rh = 0;
				try {
					lh = packageManager.getPackageInfo(lhs.activityInfo.applicationInfo.packageName, 0).firstInstallTime;
				}
				catch (PackageManager.NameNotFoundException e) {}
				try {
					rh = packageManager.getPackageInfo(rhs.activityInfo.applicationInfo.packageName, 0).firstInstallTime;
				}
				catch (PackageManager.NameNotFoundException e) {}

				// An unreadable install time counts as 0, and equal times compare as equal.
				return Long.compare(lh, rh);
			}

			@Override
			public int compare(ResolveInfo lhs, ResolveInfo rhs) {
				return compareFirstInstall(lhs, rhs);
			}
		});

		// The app's own built-in theme always comes first
		for (int i = 0; i < themeInfos.size(); i++) {
			if (themeInfos.get(i).activityInfo.applicationInfo.packageName.equals(context.getApplicationContext().getPackageName())) {
				// Removing the entry and inserting it at 0 shifts the entries before it by one but
				// keeps their relative order.
				themeInfos.add(0, themeInfos.remove(i));
				break;
			}
		}

		for (ResolveInfo theme : themeInfos) {
			Drawable previewDrawable = resolveDrawable(context, theme, R.drawable.theme_preview);
			if (previewDrawable != null) {
				previews.add(previewDrawable);
				packages.add(theme.activityInfo.packageName);
			}
		}
		// Restores normal decoding for later getThemeDrawable calls.
		previewMode = false;
	}
}
