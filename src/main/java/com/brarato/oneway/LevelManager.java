/*
 * Keeps player progress for a puzzle game whose levels come in blocks of ten per country, and
 * serves it to the UI through one shared instance. Level, country and city names are read from app
 * resources once and cached in maps. Scores, stars, unlock flags, purchases, settings and saved
 * board positions live in separate SharedPreferences files keyed by level, country or purchase
 * name. Writers such as saveStars and unlockLevel store first and then notify the registered
 * ProgressListeners. getInstance must run before peekInstance returns anything, and a Board must
 * be set before loadStates can restore a saved position into it.
 */
package com.brarato.oneway;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.content.Context;
import android.content.SharedPreferences;
import android.content.res.TypedArray;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;
import android.util.Base64;
import android.util.Log;

import com.applovin.sdk.AppLovinSdk;
import com.google.ads.mediation.unity.UnityAdapterDelegate;
import com.google.ads.mediation.unity.UnitySingleton;
import com.google.android.gms.ads.MobileAds;
import com.jirbo.adcolony.AdColony;
import com.unity3d.ads.UnityAds;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Comparator;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class LevelManager {
	private Board board;

	/**
	 * In-memory copy of the boolean game settings, filled by loadSettings and kept in step by
	 * setSetting, so reads never touch SharedPreferences.
	 */
	Map<String, Boolean> settings = new HashMap<String, Boolean>();

	public String currentLevel;

	public String playerId;

	/**
	 * Returns the index in R.array.levels of the country's first level, which is the country's
	 * position in resource order times ten. The country must be a key loaded by loadCountries,
	 * because a missing entry cannot be unboxed to int and throws.
	 */
	public int getCountryStartIndex(String country) {
		return countryStartIndex.get(country);
	}

	/**
	 * Handed to the Unity ads initialisation in initAds; it supplies the rewarded-video placement
	 * name, and its lifecycle callbacks take no action.
	 */
	UnityAdapterDelegate adsListener = new UnityAdapterDelegate() {
		@Override
		public void onUnityAdsError(UnityAds.UnityAdsError e, String s) {

		}

		@Override
		public void onUnityAdsFinish(String s, UnityAds.FinishState state) {

		}

		@Override
		public void onUnityAdsReady(String s) {

		}

		@Override
		public void onUnityAdsStart(String s) {

		}

		@Override
		public String getPlacementId() {
			return "rewardedVideo";
		}
	};

	static String keyPartOne = "YOUR_KEY_PART_1";
	static String keyPartTwo = "YOUR_KEY_PART_2";
	static String keyPartThree = "YOUR_KEY_PART_3";
	static String keyPartFour = "YOUR_KEY_PART_4";
	static String keyPartFive = "YOUR_KEY_PART_5";

	public void refreshListeners(Context context) {
		for (ProgressListener l : listeners) {
			l.onRefresh();
		}
	}

	/**
	 * Only informs listeners which level was solved; the score itself is stored by saveScore.
	 */
	public void notifyLevelSolved(Context context, String levelName) {
		for (ProgressListener l : listeners) {
			l.onLevelSolved(levelName);
		}
	}

	public void notifyListenersUpdated() {
		for (ProgressListener l : listeners) {
			l.onUpdate();
		}
	}

	/**
	 * Callbacks for screens that track progress, each fired by a different method: onStarsChanged
	 * by saveStars, onLevelUnlocked by unlockLevel, onLevelSolved by notifyLevelSolved, onRefresh
	 * by refreshListeners and onUpdate by notifyListenersUpdated.
	 */
	interface ProgressListener {

		void onRefresh();

		void onStarsChanged();

		void onLevelSolved(String levelName);

		void onUpdate();

		void onLevelUnlocked();
	}

	/**
	 * Created in the constructor. Listeners are called in registration order, and one added twice
	 * fires twice. Removing a listener from inside a callback would throw
	 * ConcurrentModificationException, because the list is iterated directly.
	 */
	List<ProgressListener> listeners;

	void addListener(ProgressListener pl) {
		listeners.add(pl);
	}

	void removeListener(ProgressListener pl) {
		listeners.remove(pl);
	}

	/**
	 * Lookup tables built once by loadCountries: country to its city string-array resource id,
	 * level to city name, level to country key, and country to the index of its first level.
	 */
	Map<String, Integer> cityArrayIds;
	Map<String, String> cityNames;
	Map<String, String> countryNames;
	Map<String, Integer> countryStartIndex;
	/**
	 * Country keys from R.array.countries. sortCountries reorders this array in place, so after
	 * construction its order is not the resource order.
	 */
	String[] countries;

	/**
	 * R.array.levels is read as consecutive blocks of ten, one block per country in resource
	 * order, and R.array.cities holds one string-array id per country at the same index. For
	 * example, the country at index 3 owns levels[30] to levels[39], and their city names are
	 * entries 0 to 9 of that country's cities array. The maps are built only on the first call,
	 * before any sorting, so start indices stay tied to resource order even though later calls
	 * re-sort the array.
	 */
	public String[] loadCountries(Context context) {
		if (this.countries == null) {

			String[] levels = context.getResources()
					.getStringArray(R.array.levels);
			this.countries = context.getResources().getStringArray(
					R.array.countries);
			cityArrayIds = new HashMap<String, Integer>();
			countryStartIndex = new HashMap<String, Integer>();
			cityNames = new HashMap<String, String>();
			countryNames = new HashMap<String, String>();

			TypedArray cityIds = context.getResources().obtainTypedArray(
					R.array.cities);
			for (int index = 0; index < countries.length; index++) {
				int startLevel = index * 10;
				int id = cityIds.getResourceId(index, 0);
				this.cityArrayIds.put(countries[index], id);
				String[] names = context.getResources().getStringArray(id);
				for (int i = 0; i < 10; i++) {
					cityNames.put(levels[startLevel + i], names[i]);
					countryNames.put(levels[startLevel + i], countries[index]);
				}
				countryStartIndex.put(countries[index], startLevel);
			}

			// A TypedArray must be recycled after use; every id it held has already been copied
			// into cityArrayIds.
			cityIds.recycle();
		}

		// Runs on every call, so the returned array always reflects the current unlock state.
		sortCountries(context);

		return countries;
	}

	/**
	 * A country is marked in this file once saveScore has stored a higher score for any of its
	 * levels. A single unmarked country makes the result false.
	 */
	public boolean allCountriesSolved(Context context) {
		SharedPreferences prefs = context.getSharedPreferences(
				LevelManager.SETTINGS_SOLVED_COUNTRIES, Context.MODE_PRIVATE);

		for (String c : countries) {
			if (!prefs.getBoolean(c, false))
				return false;
		}

		return true;
	}

	/**
	 * Returns 0 as soon as any of the country's ten levels has score 0; otherwise 1 if any level
	 * has score 1, else 2. For example, scores 2,1,2,2,... give 1, while a 0 anywhere gives 0.
	 */
	int getCountryStatus(Context context, String country) {
		String[] levels = context.getResources()
				.getStringArray(R.array.levels);
		int status = 2;
		int startLevel = countryStartIndex.get(country);

		for (int i = 0; i < 10; i++) {
			int score = getScore(context, levels[startLevel + i]);
			if (score == 0) {
				return 0;
			} else if (score == 1) {
				status = 1;
			}
		}

		return status;
	}

	/**
	 * The country must have been loaded; a missing entry cannot be unboxed and throws.
	 */
	public int getCityArrayId(String country) {
		return cityArrayIds.get(country);
	}

	/**
	 * Unlocked countries sort before locked ones, and each group is ordered by String.compareTo on
	 * the key. GERMANY and ITALY are always unlocked, so they come before ALBANIA unless ALBANIA
	 * has also been unlocked. Each comparison reads the unlock preferences.
	 */
	private void sortCountries(final Context context) {
		Arrays.sort(countries, new Comparator() {
			@Override
			public int compare(Object lhs, Object rhs) {
				return compareNames((String) lhs, (String) rhs);
			}

			public int compareNames(String lhs, String rhs) {
				boolean lhsUnlocked = isLevelUnlocked(context, lhs);
				boolean rhsUnlocked = isLevelUnlocked(context, rhs);

				if (lhsUnlocked && !rhsUnlocked)
					return -1;
				else if (!lhsUnlocked && rhsUnlocked)
					return 1;
				return lhs.compareTo(rhs);
			}
		});
	}

	/**
	 * Single shared instance; peekInstance returns null until getInstance has built it.
	 */
	private static LevelManager instance = null;

	/**
	 * Only the first call's context is used to build the instance; contexts passed on later calls
	 * are ignored.
	 */
	public static LevelManager getInstance(Context context) {
		if (instance == null) {
			instance = new LevelManager(context);
		}

		return instance;
	}

	/**
	 * upgradeLevelData runs first so that outdated scores are wiped before anything reads them.
	 * loadCountries must finish before any method that uses the country maps or the countries
	 * array. totalStars becomes -1 if the stored star value cannot be parsed.
	 */
	private LevelManager(Context context) {
		upgradeLevelData(context);

		totalStars = loadStars(context);
		listeners = new ArrayList<ProgressListener>();
		loadCountries(context);
		loadSettings(context);
	}

	/**
	 * The board currently associated with this LevelManager.
	 * 
	 * @return The board currently associated with this LevelManager.
	 */
	public Board getBoard() {
		return board;
	}

	/**
	 * Associates a board with this LevelManager. Its state is saved and
	 * restored by saveStates and loadStates.
	 * 
	 * @param board
	 *            The board used for this LevelManager.
	 */
	public void setBoard(Board board) {
		this.board = board;
	}

	/**
	 * Finds the next unsolved level after <code>levelName</code> whose country is unlocked, searching from the first level of the country <code>current</code>.
	 *
	 * @return the next unsolved level of an unlocked country or null, if there is none
	 */
	public String findNextUnlockedLevel(Context context, String current, String levelName) {
		// Scanning starts at the first level of current, so levelName must lie at or after that
		// index; otherwise it never matches and null is returned.
		int startIndex = getCountryStartIndex(current);
		boolean nextLevel = false;
		String[] levels = context.getResources().getStringArray(R.array.levels);
		for (int i = startIndex;  i < levels.length; i++) {
			// Only levels after levelName that have no stored score are candidates. A candidate in
			// a locked country is skipped and the scan continues. For example, if levelName is
			// levels[12] and levels[13] already has a score, an unscored levels[14] in an unlocked
			// country is returned.
			if (nextLevel && getScore(context, levels[i]) == 0) {
				String country = countryNames.get(levels[i]);
				if (country != null) {
					if (isLevelUnlocked(context, country)) {
						return levels[i];
					}
				} else {
					// A level with no country entry lies outside the country blocks, so the search
					// ends there.
					return null;
				}
			} else if (levels[i].equals(levelName)) {
				nextLevel = true;
			}
		}
		return null;
	}

	public double getSolvedFraction(Context context) {
		// Only the first ten levels of each country are counted; any further entries in
		// R.array.levels are ignored.
		int count = 10 * context.getResources().getStringArray(R.array.countries).length;
		String[] levels = context.getResources().getStringArray(R.array.levels);
		int stars = 0;

		// Example: with 3 countries, count is 30 and the divisor is 60, so 15 stars in total gives
		// 0.25.
		for (int i = 0; i < count; i++) {
			stars += getScore(context, levels[i]);
		}

		// 2 stars == 1 level solved
		return stars / (double)(2 * count);
	}

	/**
	 * When the drawable already has a bitmap, that same object is returned, so callers should not
	 * recycle or modify it. Otherwise the drawable is rendered into a new ARGB_8888 bitmap at its
	 * intrinsic size.
	 */
	public static Bitmap drawableToBitmap(Drawable drawable) {
		if (drawable instanceof BitmapDrawable) {
			BitmapDrawable bitmapDrawable = (BitmapDrawable) drawable;
			if (bitmapDrawable.getBitmap() != null) {
				return bitmapDrawable.getBitmap();
			}
		}

		Bitmap bitmap;
		// Drawables without an intrinsic size report a value of 0 or less, and createBitmap
		// rejects non-positive sizes, so a 1x1 bitmap is used instead.
		if (drawable.getIntrinsicWidth() <= 0 || drawable.getIntrinsicHeight() <= 0) {
			bitmap = Bitmap.createBitmap(1, 1, Bitmap.Config.ARGB_8888); // Single color bitmap will be created of 1x1 pixel
		}else{
			bitmap = Bitmap.createBitmap(drawable.getIntrinsicWidth(), drawable.getIntrinsicHeight(), Bitmap.Config.ARGB_8888);
		}

		Canvas canvas = new Canvas(bitmap);
		// The bounds must be set before draw, because a drawable paints within its current bounds.
		drawable.setBounds(0, 0, canvas.getWidth(), canvas.getHeight());
		drawable.draw(canvas);
		return bitmap;
	}

	/**
	 * Name of the preferences file holding one boolean per country, written by saveScore and read
	 * by allCountriesSolved.
	 */
	public static final String SETTINGS_SOLVED_COUNTRIES = "ONE_LEVEL_OF_COUNTRY_SOLVED";

	public static final String STARS = "STARS";

	/**
	 * Static, so it outlives the instance. It is set from loadStars in the constructor; saveStars
	 * does not change it.
	 */
	public static int totalStars = 0;

	@SuppressLint("CommitPrefEdits")
	public void saveStars(Context context, int stars) {
		SharedPreferences starPref = context.getSharedPreferences(STARS, 0);
		// Stored as "HORST" + stars * 17 + two checksum digits, Base64 encoded
		String checksumNumber = "" + stars % 100;
		// For 123 stars the checksum is "23" and the payload is HORST + 2091 + 23. For 5 stars the
		// checksum is padded to "05", giving HORST + 85 + 05.
		String data = "HORST" + (stars * 17)
				+ (checksumNumber.length() < 2 ? "0" + checksumNumber
						: checksumNumber);
		// Flag 0 is Base64.DEFAULT, which appends a line break; loadStars decodes with the same
		// flag.
		starPref.edit()
				.putString(STARS,
						new String(Base64.encodeToString(data.getBytes(), 0)))
				.commit();

		// Listeners are notified only after the synchronous commit, so a listener that calls
		// loadStars sees the new value.
		for (ProgressListener l : listeners) {
			l.onStarsChanged();
		}
	}

	/**
	 * Reverses saveStars: the five-character prefix and the two trailing checksum digits are
	 * dropped, and the rest is divided by 17. For example, HORST209123 becomes 2091, which gives
	 * 123. Returns 0 when nothing is stored and -1 when the middle digits do not parse.
	 */
	public int loadStars(Context context) {
		SharedPreferences starPref = context.getSharedPreferences(STARS, 0);
		String data = starPref.getString(STARS, "");
		if (data != null && !data.isEmpty()) {
			String number = new String(Base64.decode(data, 0)).substring(5);
			number = number.substring(0, number.length() - 2);
			try {
				return Integer.parseInt(number) / 17;
			} catch (NumberFormatException ex) {
				Log.d("ERROR", ex.getMessage());
			}
			return -1;
		}

		return 0;
	}

	/**
	 * Removes every level score. Stars, unlock flags, purchases and saved boards live in other
	 * files and are kept.
	 */
	@SuppressLint("CommitPrefEdits")
	public void clearScores(Context context) {
		SharedPreferences scores = context.getSharedPreferences(
				SETTINGS_SCORES_FILENAME, Context.MODE_PRIVATE);
		if (scores != null) {
			SharedPreferences.Editor editor = scores.edit();
			if (editor != null) {
				editor = editor.clear();
			}
			if (editor != null) {
				editor.commit();
			}
		}
	}

	/**
	 * Called from the constructor. When the stored LEVEL_VERSION is below 2 (it is 0 on a fresh
	 * install), every score is wiped and the version is set to 2, so the wipe happens once per
	 * install. Raising the threshold would wipe scores again on the next start.
	 */
	public void upgradeLevelData(final Context context) {
		SharedPreferences settings = context.getSharedPreferences(
				SETTINGS_GAME_SETTINGS, Context.MODE_PRIVATE);
		int levelVersion = settings.getInt("LEVEL_VERSION", 0);
		if (levelVersion < 2) {
			clearScores(context);

			SharedPreferences.Editor editor = settings.edit();
			if (editor != null) {
				editor = editor.putInt("LEVEL_VERSION", 2);
			}
			if (editor != null) {
				editor.apply();
			}
		}
	}

	/**
	 * Names of the SharedPreferences files; each file holds one kind of data keyed by level,
	 * country or purchase name.
	 */
	public static final String SETTINGS_GAME_SETTINGS = "ONEWAY_GAME_SETTINGS";
	public static final String SETTINGS_LOCKED_LEVELS = "LOCKED_LEVELS";

	public static final String SETTINGS_SCORES_FILENAME = "ONEWAY_SCORES";
	public static final String SETTINGS_PURCHASES = "PURCHASES";

	/**
	 * Saves the score for the given level to the android app
	 * SharedPreferences file. Scores are only saved, if the new score is better
	 * than the already stored score.
	 *
	 * @param context
	 *            The android app context.
	 * @param score
	 *            The new score.
	 * @return The saved score.
	 */
	public int saveScore(Context context, String levelName, int score) {
		int oldScore = 0;
		SharedPreferences scores = context.getSharedPreferences(
				SETTINGS_SCORES_FILENAME, Context.MODE_PRIVATE);
		// Example: a stored 1 and a new 2 saves 2 and marks the level's country as solved. A
		// stored 2 and a new 1 returns 2 and changes nothing. An equal score is not rewritten.
		if ((oldScore = scores.getInt(levelName, 0)) < score) {
			scores.edit().putInt(levelName, score).apply();
			SharedPreferences solved = context.getSharedPreferences(
					SETTINGS_SOLVED_COUNTRIES, Context.MODE_PRIVATE);
			solved.edit().putBoolean(countryNames.get(levelName), true).commit();
		} else {
			score = oldScore;
		}
		return score;
	}

	/**
	 * Loads the score for the given level from the shared preferences.
	 *
	 * @param context
	 *            The android app context.
	 * @return The loaded score.
	 */
	public int getScore(Context context, String levelName) {
		// A level that has never been scored returns 0, the same value as an unsolved level.
		SharedPreferences scores = context.getSharedPreferences(
				SETTINGS_SCORES_FILENAME, Context.MODE_PRIVATE);
		return scores.getInt(levelName, 0);
	}

	/**
	 * Unlocks the given level.
	 * @param context The application context.
	 * @param level The level to unlock.
	 */
	@SuppressLint("CommitPrefEdits")
	public void unlockLevel(Context context, String level) {
		// The stored key is the one isLevelUnlocked checks, and sortCountries and
		// findNextUnlockedLevel call that method with country keys.
		SharedPreferences locked = context.getSharedPreferences(SETTINGS_LOCKED_LEVELS, 0);
		locked.edit().putBoolean(level, true).commit();

		// Re-sorting right away moves the newly unlocked entry into the unlocked group before
		// listeners redraw.
		sortCountries(context);

		for (ProgressListener l : listeners) {
			l.onLevelUnlocked();
		}
	}

	/**
	 * Returns true, if <code>level</code> is unlocked.
	 * @param context The application context.
	 * @param level The level to check.
	 */
	public boolean isLevelUnlocked(Context context, String level) {
		// These three keys count as unlocked without any stored flag.
		if ("GERMANY".equals(level) || "ITALY".equals(level) || "FRANCE".equals(level)) {
			return true;
		}
		SharedPreferences locked = context.getSharedPreferences(SETTINGS_LOCKED_LEVELS, 0);
		return locked.getBoolean(level, false);
	}

	/**
	 * Layout: bytes 0 and 1 hold the current position, followed by one x,y pair per history entry
	 * in order. For example, a two-step history gives six bytes. Coordinates are cast to byte, so
	 * they must fit in -128 to 127. Nothing is saved when no board is set.
	 */
	public void saveStates(Context context, String level) {
		if (board != null) {
			List<Position> history = board.getHistory();
			Position current = board.getCurrent();

			byte[] buffer = new byte[2 + 2 * history.size()];
			buffer[0] = (byte) current.x;
			buffer[1] = (byte) current.y;
			for (int i = 0; i < history.size(); i++) {
				buffer[2 * i + 2] = (byte) history.get(i).x;
				buffer[2 * i + 3] = (byte) history.get(i).y;
			}

			SharedPreferences stateSettings = context.getSharedPreferences(
					SETTINGS_LEVEL_STATES, 0);
			stateSettings
					.edit()
					.putString(level,
							Base64.encodeToString(buffer, Base64.NO_WRAP))
					.commit();
		}
	}

	public static final String SETTINGS_LEVEL_STATES = "ONEWAY_STATES";

	/**
	 * setBoard must be called first, because board is used whenever a saved state exists.
	 * Positions are resolved through board.pointAt. The history is set before the current
	 * position, and the direction is recomputed last. A missing or empty entry leaves the board
	 * unchanged.
	 */
	public void loadStates(Context context, String level) {
		SharedPreferences stateSettings = context.getSharedPreferences(
				SETTINGS_LEVEL_STATES, Context.MODE_PRIVATE);
		String state = stateSettings.getString(level, "");
		if (!state.isEmpty()) {
			byte[] buffer = Base64.decode(state, Base64.NO_WRAP);
			ArrayList<Position> history = new ArrayList<Position>();
			for (int i = 2; i < buffer.length; i += 2) {
				history.add(board.pointAt(buffer[i], buffer[i + 1]));
			}
			board.setHistory(history);
			board.setCurrent(board.pointAt(buffer[0], buffer[1]));
			board.refreshDirection();
		}
	}

	public static LevelManager peekInstance() {
		return instance;
	}

	/**
	 * Only bit 0 of the stored int means purchased. For example, 6 reads as false and 7 as true.
	 */
	public boolean isPurchased(Context context, String purchase) {
		SharedPreferences purchases = context.getSharedPreferences(SETTINGS_PURCHASES, 0);
		return (purchases.getInt(purchase, 0) & 1) > 0;
	}

	public void setPurchased(Context context, String purchase, boolean value) {
		SharedPreferences purchases = context.getSharedPreferences(SETTINGS_PURCHASES, 0);
		int v = purchases.getInt(purchase, 0);
		// Only bit 0 changes and the other bits are kept: setting true on 6 stores 7, and clearing
		// it on 7 stores 6.
		v = value ? (v | 1) : (v & ~1);
		purchases.edit().putInt(purchase, v).commit();
	}

	/**
	 * Returns null for a name that is not among the first ten levels of any country.
	 */
	public String getCityName(String levelName) {
		return cityNames.get(levelName);
	}

	public String getCountryName(String levelName) {
		return countryNames.get(levelName);
	}

	/**
	 * Held only in memory; it is never written to preferences.
	 */
	private String selectedCountry = null;

	public void setSelectedCountry(String country) {
		selectedCountry = country;
	}

	public String getSelectedCountry() {
		return selectedCountry;
	}

	public int getLevelCountryStatus(Context context, String levelName) {
		return getCountryStatus(context, countryNames.get(levelName));
	}

	/**
	 * A plain per-country counter kept in its own preferences file; reading a country that was
	 * never saved gives 0.
	 */
	void saveCountrySolved(Context context, String country, int count) {
		SharedPreferences cs = context.getSharedPreferences(SETTINGS_COUNTRY_SOLVED, Context.MODE_PRIVATE);
		cs.edit().putInt(country, count).commit();
	}

	int getCountrySolved(Context context, String country) {
		SharedPreferences cs = context.getSharedPreferences(SETTINGS_COUNTRY_SOLVED, Context.MODE_PRIVATE);
		return cs.getInt(country, 0);
	}

	public static final String SETTINGS_COUNTRY_SOLVED = "COUNTRY_SOLVED";

	/**
	 * Maps a country key to its achievement string resource. Any other key, including lower-case
	 * or differently spelled names, returns the empty string.
	 */
	String getAchievementName(Context context, String key) {
		return key.equals("ALBANIA") ? context.getString(R.string.achievement_albania) :
				(key.equals("ANDORRA") ? context.getString(R.string.achievement_andorra) :
						(key.equals("ARMENIA") ? context.getString(R.string.achievement_armenia) :
								(key.equals("AUSTRIA") ? context.getString(R.string.achievement_austria) :
										(key.equals("AZERBAIJAN") ? context.getString(R.string.achievement_azerbaijan) :
												(key.equals("BELARUS") ? context.getString(R.string.achievement_belarus) :
														(key.equals("BELGIUM") ? context.getString(R.string.achievement_belgium) :
																(key.equals("BOSNIA AND HERZEGOVINA") ? context.getString(R.string.achievement_bosnia_and_herzegovina) :
																		(key.equals("BULGARIA") ? context.getString(R.string.achievement_bulgaria) :
																				(key.equals("CROATIA") ? context.getString(R.string.achievement_croatia) :
																						(key.equals("CYPRUS") ? context.getString(R.string.achievement_cyprus) :
																								(key.equals("CZECH REPUBLIC") ? context.getString(R.string.achievement_czech_republic) :
																										(key.equals("DENMARK") ? context.getString(R.string.achievement_denmark) :
																												(key.equals("ESTONIA") ? context.getString(R.string.achievement_estonia) :
																														(key.equals("FINLAND") ? context.getString(R.string.achievement_finland) :
																																(key.equals("FRANCE") ? context.getString(R.string.achievement_france) :
																																		(key.equals("GEORGIA") ? context.getString(R.string.achievement_georgia) :
																																				(key.equals("GERMANY") ? context.getString(R.string.achievement_germany) :
																																						(key.equals("GREECE") ? context.getString(R.string.achievement_greece) :
																																								(key.equals("HUNGARY") ? context.getString(R.string.achievement_hungary) :
																																										(key.equals("ICELAND") ? context.getString(R.string.achievement_iceland) :
																																												(key.equals("IRELAND") ? context.getString(R.string.achievement_ireland) :
																																														(key.equals("ITALY") ? context.getString(R.string.achievement_italy) :
																																																(key.equals("KAZAKHSTAN") ? context.getString(R.string.achievement_kazakhstan) :
																																																		(key.equals("LATVIA") ? context.getString(R.string.achievement_latvia) :
																																																				(key.equals("LIECHTENSTEIN") ? context.getString(R.string.achievement_liechtenstein) :
																																																						(key.equals("LITHUANIA") ? context.getString(R.string.achievement_lithuania) :
																																																								(key.equals("LUXEMBOURG") ? context.getString(R.string.achievement_luxembourg) :
																																																										(key.equals("MACEDONIA") ? context.getString(R.string.achievement_macedonia) :
																																																												(key.equals("MALTA") ? context.getString(R.string.achievement_malta) :
																																																														(key.equals("MOLDOVA") ? context.getString(R.string.achievement_moldova) :
																																																																(key.equals("MONACO") ? context.getString(R.string.achievement_monaco) :
																																																																		(key.equals("MONTENEGRO") ? context.getString(R.string.achievement_montenegro) :
																																																																				(key.equals("NETHERLANDS") ? context.getString(R.string.achievement_netherlands) :
																																																																						(key.equals("NORWAY") ? context.getString(R.string.achievement_norway) :
																																																																								(key.equals("POLAND") ? context.getString(R.string.achievement_poland) :
																																																																										(key.equals("PORTUGAL") ? context.getString(R.string.achievement_portugal) :
																																																																												(key.equals("ROMANIA") ? context.getString(R.string.achievement_romania) :
																																																																														(key.equals("SAN MARINO") ? context.getString(R.string.achievement_san_marino) :
																																																																																(key.equals("SERBIA") ? context.getString(R.string.achievement_serbia) :
																																																																																		(key.equals("SLOVAKIA") ? context.getString(R.string.achievement_slovakia) :
																																																																																				(key.equals("SLOVENIA") ? context.getString(R.string.achievement_slovenia) :
																																																																																						(key.equals("SPAIN") ? context.getString(R.string.achievement_spain) :
																																																																																								(key.equals("SWEDEN") ? context.getString(R.string.achievement_sweden) :
																																																																																										(key.equals("SWITZERLAND") ? context.getString(R.string.achievement_switzerland) :
																																																																																												(key.equals("TURKEY") ? context.getString(R.string.achievement_turkey) :
																																																																																														(key.equals("UKRAINE") ? context.getString(R.string.achievement_ukraine) :
																																																																																																(key.equals("UNITED KINGDOM") ? context.getString(R.string.achievement_united_kingdom) :
																																																																																																		"")))))))))))))))))))))))))))))))))))))))))))))));
	}

	public static final String SETTING_SOUND_ENABLED = "SETTINGS_SOUND_ENABLED";
	public static final String SETTING_MUSIC_ENABLED = "SETTINGS_MUSIC_ENABLED";
	public static final String SETTING_IAP_DISABLED = "SETTINGS_IAP_DISABLED";
	public static final String SETTINGS_REWARD_VIDEOS_DISABLED = "SETTINGS_REWARD_VIDEOS_DISABLED";

	/**
	 * Defaults are sound and music on and both disable flags off, so a fresh install has every
	 * listed feature active.
	 */
	private void loadSettings(Context context) {
		SharedPreferences prefs = context.getSharedPreferences(SETTINGS_GAME_SETTINGS, Context.MODE_PRIVATE);

		settings.put(SETTING_SOUND_ENABLED, prefs.getBoolean(SETTING_SOUND_ENABLED, true));
		settings.put(SETTING_MUSIC_ENABLED, prefs.getBoolean(SETTING_MUSIC_ENABLED, true));
		settings.put(SETTING_IAP_DISABLED, prefs.getBoolean(SETTING_IAP_DISABLED, false));
		settings.put(SETTINGS_REWARD_VIDEOS_DISABLED, prefs.getBoolean(SETTINGS_REWARD_VIDEOS_DISABLED, false));
	}

	/**
	 * The key must be one of the four loaded by loadSettings or one stored through setSetting,
	 * because a missing entry cannot be unboxed and throws.
	 */
	public boolean getSetting(String setting) {
		return settings.get(setting);
	}

	/**
	 * The map is updated immediately and the file is written asynchronously with apply, so
	 * getSetting sees the new value at once.
	 */
	public void setSetting(Context context, String setting, boolean value) {
		SharedPreferences prefs = context.getSharedPreferences(SETTINGS_GAME_SETTINGS, Context.MODE_PRIVATE);
		prefs.edit().putBoolean(setting, value).apply();
		settings.put(setting, value);
	}

	/**
	 * Static, so the ad SDKs are started only once per process, even if initAds is called again
	 * from another activity.
	 */
	public static boolean adsInitialized = false;
	public static boolean adsEnabled = false;

	/**
	 * On the first call, four ad SDKs are initialised in turn. The Unity one receives adsListener,
	 * which supplies the rewarded-video placement.
	 */
	public void initAds(Activity activity) {
		if (!adsInitialized) {
			MobileAds.initialize(activity.getApplicationContext(), "YOUR_ADMOB_APP_ID");
			AppLovinSdk.initializeSdk(activity);
			AdColony.configure(activity, "version:1.1,store:google", "YOUR_ADCOLONY_APP_ID", "YOUR_ADCOLONY_ZONE_ID");
			UnitySingleton.initializeUnityAds(adsListener, activity, "YOUR_UNITY_GAME_ID");

			adsInitialized = true;
		}
	}

	/**
	 * Walks the countries in their current sorted order, so an unlocked country with an unscored
	 * level is found before any locked one. Returns null when every level of every country has a
	 * score.
	 */
	public String findFirstUnsolvedCountry(Context context) {
		for (String c : countries) {
			if (getCountryStatus(context, c) == 0) {
				return c;
			}
		}
		return null;
	}
}
