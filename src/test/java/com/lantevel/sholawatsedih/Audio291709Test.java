/*
 * Drives screen Audio291709 through ScreenHarness, with one test for each thing a user can do
 * there. Each test hands a shared routine this screen's own values. The constructor passes the
 * class, the launcher row, the manager's playlist setter and the three track titles. The refresh
 * test is the only one that runs its own steps. It reopens the screen from a bundle that keeps the
 * refresh item, then checks that the spinner appears while the list is expanded and saved, and
 * goes away once that is done.
 */
package com.lantevel.sholawatsedih;

import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.os.Bundle;
import android.support.v4.view.MenuItemCompat;
import android.view.Menu;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ProgressBar;

import org.junit.Test;

import java.io.File;

/** Screen Audio291709 (launcher row 4) as a user meets it: one test per job it offers. */
public class Audio291709Test extends ScreenHarness<Audio291709> {

    public Audio291709Test() {
        // Gives ScreenHarness this screen's class, its launcher row and the manager's playlist
        // setter, followed by the titles of its three tracks.
        super(Audio291709.class, 4, 60000, Audio291709_PlaylistManager::setLoadedPlaylist, "Tone G", "Tone B", "Tone D");
    }

    @Test
    public void opensFromTheLauncherWithItsTracksAndTheBannerAndUpGoesBack() {
        showsItsTracksAndBannerAndUpReturns(2, "A one-second tone at 587 Hz.");
    }

    @Test
    public void tappingATrackPlaysItAndTheTitleButtonsAndTimeFollowThePlayer() {
        tappingATrackPlaysIt(2100);
    }

    @Test
    public void playPausePreviousNextStopAndSeek() {
        controlButtons(30000);
    }

    @Test
    public void shuffleAndRepeatFromTheIndicatorsAndTheMenuAreRemembered() {
        shuffleAndRepeatAreRemembered();
    }

    @Test
    public void refreshExpandsAndSavesThePlaylistWithItsSpinnerWhileExpandable() throws Exception {
        // Its tracks are assets: the list is built at once, cannot be expanded, so no refresh item.
        assertNull(options().findItem(R.id.refresh));

        // An instance restored while its list was expandable keeps the item.
        screen.finish();
        // A restored "NeedRefreshAction" flag set to true brings the refresh item back, even
        // though asset tracks alone leave it out.
        Bundle restored = new Bundle();
        restored.putBoolean("NeedRefreshAction", true);
        open(Audio291709.class, restored);
        Menu menu = options();
        assertNotNull(menu.findItem(R.id.refresh));
        // The saved list must be absent before the refresh, so that its appearance afterwards can
        // only come from this refresh.
        File saved = savedList();
        assertFalse(saved.exists());

        // Running the refresh action swaps the item's icon for an action view whose first child is
        // a ProgressBar.
        menu.performIdentifierAction(R.id.refresh, 0);
        View spinner = MenuItemCompat.getActionView(menu.findItem(R.id.refresh));
        assertTrue(((ViewGroup) spinner).getChildAt(0) instanceof ProgressBar);
        // The manager's status and loaded-playlist getters let the shared routine wait for the
        // save and compare the saved list.
        savesTheExpandedList(Audio291709_PlaylistManager::getStatus, Audio291709_PlaylistManager::getLoadedPlaylist);
        // When the save has finished, the action view is removed, so the spinner no longer shows.
        assertNull(MenuItemCompat.getActionView(menu.findItem(R.id.refresh)));
    }

    @Test
    public void trackInfoShowsAStreamWhoseServerDoesNotAnswerAndAnAssetsTags() throws Exception {
        trackInfoOfAStreamAndOfAnAsset();
    }

    @Test
    public void setAsRingtoneNotificationOrAlarmAfterThePermissionStepsButNotALiveStream() throws Exception {
        setsSoundsAfterThePermissionSteps();
    }

    @Test
    public void sharesATrackAndWhatIsPlaying() throws Exception {
        sharesTracksAndNowPlaying();
    }

    @Test
    public void downloadCancelDownloadAndPlayAndDeleteARemoteTrackFromItsContextMenu() throws Exception {
        downloadsFromTheContextMenu();
    }
}
