package com.welrovex.terminal;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.app.Activity;
import android.view.ViewGroup;
import android.widget.GridView;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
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
        startApp();
        login("ivanov", "agent123");
        Activity card = card("Квартиры", "д. 85"); // two photos
        card.findViewById(R.id.ib_realty_view_photos_edit).performClick();
        Activity photos = host.follow(card);
        work();
        host.advance(300);
        GridView grid = (GridView) photos.findViewById(R.id.gv_edit_photos_photos);
        assertEquals(2, grid.getCount());
        ((ViewGroup) grid.getChildAt(0)).findViewById(R.id.ib_remove).performClick();
        dialog().findViewById(R.id.b_yes_no_yes).performClick();
        work();
        assertEquals("Фотография удалена", ShadowToast.getTextOfLatestToast());
        assertEquals(1, grid.getCount());
        JSONArray items = ((JSONObject) get("v1.1/flats/?agent=1")).getJSONArray("items");
        for (int i = 0; i < items.length(); i++)
            if (items.getJSONObject(i).getString("headline").contains("д. 85"))
                assertTrue(items.getJSONObject(i).getString("image_url").endsWith("photos/2")); // the first photo is gone
    }
}
