/*
 * Runs the shared ScreenHarness scenarios against Audio291395 and adds checks for its asset-only
 * list, where the options menu offers share but no refresh. Each test names one user job and hands
 * it to the matching harness method.
 */
package com.lantevel.sholawatsedih;

import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.robolectric.Shadows.shadowOf;

import android.view.Menu;

import org.junit.Test;

import java.io.File;

/** Screen Audio291395 (launcher row 1) as a user meets it: one test per job it offers. */
public class Audio291395Test extends ScreenHarness<Audio291395> {

    public Audio291395Test() {
        // Passes the screen class, launcher row 1, the manager's playlist setter and the three
        // track titles the list must show in order.
        super(Audio291395.class, 1, 60000, Audio291395_PlaylistManager::setCurrentPlaylist, "Tone 1", "Tone 2", "Tone 3");
    }

    @Test
    public void listShowsTheTracksWithTheBannerAndUpReturnsToTheLauncher() {
        // Row 0 of the list must carry this description.
        showsItsTracksAndBannerAndUpReturns(0, "A second of A4 (440 Hz)");
    }

    @Test
    public void tappingATrackPlaysItAndTheControlsFollowThePlayerAndTheSeekBar() {
        tappingATrackPlaysIt(2100);
        seeks(30000);
    }

    @Test
    public void playPausePreviousNextAndStop() {
        controlButtons(30000);
    }

    @Test
    public void shuffleAndRepeatFromTheIndicatorsAndTheMenuAreRemembered() {
        shuffleAndRepeatAreRemembered();
    }

    @Test
    public void refreshExpandsAndSavesThePlaylist() throws Exception {
        // The tracks are assets: the list is not expandable, so the menu offers no refresh.
        Menu options = options();
        assertNull(options.findItem(R.id.refresh));
        assertNotNull(options.findItem(R.id.share));
        // The saved playlist file must not exist before the refresh, so its later presence comes
        // from this refresh.
        File saved = savedList();
        assertFalse(saved.exists());

        // clickMenuItem hands the id straight to the screen, so the refresh path runs although the
        // menu lacks the item.
        shadowOf(screen).clickMenuItem(R.id.refresh);
        // readStatus and getCurrentPlaylist let the harness check the manager's status and list
        // after saving.
        savesTheExpandedList(Audio291395_PlaylistManager::readStatus, Audio291395_PlaylistManager::getCurrentPlaylist);
    }

    @Test
    public void trackInfoForAStreamWhoseServerDoesNotAnswerAndForAnAssetTrack() throws Exception {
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
