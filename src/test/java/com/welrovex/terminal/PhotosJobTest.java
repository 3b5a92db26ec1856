/*
 * Robolectric tests of the photo screen of an agent's own flat, which photos reaches by logging in
 * as ivanov and opening the flat's card from the cabinet list. One test removes a photo after the
 * yes/no dialog, then checks the server's list and the gallery intent for the photo left. The
 * other two hand the screen results as the gallery and camera apps would. Before that they
 * register MediaScan under the media authority, so the screen's media queries and scan calls reach
 * it. Checks read toasts, the photo grid's count, the server and the cabinet's saved list.
 */
package com.welrovex.terminal;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.ContentProvider;
import android.content.ContentValues;
import android.content.Intent;
import android.database.Cursor;
import android.database.MatrixCursor;
import android.net.Uri;
import android.os.Bundle;
import android.provider.MediaStore;
import android.view.ViewGroup;
import android.widget.GridView;

import com.welrovex.terminal.util.Storage;

import java.io.File;
import java.nio.file.Files;
import java.nio.file.StandardCopyOption;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.experimental.LazyApplication;
import org.robolectric.annotation.experimental.LazyApplication.LazyLoad;
import org.robolectric.shadows.ShadowToast;

@RunWith(RobolectricTestRunner.class)
@LazyApplication(LazyLoad.ON)
@Config(qualifiers = "w360dp-h780dp", shadows = CopyingContextImpl.class)
public class PhotosJobTest extends ObjectJobs {

    @Test
    public void agentDeletesAPhotoAfterTheConfirmStep() throws Exception {
        Activity photos = photos("д. 85"); // two photos
        GridView grid = (GridView) photos.findViewById(R.id.gv_edit_photos_photos);
        assertEquals(2, grid.getCount());
        ((ViewGroup) grid.getChildAt(0)).findViewById(R.id.ib_remove).performClick();
        // Nothing is removed until the confirm dialog's yes is pressed.
        dialog().findViewById(R.id.b_yes_no_yes).performClick();
        work();
        assertEquals("Фотография удалена", ShadowToast.getTextOfLatestToast());
        assertEquals(1, grid.getCount());
        // The server's own list for agent 1 must now show the remaining photo as the flat's main
        // image.
        JSONArray items = ((JSONObject) get("v1.1/flats/?agent=1")).getJSONArray("items");
        for (int i = 0; i < items.length(); i++)
            if (items.getJSONObject(i).getString("headline").contains("д. 85"))
                assertTrue(items.getJSONObject(i).getString("image_url").endsWith("photos/2")); // the first photo is gone
        // the photo left opens in the gallery
        ((ViewGroup) grid.getChildAt(0)).findViewById(R.id.iv_picture).performClick();
        // The gallery receives every URL and a start index, and the index must point at the photo
        // that is left.
        Bundle gallery = shadowOf(photos).getNextStartedActivity().getExtras();
        assertTrue(gallery.getStringArray("urls")[gallery.getInt("index")].endsWith("photos/2"));
    }

    @Test
    public void aGalleryItemTheMediaProviderNoLongerHasIsRefused() throws Exception {
        Activity photos = photos("д. 50");
        // The provider must be registered before the pick result arrives, because the screen asks
        // it about the picked item.
        Robolectric.setupContentProvider(MediaScan.class, MediaStore.AUTHORITY);
        photos.findViewById(R.id.rl_edit_photos_gallery).performClick();
        Intent pick = shadowOf(photos).getNextStartedActivityForResult().intent;
        // MediaScan's query returns no rows, so item 7 cannot be resolved and the screen shows its
        // error toast with the grid still empty.
        shadowOf(photos).receiveResult(pick, Activity.RESULT_OK, new Intent().setData(Uri.parse("content://media/external/images/media/7")));
        work();
        assertEquals("Произошла ошибка.", ShadowToast.getTextOfLatestToast());
        assertEquals(0, ((GridView) photos.findViewById(R.id.gv_edit_photos_photos)).getCount());
    }

    @Test
    public void agentAddsACameraPhotoAndTheOwnListIsRefreshed() throws Exception {
        Activity photos = photos("д. 50"); // no photos
        Robolectric.setupContentProvider(MediaScan.class, MediaStore.AUTHORITY);
        photos.findViewById(R.id.rl_edit_photos_camera).performClick();
        Intent camera = shadowOf(photos).getNextStartedActivityForResult().intent;
        // the camera app writes its shot where the screen asked
        Uri shot = camera.getParcelableExtra(MediaStore.EXTRA_OUTPUT);
        // The source image path is relative to the test's working directory.
        Files.copy(new File("stubs/standin/data/photos/1.png").toPath(), new File(shot.getPath()).toPath(), StandardCopyOption.REPLACE_EXISTING);
        // No result intent is passed, because a camera shot is found through the output path
        // rather than through returned data.
        shadowOf(photos).receiveResult(camera, Activity.RESULT_OK, null);
        work();
        assertEquals("Фотография добавлена", ShadowToast.getTextOfLatestToast());
        assertEquals(1, ((GridView) photos.findViewById(R.id.gv_edit_photos_photos)).getCount());

        // Closing the photo screen and then the card returns to the cabinet list, which refreshes
        // and saves the own list.
        photos.onBackPressed();
        host.back();
        host.back();
        work();
        // the own list as the cabinet keeps it for its next start
        JSONArray saved = new JSONObject(Storage.getUserPreferences().getString("realty_flats", "{}")).getJSONArray("items");
        // The flat with id 16 must now carry an image URL in the saved list.
        for (int i = 0; i < saved.length(); i++)
            if (saved.getJSONObject(i).getString("id").equals("16"))
                assertFalse(saved.getJSONObject(i).isNull("image_url"));
        assertTrue(saved.toString().contains("Литейный"));
    }

    /** ivanov's photo screen of his flat with that address, opened from its card. */
    private Activity photos(String headline) throws Exception {
        startApp();
        login("ivanov", "agent123");
        Activity card = card("Квартиры", headline);
        card.findViewById(R.id.ib_realty_view_photos_edit).performClick();
        Activity photos = host.follow(card);
        work();
        // These 300 ms give the photo screen time to lay out before it is used.
        host.advance(300);
        return photos;
    }

    /**
     * The device's media provider, as far as the camera and gallery steps ask it: the scan of the shot's file gives its uri,
     * the file's own; it holds no items, so a query finds no rows.
     */
    public static class MediaScan extends ContentProvider {
        @Override public boolean onCreate() { return true; }
        /**
         * Answers the scan call with a file uri built from the path passed in arg, placed under
         * EXTRA_STREAM.
         */
        @Override public Bundle call(String method, String arg, Bundle extras) {
            Bundle out = new Bundle();
            out.putParcelable(Intent.EXTRA_STREAM, Uri.fromFile(new File(arg)));
            return out;
        }
        /**
         * Returns an empty cursor with the requested columns, so every lookup finds no rows.
         */
        @Override public Cursor query(Uri uri, String[] projection, String selection, String[] args, String order) { return new MatrixCursor(projection); }
        @Override public String getType(Uri uri) { return null; }
        @Override public Uri insert(Uri uri, ContentValues values) { return null; }
        @Override public int delete(Uri uri, String selection, String[] args) { return 0; }
        @Override public int update(Uri uri, ContentValues values, String selection, String[] args) { return 0; }
    }
}
