/*
 * Fills the given ViewGroup with ImageViews and, as soon as the constructor runs, hands each view
 * with one address string to ElGreco.obtain. The first array's eleven views are sized and attached
 * to target before the call. The second array's views are only passed to obtain and never
 * attached.
 */
package com.welrovex.terminal.test;

import android.content.Context;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.LinearLayout;

import com.welrovex.terminal.util.ElGreco;

@SuppressWarnings("UnusedDeclaration")
public class ImgCacheTest {

    private Context context;
    ViewGroup target;

    public ImgCacheTest(ViewGroup target) {
        context = target.getContext();
        String[] urlsValid = new String[] {
                "http://images.example/photos/photo_01.jpg",
                "http://images.example/photos/photo_02.jpg",
                "http://images.example/photos/photo_03.jpg",
                "http://images.example/photos/photo_04.jpg",
                "http://images.example/photos/photo_05.jpg",
                "http://images.example/photos/photo_06.jpg",
                "http://images.example/photos/photo_07.jpg",
                "http://images.example/photos/photo_08.jpg",
                "http://images.example/photos/photo_09.jpg",
                "http://images.example/photos/photo_10.jpg",
                "http://images.example/photos/photo_11.jpg",
        };

        String[] urlsNotValid = new String[] {
                "lasdhjflajshdf",
                "https://storage.example/ACCESS_KEY_PLACEHOLDER",
        };

        // The same 300 by 400 params instance is set on all eleven attached views.
        LinearLayout.LayoutParams params = new LinearLayout.LayoutParams(300,400);

        for (String url : urlsValid) {
            ImageView imageView = new ImageView(context);
            imageView.setLayoutParams(params);
            target.addView(imageView);
            ElGreco.obtain(url, imageView);
        }

        // These views are never added to target, so nothing obtain does with them shows on screen;
        // the loop only makes the call with each of the second array's strings.
        for (String url : urlsNotValid) {
            ImageView imageView = new ImageView(context);
            ElGreco.obtain(url, imageView);
        }
    }

}
