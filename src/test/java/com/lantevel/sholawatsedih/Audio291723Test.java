/*
 * Drives screen Audio291723 through ScreenHarness, with one test for each thing a user can do
 * there. Most tests hand a shared routine this screen's values. ExpandableScreen is the same
 * screen with one resource changed: its first track is typed as a remote list, so the list can be
 * expanded. The refresh test opens that subclass and waits until the manager has expanded and
 * saved the list once by itself. It then deletes the saved file and uses the refresh item, so that
 * a second save can be seen along with the spinner around it.
 */
package com.lantevel.sholawatsedih;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.app.Activity;
import android.content.res.Resources;
import android.os.Bundle;

import org.junit.Test;

import java.io.File;

/** Screen Audio291723 (launcher row 5) as a user meets it: one test per job it offers. */
public class Audio291723Test extends ScreenHarness<Audio291723> {

    public Audio291723Test() {
        // Gives ScreenHarness this screen's class, its launcher row, the manager's
        // current-playlist setter and the titles of its three tracks.
        super(Audio291723.class, 5, 60000, Audio291723_PlaylistManager::setCurrentPlaylist, "Tone 1", "Tone 2", "Tone 3");
    }

    @Test
    public void opensWithItsTracksAndBannerAndUpReturnsToTheLauncher() {
        showsItsTracksAndBannerAndUpReturns(2, "A second of D5 (587 Hz)");
    }

    @Test
    public void tappingATrackPlaysItAndTheTitleButtonsAndTimeFollow() {
        tappingATrackPlaysIt(3500);
    }

    @Test
    public void playPauseNextPreviousSeekAndStop() {
        controlButtons(30000);
    }

    @Test
    public void shuffleAndRepeatFromTheIndicatorsAndTheMenuAreRemembered() {
        shuffleAndRepeatAreRemembered();
    }

    /** The screen with a list its resources mark expandable (a remote list in the types array). */
    public static class ExpandableScreen extends Audio291723 {
        @Override
        public void onCreate(Bundle savedInstanceState) {
            // The theme is set before super.onCreate so that the views created there use it.
            setTheme(R.style.AppTheme_Audio);
            super.onCreate(savedInstanceState);
        }

        @Override
        public Resources getResources() {
            Resources real = super.getResources();
            // Builds new Resources from the real assets, display metrics and configuration, so
            // every lookup apart from the one overridden below returns the real value.
            return new Resources(real.getAssets(), real.getDisplayMetrics(), real.getConfiguration()) {
                @Override
                public String[] getStringArray(int id) {
                    // Marking track 0 as "playlist" makes the list expandable, while tracks 1 and
                    // 2 remain assets. Any other array id goes to the real resources.
                    return id == R.array.Audio291723_track_types
                            ? new String[]{"playlist", "asset", "asset"} : super.getStringArray(id);
                }
            };
        }
    }

    private static boolean saved(Activity screen) {
        // True only once the manager reports SAVED for this screen, which is the state a finished
        // refresh ends in.
        return Audio291723_PlaylistManager.getStatus(screen) == PlaylistStatus.SAVED;
    }

    @Test
    public void refreshExpandsAndSavesTheList() throws Exception {
        // Opening with a null bundle is a fresh start, so the screen begins from its resources and
        // not from restored state.
        open(ExpandableScreen.class, null);
        File saved = savedList();
        // No saved list yet: the manager expands one and saves it.
        await(() -> saved.exists() && saved(screen) && row(2) != null);
        // Deleting the file lets the next save be told apart from the first one. assertTrue fails
        // if there was no file to delete.
        assertTrue(saved.delete());

        // The spinner turns while the manager expands.
        options().performIdentifierAction(R.id.refresh, 0);
        // While the manager is expanding, the refresh item carries an action view, which is the
        // spinner.
        assertNotNull(options().findItem(R.id.refresh).getActionView());
        savesTheExpandedList(Audio291723_PlaylistManager::getStatus, Audio291723_PlaylistManager::getCurrentPlaylist);
        // After savesTheExpandedList has returned, the item no longer has an action view.
        assertNull(options().findItem(R.id.refresh).getActionView());
    }

    @Test
    public void trackInfoOfAnAssetTrack() throws Exception {
        // trackInfo(0) returns the first track's fields joined with '|', so this string fixes both
        // the order and the value of every field.
        assertEquals("Tone 1|Placeholder|Audio291723|2024|-|-|A second of G4 (392 Hz)", trackInfo(0));
    }

    @Test
    public void trackInfoOfAStreamWhoseServerDoesNotAnswer() throws Exception {
        trackInfoOfAStreamAndOfAnAsset();
    }

    @Test
    public void setAsRingtoneNotificationOrAlarmAfterThePermissionStepsButNotAStream() throws Exception {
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
