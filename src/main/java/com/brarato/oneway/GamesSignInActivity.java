package com.brarato.oneway;

import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.net.Uri;
import android.os.Bundle;
import android.support.v7.app.AppCompatActivity;
import android.view.View;
import android.widget.Toast;

import com.google.android.gms.common.api.GoogleApiClient;
import com.google.android.gms.games.Games;
import com.google.android.gms.games.Player;

/**
 * Handles automated sign-in/sign-out to Google Play Games Services and
 * exposes the {@link #apiClient} field to subclasses.
 */
public abstract class GamesSignInActivity extends AppCompatActivity
		implements GoogleApiClient.ConnectionCallbacks, GoogleApiClient.OnConnectionFailedListener {

	// The currently signed-in player.
	public static String playerId;
	public static String displayName;
	public static Uri iconUri;
	public static Uri hiResIconUri;

	// Client variables
	public GoogleApiClient apiClient;

	protected boolean unlocked = false;

	/**
	 * Whether to start the sign-in flow automatically when the activity starts.
	 */
	boolean autoStartSignInFlow = false;

	/**
	 * Whether or not we are in the process of resolving an error.
	 */
	boolean mResolvingError = false;

	protected boolean pendingLaunchIntent = false;

	/**
	 * Subclasses should implement this to update the UI to reflect state changes
	 */

	public abstract void onSignInStateChanged();

	public boolean isSignedIn() {
		return apiClient.isConnected();
	}

	public void loadUnlockedState() {
		SharedPreferences settings = getSharedPreferences("ONEWAY_GAME_SETTINGS", 0);
		unlocked = settings.getBoolean("UNLOCKED", false);
	}

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		android.support.v7.app.AppCompatDelegate.setCompatVectorFromResourcesEnabled(true);
		super.onCreate(savedInstanceState);
		loadUnlockedState();

		// Update 'autoStartSignInFlow' if a new value is found in persistent storage.
		if (!autoStartSignInFlow) {
			SharedPreferences sharedPref = getSharedPreferences(
					"ONEWAY", Context.MODE_PRIVATE);
			autoStartSignInFlow = sharedPref.getBoolean("AUTO_LOGIN", false);
		}

		mResolvingError = savedInstanceState != null
				&& savedInstanceState.getBoolean("resolving_error", false);

		GoogleApiClient.Builder builder = new GoogleApiClient.Builder(this)
				.addConnectionCallbacks(this)
				.addOnConnectionFailedListener(this)
				.addApi(Games.API)
				.addScope(Games.SCOPE_GAMES);
		apiClient = builder.build();
		attachGamesPopup();
	}

	/**
	 * Attaches the games notification popup to a view stub, if there is one.
	 */
	protected void attachGamesPopup() {
		// If signed in, show the popups over the view stub.
		if (isSignedIn()) {
			View popupStub = findViewById(R.id.viewStub);
			if (popupStub != null) {
				Games.setViewForPopups(apiClient, popupStub);
			}
		}
	}

	@Override
	protected void onSaveInstanceState(Bundle outState) {
		super.onSaveInstanceState(outState);
		outState.putBoolean("resolving_error", mResolvingError);
	}

	boolean signingOut = false;

	/**
	 * Signs out the current user.
	 */
	public void signOut() {
		signingOut = true;
		apiClient.disconnect();
		autoStartSignInFlow = false;

		SharedPreferences settings = getSharedPreferences("ONEWAY", Context.MODE_PRIVATE);
		SharedPreferences.Editor editor = settings.edit();
		editor.putBoolean("AUTO_LOGIN", false);
		editor.apply();
		onSignInStateChanged();
	}

	@Override
	protected void onStart() {
		super.onStart();

		if (!apiClient.isConnected() && autoStartSignInFlow
				&& !mResolvingError) {
			apiClient.connect();
		}
	}

	@Override
	protected void onStop() {
		apiClient.disconnect();
		super.onStop();
	}

	@Override
	public void onConnected(Bundle bundle) {
		signingOut = false;
		Player currentPlayer = Games.Players.getCurrentPlayer(apiClient);

		// Store the details of the current player.
		if (currentPlayer != null) {
			playerId = currentPlayer.getPlayerId();
			displayName = currentPlayer.getDisplayName();
			iconUri = currentPlayer.getIconImageUri();
			hiResIconUri = currentPlayer.getHiResImageUri();
			if (LevelManager.peekInstance() != null) {
				LevelManager.peekInstance().playerId = playerId;
			}
		}

		autoStartSignInFlow = true;
		SharedPreferences settings = getSharedPreferences("ONEWAY", Context.MODE_PRIVATE);
		SharedPreferences.Editor editor = settings.edit();
		editor.putBoolean("AUTO_LOGIN", true);
		editor.apply();

		onSignInStateChanged();

		if (pendingLaunchIntent) {
			pendingLaunchIntent = false;
			Intent achievementsIntent = Games.Achievements.getAchievementsIntent(apiClient);
			startActivityForResult(achievementsIntent, 20);
		}
	}

	@Override
	public void onConnectionSuspended(int i) {
		Toast.makeText(this, R.string.connection_suspended, Toast.LENGTH_LONG).show();
	}
}
