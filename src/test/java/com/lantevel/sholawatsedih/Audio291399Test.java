/*
 * Runs the shared ScreenHarness scenarios against Audio291399 and checks its refresh item while a
 * playlist is being expanded. That test rebuilds the screen's state: the status in the manager's
 * preferences, the list the manager holds, and the saved-state flags. It then follows the refresh
 * through to the saved list.
 */
package com.lantevel.sholawatsedih;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;

import android.os.Bundle;
import android.support.v4.view.MenuItemCompat;
import android.view.MenuItem;

import org.junit.Test;

/** Screen Audio291399 (launcher row 2) as a user meets it: one test per job it offers. */
public class Audio291399Test extends ScreenHarness<Audio291399> {

    public Audio291399Test() {
        // Passes launcher row 2, the manager's playlist setter and the titles the list must show
        // in order.
        super(Audio291399.class, 2, 2000, Audio291399_PlaylistManager::setCurrentPlaylist, "Tone A", "Tone C sharp", "Tone E");
    }

    @Test
    public void opensFromTheLauncherWithItsTracksAndBannerAndUpReturns() {
        showsItsTracksAndBannerAndUpReturns(1, "A one-second tone at 554 Hz.");
    }

    @Test
    public void tappingATrackPlaysItAndTheTitleButtonsAndTimeFollowThePlayer() {
        tappingATrackPlaysIt(1000);
    }

    @Test
    public void playPausePreviousNextSeekAndStop() {
        controlButtons(1500);
    }

    @Test
    public void shuffleAndRepeatFromTheIndicatorsAndTheMenuAreRemembered() {
        shuffleAndRepeatAreRemembered();
    }

    @Test
    public void refreshShowsWhileExpandableAndExpandsAndSavesTheList() throws Exception {
        // The screen comes back while its manager expands an expandable list.
        app.getSharedPreferences("com.example.sholawatsedih.Audio291399.PlaylistManager", 0).edit()
                .putString("STATUS", PlaylistStatus.EXPANDING.name()).commit();
        // It shows the list the manager holds (the first screen's) until the expanded one comes.
        Audio291399_PlaylistManager.setCurrentPlaylist(player.getPlaylist());
        // Opening with this saved state makes the screen read both flags from it rather than from
        // the list.
        Bundle saved = new Bundle();
        saved.putBoolean("PlaylistIsExpandable", true);
        saved.putBoolean("NeedRefreshAction", true);
        open(Audio291399.class, saved);
        // The three tracks of the held list show at once, before expansion ends.
        assertEquals(3, list().getAdapter().getItemCount());
        MenuItem refresh = options().findItem(R.id.refresh);
        // While the status is EXPANDING, the refresh item carries an action view.
        assertNotNull(MenuItemCompat.getActionView(refresh));

        menu(R.id.refresh);
        savesTheExpandedList(Audio291399_PlaylistManager::readStatus, Audio291399_PlaylistManager::getCurrentPlaylist);
        // Once the expanded list is saved, the action view is removed again.
        assertNull(MenuItemCompat.getActionView(refresh));
    }

    @Test
    public void trackInfoOfAnAssetTrackAndOfAStreamWhoseServerDoesNotAnswer() throws Exception {
        trackInfoOfAStreamAndOfAnAsset();
    }

    @Test
    public void setAsRingtoneNotificationOrAlarmAfterThePermissionStepsButNotALiveStream() throws Exception {
        setsSoundsAfterThePermissionSteps();
    }

    @Test
    public void shareATrackAndShareNowPlaying() throws Exception {
        sharesTracksAndNowPlaying();
    }

    @Test
    public void remoteTrackDownloadDownloadAndPlayCancelAndDeleteFromTheContextMenu() throws Exception {
        downloadsFromTheContextMenu();
    }
}
