/*
 * Runs the shared ScreenHarness scenarios against Audio291405 and adds tests of its own. These
 * cover a row's context menu, whose items depend on whether the row is the current track, and the
 * progress dialog shown with no look-up pending. They also cover the cache marking a still-playing
 * track after the screen and the cache service are rebuilt.
 */
package com.lantevel.sholawatsedih;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.view.View;

import org.junit.Test;
import org.robolectric.shadows.ShadowToast;

import java.io.File;

/** Screen Audio291405 (launcher row 3) as a user meets it: one test per job it offers. */
public class Audio291405Test extends ScreenHarness<Audio291405> {

    public Audio291405Test() {
        // Passes launcher row 3, the manager's playlist setter and the titles of its three tracks
        // in order.
        super(Audio291405.class, 3, 60000, Audio291405_PlaylistManager::setCurrentPlaylist, "Tone A", "Tone C sharp", "Tone E");
    }

    @Test
    public void opensFromTheLauncherWithItsTracksTheBannerAndUpBack() {
        showsItsTracksAndBannerAndUpReturns(2, "A 659 Hz tone, one second");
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
    public void aRowsContextMenuPlaysThenPausesRestartsAndStopsTheCurrentRow() {
        // Playing row 2 makes it the current track, so only its menu adds Pause, Stop and Play
        // from the start.
        pick(2, "Play");
        assertEquals("Tone E", player.getCurrentItem().title);
        // Row 1 is not playing, so it keeps the base items; the order of the items is checked too.
        assertEquals("Track info, Set as ringtone, Set as notification sound, Set as alarm sound, Share, Play", String.join(", ", titles(1)));
        assertEquals("Track info, Set as ringtone, Set as notification sound, Set as alarm sound, Share, Play, Pause, Stop, Play from the start", String.join(", ", titles(2)));
        elapse(5000);
        // After 5 s of play, restarting must bring the position back under one second.
        pick(2, "Play from the start");
        assertEquals(0, player.getPosition() / 1000);
        pick(2, "Pause");
        assertTrue(player.isPaused());
        // The paused time blinks.
        elapse(600);
        // 600 ms into the pause, the current time is in its hidden phase.
        assertEquals(View.INVISIBLE, visibility(R.id.time_current));
        pick(2, "Stop");
        assertTrue(player.isStopped());
        // Stopping ends the blinking and leaves the time visible.
        assertEquals(View.VISIBLE, visibility(R.id.time_current));
    }

    @Test
    public void shuffleAndRepeatFromTheIndicatorsAndTheMenuAreRememberedInPreferences() {
        shuffleAndRepeatAreRemembered();
    }

    @Test
    public void refreshExpandsAndSavesThePlaylist() throws Exception {
        // Its tracks are assets: the list is built at once and cannot be expanded, so no refresh item.
        assertNull(options().findItem(R.id.refresh));
        File saved = savedList();
        assertFalse(saved.exists());

        // The id goes straight to the screen, so the refresh path runs even though the menu leaves
        // the item out.
        shadowOf(screen).clickMenuItem(R.id.refresh);
        savesTheExpandedList(Audio291405_PlaylistManager::getStatus, Audio291405_PlaylistManager::getCurrentPlaylist);
    }

    @Test
    public void setAsRingtoneNotificationOrAlarmAfterThePermissionStepsButNotALiveStream() throws Exception {
        setsSoundsAfterThePermissionSteps();
    }

    @Test
    public void trackInfoOfAStreamWhoseServerDoesNotAnswerAndOfAnAssetTrack() throws Exception {
        trackInfoOfAStreamAndOfAnAsset();
    }

    @Test
    public void theProgressDialogWithNoLookupPendingClosesWithAMessage() {
        // As after a recreation that lost the lookup (the posted runnable used to be empty).
        screen.showDialog(3);
        // Lets the screen react before the dialog and the toast are checked.
        pump();
        // Removed (Robolectric's removeDialog forgets a dialog without dismissing it).
        assertNull(shadowOf(screen).getDialogById(3));
        assertEquals("Unable to get the track info", ShadowToast.getTextOfLatestToast());
    }

    @Test
    public void shareATrackAndShareNowPlaying() throws Exception {
        sharesTracksAndNowPlaying();
    }

    @Test
    public void downloadDeleteCancelAndDownloadAndPlayARemoteTrackFromItsContextMenu() throws Exception {
        downloadsFromTheContextMenu();
    }

    @Test
    public void whenTheCacheLoadsOnAReturnVisitTheTrackStillPlayingIsMarkedPlaying() throws Exception {
        // Row 0 starts playing, so its file is in use when the cache reloads.
        tap(0);
        // Takes the screen through its whole teardown while the track keeps playing.
        visit.pause().stop().destroy();
        // Its last client gone, the system destroys the cache service (which saves the cache).
        services.remove(AudioCacheService.class.getName()).destroy();
        pump();
        // Binds a fresh service instance, which has to load the saved cache.
        cache = bind(AudioCacheService.class, new Intent(app, AudioCacheService.class));

        open();
        // Waits until the reloaded cache reports the first track as PLAYING, rather than failing
        // at the first check.
        await(() -> cache.getItemStatus("tone1.ogg") == CacheItem.Status.PLAYING);
    }
}
