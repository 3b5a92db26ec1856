/*
 * Lets the user add photos to a realty object, taken with the camera or picked from the gallery,
 * and delete its existing ones, syncing each change with the server. init rebuilds the object from
 * the "object" intent extra and wires the two picker buttons. onActivityResult resolves the chosen
 * file, animates the upload bar in, and passes the file to checkAndResize, which either returns
 * true so the caller uploads it at once or downscales it on an AsyncTask and uploads the result
 * from onPostExecute. The grid adapter reads straight from the object's photos and photosFull
 * lists, which both upload and delete change, so the two lists must stay index-aligned. Once
 * anything has changed, pressing back (or an upload finishing after the screen is finishing) asks
 * ContentService to reload the object and its category list.
 */
package com.welrovex.terminal.activity;

import android.app.Activity;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.res.Configuration;
import android.database.Cursor;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Matrix;
import android.media.ExifInterface;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.Environment;
import android.provider.MediaStore;
import android.util.DisplayMetrics;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.Animation;
import android.view.animation.ScaleAnimation;
import android.view.animation.TranslateAnimation;
import android.widget.BaseAdapter;
import android.widget.GridView;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.ProgressBar;

import com.welrovex.terminal.R;
import com.welrovex.terminal.app.EMLSApp;
import com.welrovex.terminal.holder.RealtyObject;
import com.welrovex.terminal.parent.EMLSActivity;
import com.welrovex.terminal.parent.RequestExecutor;
import com.welrovex.terminal.util.ContentService;
import com.welrovex.terminal.util.EMLSRequest;
import com.welrovex.terminal.util.EMLSSignedRequest;
import com.welrovex.terminal.util.Easy;
import com.welrovex.terminal.util.ElGreco;
import com.welrovex.terminal.util.FieldsDescriptor;
import com.welrovex.terminal.util.Registry;
import com.welrovex.terminal.util.Storage;
import com.welrovex.terminal.util.Utils;
import com.welrovex.terminal.view.YesNoDialog;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.util.HashMap;
import java.util.Map;

import org.json.JSONException;
import org.json.JSONObject;

public class EditPhotosActivity extends EMLSActivity {
  /**
   * Preferences key for how long, in ms, the server-side phase of the previous upload lasted; it
   * drives the second half of the progress bar.
   */
  private static final String LOAD_LATENCY_TIME_NAME = "load_photo_latency";
  /**
   * The camera writes to this name on external storage, and a resized copy that can't overwrite
   * the source uses "scaled_" plus this name in the cache folder.
   */
  private static final String TMP_PHOTO_NAME = "emls_tmp_photo.jpg";
  /**
   * Request codes that onActivityResult uses to tell which picker returned.
   */
  private static final int GET_PHOTO_FROM_CAMERA_CODE = 5044;
  private static final int GET_PHOTO_FROM_GALLERY_CODE = 5045;

  private GridPhotosAdapter adapter;
  private RealtyObject object;
  private GridView photos_GV;
  private View uploadBar_V;
  private View camera_V;
  private View gallery_V;
  private View label_V;
  private DisplayMetrics metrics;
  private ProgressBar uploadProgress_PB;
  /**
   * Milliseconds since the file finished sending; set to -1 once the upload callback has run,
   * which stops the polling runnable.
   */
  private long currentTime;


  /**
   * Looked up by the object's base to get the value sent as "base" with each upload.
   */
  private FieldsDescriptor categoryCodes;
  /**
   * Set after a successful upload or delete; decides whether leaving the screen triggers a reload.
   */
  private boolean edited;

  /**
   * Preview of the picture being uploaded: the decoded original, or the scaled and rotated bitmaps
   * as they are produced.
   */
  private ImageView target_IV;

  @Override
  protected void init() {
    Easy.logD("init");
    // Metrics must be filled before the adapter is built, because its constructor reads
    // widthPixels.
    metrics = new DisplayMetrics();
    getWindowManager().getDefaultDisplay().getMetrics(metrics);
    setContentView(R.layout.activity_edit_photos);
    photos_GV = (GridView) findViewById(R.id.gv_edit_photos_photos);
    uploadProgress_PB = (ProgressBar) findViewById(R.id.pb_edit_uploading);
    target_IV = (ImageView) findViewById(R.id.iv_edit_photo_target);
    camera_V = findViewById(R.id.rl_edit_photos_camera);
    gallery_V = findViewById(R.id.rl_edit_photos_gallery);
    uploadBar_V = findViewById(R.id.rl_edit_photos_load_bar);
    label_V = findViewById(R.id.tv_edit_photos_label);

    categoryCodes = new FieldsDescriptor(getResources().openRawResource(R.raw.category_codes), " ", false);
    object = new RealtyObject();
    // The object's fields, including the parallel photos, photosIds and photosFull lists that feed
    // the grid, all come from this one string extra.
    object.setSources(null, getIntent().getStringExtra("object"));
    object.initialiseFull(object.sourceFull);
    camera_V.setOnClickListener(new View.OnClickListener() {
      @Override
      public void onClick(View view) {
        Intent cameraIntent = new Intent(android.provider.MediaStore.ACTION_IMAGE_CAPTURE);
        // The camera app writes the full picture to this fixed file instead of returning a
        // thumbnail; onActivityResult reads the same path back.
        cameraIntent.putExtra(MediaStore.EXTRA_OUTPUT,
            Uri.fromFile(new File(Environment.getExternalStorageDirectory(), TMP_PHOTO_NAME)));
        startActivityForResult(cameraIntent, GET_PHOTO_FROM_CAMERA_CODE);
      }
    });
    gallery_V.setOnClickListener(new View.OnClickListener() {
      @Override
      public void onClick(View view) {
        Intent pickPhoto = new Intent(Intent.ACTION_PICK,
            MediaStore.Images.Media.EXTERNAL_CONTENT_URI);
        pickPhoto.setType("image/*");
        startActivityForResult(Intent.createChooser(pickPhoto, "Выберите фотографию"), GET_PHOTO_FROM_GALLERY_CODE);
      }
    });
    // Created only after the object is initialised, because the constructor copies its photo ids.
    adapter = new GridPhotosAdapter();
    photos_GV.setAdapter(adapter);
    // With no photos yet, the grid and its label stay hidden until the first upload succeeds.
    if (!object.hasPhoto()) {
      photos_GV.setVisibility(View.GONE);
      label_V.setVisibility(View.GONE);
    }
  }

  @Override
  protected void onActivityResult(int requestCode, int resultCode, final Intent data) {
    Easy.logD("onActivityResult");
    // Any non-OK result, for either request code, is only logged.
    if (resultCode != Activity.RESULT_OK) {
      Easy.logD("Canceled");
    } else if (requestCode == GET_PHOTO_FROM_GALLERY_CODE) {
      Uri selectedImageUri = data.getData();
      if (selectedImageUri == null) {
        showToast("Произошла ошибка.");
      } else {
        // The content Uri is turned into a file path through the media store; if there is no DATA
        // path, the result is null and an error toast is shown.
        String tempPath = getPath(selectedImageUri);
        if (tempPath == null) {
          showToast("Произошла ошибка.");
        } else {
          final File file = new File(tempPath);
          Easy.logD("Картинка", file.getAbsolutePath());
          // Deferred to the view's message queue, so the animation and resize start after
          // onActivityResult returns.
          uploadBar_V.post(new Runnable() {
            @Override
            public void run() {
              showUploadBar();
              // checkAndResize returns true only when the file should be sent as is; when it
              // returns false, its background task does the upload itself.
              if (checkAndResize(file)) {
                uploadPhoto(file);
              }
            }
          });
        }
      }
    } else if (requestCode == GET_PHOTO_FROM_CAMERA_CODE) {
      File dir = Environment.getExternalStorageDirectory();
      final File file = new File(dir, TMP_PHOTO_NAME);
      // RESULT_OK with no temp file on disk is still treated as an error.
      if (!file.exists()) {
        showToast("Произошла ошибка.");
      } else {
        uploadBar_V.post(new Runnable() {
          @Override
          public void run() {
            showUploadBar();
            Easy.logD("Фотка", file.getAbsolutePath());
            if (checkAndResize(file)) {
              uploadPhoto(file);
            }
          }
        });
      }
    }
  }

  /**
   * Slides the camera button 200 px left and the gallery button 200 px right over 500 ms while the
   * upload bar grows in width from zero; the buttons leave the layout only when the bar's
   * animation ends.
   */
  private void showUploadBar() {
    TranslateAnimation camera_TA = new TranslateAnimation(0.f, -200.f, 0, 0);
    camera_TA.setDuration(500);
    TranslateAnimation gallery_TA = new TranslateAnimation(0, 200.f, 0, 0);
    gallery_TA.setDuration(500);
    ScaleAnimation uploadBar_SA = new ScaleAnimation(0, 1, 1, 1);
    uploadBar_SA.setDuration(500);

    uploadBar_SA.setAnimationListener(new Animation.AnimationListener() {
      @Override
      public void onAnimationStart(Animation animation) {
        uploadBar_V.setVisibility(View.VISIBLE);
      }

      @Override
      public void onAnimationEnd(Animation animation) {
        camera_V.setVisibility(View.GONE);
        gallery_V.setVisibility(View.GONE);
      }

      @Override
      public void onAnimationRepeat(Animation animation) {
      }
    });
    camera_V.startAnimation(camera_TA);
    gallery_V.startAnimation(gallery_TA);
    uploadBar_V.startAnimation(uploadBar_SA);
  }

  /**
   * Reverse of showUploadBar: the buttons become visible at the start and slide back from ±200 px,
   * while the bar shrinks to zero width and is hidden at the end.
   */
  private void hideUploadBar() {
    TranslateAnimation camera_TA = new TranslateAnimation(-200.f, 0.f, 0, 0);
    camera_TA.setDuration(500);
    TranslateAnimation gallery_TA = new TranslateAnimation(200.f, 0.f, 0, 0);
    gallery_TA.setDuration(500);
    ScaleAnimation uploadBar_SA = new ScaleAnimation(1, 0, 1, 1);
    uploadBar_SA.setDuration(500);

    uploadBar_SA.setAnimationListener(new Animation.AnimationListener() {
      @Override
      public void onAnimationStart(Animation animation) {
        camera_V.setVisibility(View.VISIBLE);
        gallery_V.setVisibility(View.VISIBLE);
      }

      @Override
      public void onAnimationEnd(Animation animation) {
        uploadBar_V.setVisibility(View.GONE);
      }

      @Override
      public void onAnimationRepeat(Animation animation) {
      }
    });
    camera_V.startAnimation(camera_TA);
    gallery_V.startAnimation(gallery_TA);
    uploadBar_V.startAnimation(uploadBar_SA);

  }

  /**
   * Returns true when the caller should upload the file now and false when an AsyncTask has taken
   * over the upload. An undecodable file (decodeFile gives null) passes through unchanged, and an
   * OutOfMemoryError while decoding shows a message but still returns true, so the original file
   * gets uploaded.
   */
  private boolean checkAndResize(final File file) {
    try {
      final Bitmap tmp = BitmapFactory.decodeFile(file.getAbsolutePath());
      if (tmp == null) return true;
      // A picture exceeding either limit is resized; otherwise it is uploaded untouched.
      final int maxWidth = Registry.getI("max_photo_width");
      final int maxHeight = Registry.getI("max_photo_height");
      if (tmp.getWidth() > maxWidth || tmp.getHeight() > maxHeight) {
        new AsyncTask<Void, Bitmap, File>() {
          @Override
          protected File doInBackground(Void... params) {
            File tmpFile = file;
            try {
              int newWidth;
              int newHeight;
              int rotation = 0;
              // Landscape bitmaps are fitted to maxWidth and portrait or square ones to maxHeight,
              // keeping the aspect ratio. Example: 4000x3000 with maxWidth 1600 becomes 1600x1200,
              // and 3000x4000 with maxHeight 1600 becomes 1200x1600.
              if (tmp.getWidth() > tmp.getHeight()) {
                newWidth = maxWidth;
                newHeight = (int) (((float)tmp.getHeight() / tmp.getWidth()) * maxWidth);
                try {
                  // The EXIF orientation is read only in the landscape branch, so a
                  // portrait-shaped bitmap keeps rotation 0; an unreadable header also leaves it
                  // at 0.
                  ExifInterface exif = new ExifInterface(file.getAbsolutePath());
                  int orientation = exif.getAttributeInt(
                      ExifInterface.TAG_ORIENTATION, ExifInterface.ORIENTATION_NORMAL);
                  switch (orientation) {
                    case ExifInterface.ORIENTATION_ROTATE_90:
                      Easy.logD("Exif метка: rotate 90");
                      rotation = 90;
                      break;
                    case ExifInterface.ORIENTATION_ROTATE_180:
                      Easy.logD("Exif метка: rotate 180");
                      rotation = 180;
                      break;
                    case ExifInterface.ORIENTATION_ROTATE_270:
                      Easy.logD("Exif метка: rotate 270");
                      rotation = 270;
                      break;
                    default:
                      break;
                  }
                } catch (IOException ex) {
                }
              } else {
                newHeight = maxHeight;
                newWidth = (int) (((float)tmp.getWidth() / tmp.getHeight()) * maxHeight);
              }
              Bitmap resized = Bitmap.createScaledBitmap(tmp, newWidth, newHeight, true);
              if (resized != null) {
                // Each intermediate bitmap goes to onProgressUpdate, which shows it in the preview
                // on the UI thread.
                publishProgress(resized);
                if (rotation != 0) {
                  Matrix matrix = new Matrix();
                  matrix.postRotate(rotation);
                  // Applying the matrix bakes the rotation into the pixels; for 90 or 270 degrees
                  // the width and height swap.
                  resized = Bitmap.createBitmap(resized, 0, 0, resized.getWidth(), resized.getHeight(), matrix, true);
                  publishProgress(resized);
                }
                // Recycling the full-size decode frees its pixel memory before compression, which
                // needs more.
                tmp.recycle();
                try {
                  // The source file is overwritten in place when it can be deleted and recreated;
                  // otherwise the result goes to a separate file in the app's cache folder, which
                  // is then uploaded instead.
                  if (file.delete() && file.createNewFile()) {
                    FileOutputStream out = new FileOutputStream(file);
                    resized.compress(Bitmap.CompressFormat.JPEG, 100, out);
                    out.close();
                  } else {
                    File compressedFile = new File(getCacheDir(), "scaled_" + TMP_PHOTO_NAME);
                    compressedFile.createNewFile();
                    FileOutputStream out = new FileOutputStream(compressedFile);
                    resized.compress(Bitmap.CompressFormat.JPEG, 100, out);
                    out.close();
                    tmpFile = compressedFile;
                  }
                  // The pixels are already rotated, so the tag is reset to normal to keep viewers
                  // from rotating the picture a second time.
                  if (rotation != 0) {
                    ExifInterface newExif = new ExifInterface(tmpFile.getAbsolutePath());
                    newExif.setAttribute(ExifInterface.TAG_ORIENTATION, "" + ExifInterface.ORIENTATION_NORMAL);
                    newExif.saveAttributes();
                  }
                } catch (Exception e) {
                  // If anything fails while writing, the original path is uploaded instead.
                  tmpFile = file;
                }
              }
            } catch (OutOfMemoryError ex) {
              // An OutOfMemoryError while scaling is only logged, and the input file is returned,
              // so an upload still happens.
              Easy.logE("Resizing:", ex.toString());
            }
            return tmpFile;
          }

          @Override
          protected void onProgressUpdate(Bitmap... values) {
            target_IV.setImageBitmap(values[0]);
          }

          @Override
          protected void onPostExecute(File toUpload) {
            // Runs on the UI thread after the background work and uploads whichever file
            // doInBackground returned.
            uploadPhoto(toUpload);
          }
        }.execute();
        return false;
      } else {
        // Already within limits: the decoded bitmap is shown, and the caller uploads the file
        // unchanged.
        target_IV.setImageBitmap(tmp);
      }
    } catch (OutOfMemoryError ex) {
      showMessage(R.string.failed_to_upload_photo);
    }
    return true;
  }

  private void uploadPhoto(File file) {
    // Signed POST with the object id, its category code, a short name, an empty comment and a sort
    // position one past the current photo count.
    EMLSRequest request = new EMLSSignedRequest("v1.1/photo", "POST");
    request.addParams("ID", object.id.getId());
    String category = categoryCodes.getDescription(object.id.getBase());
    Easy.logD("Category code:", category);
    request.addParams("base", category);
    // The name is the path's MD5 with the current time in ms appended, cut to its last 10
    // characters; with a 13-digit timestamp, all 10 characters come from the time.
    String name = Utils.generateMd5(file.getAbsolutePath()) + System.currentTimeMillis();
    name = name.substring(name.length() - 10);
    Easy.logD("Name hash of picture:", name);
    request.addParams("name", name);
    request.addParams("comment", "");
    request.addParams("sort", object.photos.size() + 1);
    request.uploadFile(file);
    head.startLoading();
    // The bar is split in two: 0..50 tracks the bytes sent, and 50..100 estimates the server's
    // processing time.
    uploadProgress_PB.setProgress(0);
    currentTime = 0;
    final SharedPreferences preferences = getSharedPreferences(EMLSApp.PREFERENCES_GLOBAL, MODE_PRIVATE);
    // Latency of the previous upload; it is 0 on first use, and then the second half of the bar
    // doesn't move.
    final long uploadingLatency = preferences.getLong(LOAD_LATENCY_TIME_NAME, 0);
    Easy.logD("Uploading latency =", uploadingLatency);
    request.execute(new RequestExecutor.Callback() {
      @Override
      public void handle(boolean success) {
        // The elapsed time is stored as the next upload's latency estimate; setting -1 afterwards
        // stops the polling runnable.
        preferences.edit().putLong(LOAD_LATENCY_TIME_NAME, currentTime).commit();
        currentTime = -1;
        head.finishLoading();
        hideUploadBar();
        uploadProgress_PB.setProgress(100);
        if (!success) {
          showMessage(R.string.failed_to_upload_photo);
        } else {
          try {
            // The expected reply is an array whose first element holds a "photo" object with
            // either "success" (the new photo's id) and info.file_path, or "error-message".
            JSONObject response = getSelfRequest().getJsonArray().getJSONObject(0).getJSONObject("photo");
            if (response.has("success")) {
              Easy.metricaEvent("load-photo");
              showToast(R.string.photo_added);
              String path_medium = response.getJSONObject("info").getString("file_path");
              Easy.logD("Path of new photo:", path_medium);
              photos_GV.setVisibility(View.VISIBLE);
              label_V.setVisibility(View.VISIBLE);
              // The id from "success" is kept in idMap, so this photo can be deleted later in the
              // same session.
              adapter.addPhoto(path_medium, response.getString("success"));
              // getCount is one past the last index; scrolling there brings the new cell into
              // view.
              photos_GV.smoothScrollToPosition(adapter.getCount());
              edited = true;
              // When the screen is already finishing, onBackPressed may have run while edited was
              // still false, so the reload is triggered here.
              if (isFinishing()) {
                Easy.logD("Пользователь ушёл с экрана, обновляю");
                notifyEdited();
              }
              return;
            }
            if (response.has("error-message")) {
              showMessage(response.getString("error-message"));
              return;
            }
          } catch (JSONException ex) {
          }
          // Reached on a JSON error or a reply with neither key.
          showMessage(R.string.failed_to_upload_photo);
        }
      }

      @Override
      public void invalidateUploadingProgress(long total, long already) {
        // Maps the bytes sent onto 0..50. Example: total 2000 and already 1000 give 25. The branch
        // below starts when the value is exactly 50.
        int percent = (int) ((50.0 / total) * already);
        if (percent == 50) {
          final long startTime = System.currentTimeMillis();
          // After the upload itself, estimate server processing time from the previous upload's latency
          head.postDelayed(new Runnable() {
            @Override
            public void run() {
              if (currentTime != -1) {
                currentTime = System.currentTimeMillis() - startTime;
                if (uploadingLatency != 0) {
                  uploadProgress_PB.setProgress((int) ((50.0 / uploadingLatency) * currentTime + 50.0));
                }
                head.postDelayed(this, 200);
              }
            }
          }, 200);
        }
        // Runs right after scheduling, so the bar sits at 50 until the first 200 ms tick advances
        // it.
        uploadProgress_PB.setProgress(percent);
      }
    });
  }

  /**
   * Resolves a content Uri through the media store's DATA column; managedQuery ties the cursor's
   * lifecycle to this activity.
   */
  private String getPath(Uri uri) {
    String result = null;
    String[] projection = { MediaStore.Images.Media.DATA };
    Cursor cursor = managedQuery(uri, projection, null, null, null);
    if (cursor != null) {
      // Only the first row is read; if the query returns no rows, the result stays null.
      int column_index = cursor
          .getColumnIndexOrThrow(MediaStore.Images.Media.DATA);
      if (cursor.moveToFirst())
        result = cursor.getString(column_index);
    }
    return result;
  }

  @Override
  public void onConfigurationChanged(Configuration newConfig) {
    super.onConfigurationChanged(newConfig);
    Easy.logD("Configuration changed");
    // The column count comes from a resource integer that can differ by configuration, so it is
    // re-read whenever this callback runs.
    photos_GV.setNumColumns(getResources().getInteger(R.integer.edit_photos_count));
  }

  @Override
  public void onBackPressed() {
    // The reload is requested only after a change, and before the activity finishes.
    if (edited)
      notifyEdited();
    super.onBackPressed();
  }

  /**
   * Sends two service requests, the first with ACTION_LOAD_FULL_INFO and this object's id, the
   * second with ACTION_LOAD_OBJECTS to reload this category's list for the current agent.
   */
  private void notifyEdited() {
    Intent fullInfo = new Intent(this, ContentService.class);
    fullInfo.putExtra("action", ContentService.ACTION_LOAD_FULL_INFO);
    fullInfo.putExtra("id", object.id);
    startService(fullInfo);

    Intent intent = new Intent(this, ContentService.class);
    // The list URL is v1.1/<base>/ with the current user's id as the agent parameter.
    String url = EMLSRequest.buildUrl("v1.1/" + object.id.getBase() + "/")
        .addParams("agent", Storage.user().id).toString();
    intent.putExtra("url", url);
    intent.putExtra("category", object.id.getBase());
    intent.putExtra("part", "signed");
    intent.putExtra("preloading", false);
    intent.putExtra("action", ContentService.ACTION_LOAD_OBJECTS);
    startService(intent);
  }

  /**
   * Адаптер для отображения фоток.
   */
  private class GridPhotosAdapter extends BaseAdapter {
    /**
     * Image-loading container, created lazily in the first getView call with placeholder and
     * broken-image bitmaps from the parent's resources.
     */
    ElGreco.Container container;
    /**
     * Maps a thumbnail url to its photo id, which the delete request needs. It is seeded from the
     * parallel photos/photosIds lists and extended by addPhoto.
     */
    final Map<String, String> idMap;
    final int photoWidth;


    public GridPhotosAdapter() {
      // Precondition: photos and photosIds are parallel and the same length, so index i pairs
      // them; if a url appears twice, the later id wins.
      Easy.assertTrue(object.photos.size() == object.photosIds.size());
      photoWidth = metrics.widthPixels / 3;
      idMap = new HashMap<String, String>(object.photos.size());
      for (int i = 0; i < object.photos.size(); i++) {
        idMap.put(object.photos.get(i), object.photosIds.get(i));
      }
    }

    /**
     * Appends the photo to the object's own lists, so getCount and the upload sort order see it at
     * once. The reply names no full-size file, so the gallery gets the same url.
     */
    public void addPhoto(String url, String id) {
      idMap.put(url, id);
      object.photos.add(url);
      object.photosFull.add(url);
      notifyDataSetChanged();
    }

    @Override
    public int getCount() {
      return object.photos.size();
    }

    @Override
    public Object getItem(int i) {
      // The adapter hands out no item objects; cells are addressed by position, and click handlers
      // use url tags.
      return null;
    }

    @Override
    public long getItemId(int i) {
      return i;
    }

    @Override
    public View getView(int i, View convertView, ViewGroup parent) {
      // A recycled cell keeps its holder and listeners, and only the tags and image are refreshed
      // per position, so the handlers read the url from a tag instead of capturing i.
      View result = convertView;
      if (result == null) {
        result = LayoutInflater.from(parent.getContext()).inflate(R.layout.item_grid_photo, null);
        result.setLayoutParams(new GridView.LayoutParams(GridView.LayoutParams.MATCH_PARENT, GridView.LayoutParams.MATCH_PARENT));
        final ContentHolder holder = new ContentHolder();
        holder.picture = (ImageView) result.findViewById(R.id.iv_picture);
        holder.remove = (ImageButton) result.findViewById(R.id.ib_remove);
        holder.remove.setOnClickListener(removeClick);
        holder.picture.setOnClickListener(new View.OnClickListener() {
          @Override
          public void onClick(View view) {
            Bundle bundle = new Bundle(2);
            bundle.putStringArray("urls", object.photosFull.toArray(new String[object.photosFull.size()]));
            // The index is looked up from the tag at click time, because the cell may since have
            // been reused for another position; since photosFull is parallel to photos, the index
            // points at the matching full-size url.
            bundle.putInt("index", object.photos.indexOf(holder.picture.getTag()));
            goTo(PhotoGalleryActivity.class, bundle);
          }
        });
        result.setTag(holder);
      }
      ContentHolder holder = (ContentHolder) result.getTag();
      String url = object.photos.get(i);


      if (container == null) {
        container = ElGreco.withContainer();
        container.setTmp(BitmapFactory.decodeResource(parent.getResources(), R.drawable.load_photo));
        container.setBroken(BitmapFactory.decodeResource(parent.getResources(), R.drawable.broken_small));
      }
      // Both the picture and the remove button carry the current url, which the click handlers
      // read.
      holder.picture.setTag(url);
      container.obtain(url, holder.picture);
      holder.remove.setTag(url);

      return result;
    }



    /**
     * One listener serves every remove button; the photo comes from the clicked button's url tag.
     */
    private View.OnClickListener removeClick = new View.OnClickListener() {
      @Override
      public void onClick(final View view) {
        final YesNoDialog dialog = new YesNoDialog(EditPhotosActivity.this);
        dialog.setMessage(R.string.confirm_deleting_photo);
        dialog.setYesClick(new View.OnClickListener() {
          @Override
          public void onClick(View button) {
            dialog.dismiss();
            final String url = (String) view.getTag();
            final String id = idMap.get(url);
            if (id == null) {
              Easy.logE("id фотографии не найден");
              showMessage(R.string.failed_to_delete_photo);
            } else {
              Easy.logD("Id удаляемого фото:", id);
              final EMLSRequest request = new EMLSSignedRequest("v1.1/photo", "DELETE");
              request.addParams("ID", id);
              // The photo leaves both lists at the same captured position before the server
              // replies, so a failure can reinsert it there; remove(url) drops the first
              // occurrence, matching indexOf.
              final int position = object.photos.indexOf(url);
              object.photos.remove(url);
              final String urlFull = object.photosFull.remove(position);
              adapter.notifyDataSetInvalidated();
              head.startLoading();
              request.execute(new RequestExecutor.Callback() {
                @Override
                public void handle(boolean success) {
                  head.finishLoading();
                  // Only a "success" reply keeps the removal; an error-message reply, a JSON error
                  // or a failed request falls through to the restore below.
                  if (success) {
                    try {
                      JSONObject response = getSelfRequest().getJsonArray().getJSONObject(0).getJSONObject("photo");
                      if (response.has("success")) {
                        showToast(R.string.photo_deleted);
                        edited = true;
                        return;
                      }
                      if (response.has("error-message")) {
                        showMessage(response.getString("error-message"));
                      }
                    } catch (JSONException ex) {
                      showMessage(R.string.failed_to_delete_photo);
                    }
                  } else {
                    showMessage(R.string.failed_to_delete_photo);
                  }
                  // Deletion failed: put the photo back where it was
                  object.photos.add(position, url);
                  object.photosFull.add(position, urlFull);
                  adapter.notifyDataSetInvalidated();
                }
              });
            }
          }
        });
        dialog.show();
      }
    };


    /**
     * Cached as the cell's tag, so a recycled cell skips findViewById.
     */
    private class ContentHolder {
      ImageView picture;
      ImageButton remove;
    }

  }

}
