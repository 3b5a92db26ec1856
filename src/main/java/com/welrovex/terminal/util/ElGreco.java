/*
 * Loads images into ImageViews by URL from three levels: an in-memory LRU of bitmaps, PNG files in
 * the app cache directory named by the MD5 of the URL, and the network. obtain answers a memory
 * hit at once on the calling thread; otherwise it tags the view with the URL and queues a Task. A
 * Getter thread takes the task, fills it from the file or the network, and puts the bitmap in
 * memory. Network results then go to the saver thread, which writes the cache file.
 * Task.finishRunning applies the result only if the view's tag still equals the URL, so a reused
 * view never shows another URL's image.
 */
package com.welrovex.terminal.util;

import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.support.v4.util.LruCache;
import android.view.View;
import android.widget.ImageView;

import com.welrovex.terminal.external.VMRuntimeHack;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.lang.ref.SoftReference;
import java.net.URL;
import java.net.URLConnection;
import java.util.ArrayList;
import java.util.LinkedList;
import java.util.List;
import java.util.concurrent.BlockingDeque;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.LinkedBlockingDeque;
import java.util.concurrent.LinkedBlockingQueue;

/**
 * Кэширует загружаемые из сети изображения в памяти и в каталоге кэша приложения.
 */
public class ElGreco {
  /**
   * Single shared instance; building it starts the Getter and saver threads the first time any
   * static member of ElGreco is used.
   */
  private static final ElGreco instance = new ElGreco();
  /**
   * Used only in obtain, as part of the load threshold (MAX_THREADS + 7 = 10) and as the limit on
   * entries kept in getters.
   */
  private static final byte MAX_THREADS = 3;

  /**
   * Incremented for each queued task in obtain and decremented in finishRunning; it only drives
   * the Getter threshold and logging.
   */
  private int runningTasks = 0;
  /**
   * Keyed by URL; entry sizes are kilobytes as computed by sizeOf below.
   */
  private final LruCache<String, Bitmap> memoryCache;

  /**
   * obtain adds tasks at the tail and Getter threads take from the head, so tasks run in arrival
   * order; retried tasks also go to the tail.
   */
  private final BlockingDeque<Task> fileStack;
  /**
   * Holds tasks whose bitmap came from the network until the saver thread writes them to the cache
   * file.
   */
  private final BlockingQueue<Task> fileSaveQueue;
  /**
   * Filled by obtain; deinitialize interrupts every thread in this list, and the Getter started by
   * the constructor is not in it.
   */
  private final LinkedList<Thread> getters;
  /**
   * Writes each queued bitmap to the cache directory under the MD5 of its URL, the same name
   * Getter reads. A task whose view was collected is dropped, because the view supplies the
   * Context for getCacheDir.
   */
  private final Thread saver = new Thread() {
    @Override
    public void run() {
      try {
        while (true) {
          // Waits for a task as long as it takes; only an interrupt ends the thread.
          Task task = instance.fileSaveQueue.take();
          View view = task.view.get();
          if (view != null) {
            String fileName = Utils.generateMd5(task.url);
            File file = new File(view.getContext().getCacheDir(),fileName);
            try{
              FileOutputStream fos = new FileOutputStream(file);
              saveBitmap(task.bitmap,fos);
              fos.close();
            }
            catch(Throwable e){
              // Any Throwable is logged and the loop goes on to the next task.
              Easy.logE("File saver threw an exception: "+e.getMessage());
            }
          }
        }
      } catch (InterruptedException e) {
        Easy.logI("Cache saver interrupted");
      }
    }

    private void saveBitmap(Bitmap bitmap, FileOutputStream fos) throws IOException{
      // PNG is lossless, so the quality value 90 has no effect.
      bitmap.compress(Bitmap.CompressFormat.PNG, 90, fos);
      fos.close();
    }
  };

  /* Для хитроумной платформной защиты от OOM */
  private final VMRuntimeHack runtimeHack;

  private ElGreco() {
    // LruCache here counts kilobytes of bitmap pixels, so cacheSize is a limit in KB.
    // Example: a 64 MB heap gives 65536 KB, so cacheSize is 6553.
    final int maxMemory = (int) (Runtime.getRuntime().maxMemory() / 1024);
    final int cacheSize = maxMemory / 10; /* используем одну десятую доступной памяти */
    memoryCache = new LruCache<String, Bitmap>(cacheSize) {
      @Override
      protected int sizeOf(String key, Bitmap bitmap) {
        // Pixel bytes in KB, rounded down. Example: a 200x400 ARGB_8888 bitmap has 800 row bytes,
        // and 800*400/1024 = 312. A bitmap under 1 KB costs 0.
        return bitmap.getRowBytes() * bitmap.getHeight() / 1024;
      }
    };
    fileStack = new LinkedBlockingDeque<>();
    fileSaveQueue = new LinkedBlockingQueue<>();
    getters = new LinkedList<>();
    Thread t = new Getter();

    runtimeHack = new VMRuntimeHack();

    // Both threads read the static instance field; class initialization makes them wait until the
    // constructor has returned and instance is set.
    t.start();
    saver.start();
  }

  /**
   * Loads with default options: no resize, no placeholder and no broken image, with the result
   * applied to iv.
   */
  public static void obtain(String url, ImageView iv){
    obtain(url, iv, new Container());
  }

  /**
   * broken is shown when neither the file nor the network yields a bitmap.
   */
  public static void obtain(String url, ImageView iv, Bitmap broken){
    obtain(url, iv, new Container().setBroken(broken));
  }

  /**
   * Returns an option builder; the load starts with Container.obtain.
   */
  public static Container withContainer(){
    return new Container();
  }

  /**
   * Must run on the view's thread, because the cache hit and startRunning touch iv directly.
   */
  private static void obtain(String url, ImageView iv, Container container){
    if(url == null){
      Easy.logE("Null url value in image cache");
      return;
    }

    // A hit is set at once and the callback runs on this thread. A bitmap recycled elsewhere is
    // removed from the cache and loaded again.
    Bitmap bitmap = instance.memoryCache.get(url);
    if(bitmap != null){
      if(!bitmap.isRecycled()){
        iv.setImageBitmap(bitmap);
        if(container.callback != null)
          container.callback.onImageSets(bitmap, iv, url);

        return;
      }
      else{
        instance.memoryCache.remove(url);
        Easy.logD(ElGreco.class.getSimpleName(), "Removed recycled bitmap");
      }
    }

    // startRunning comes before queuing so the tag is set before any Getter compares it.
    Task task = new Task(url, iv, container);
    task.startRunning();

    // With noSet the task is queued too: the image is loaded into the caches, and finishRunning
    // leaves the view and the callback alone.
    boolean put = instance.fileStack.offerLast(task);
    // The deque is unbounded, so this branch runs only if it is full; finishRunning then finds no
    // bitmap and shows broken.
    if(!put){
      task.finishRunning();
      Easy.logE(ElGreco.class.getSimpleName() +
          ": задача не помещена в очередь загрузки. Размер очереди " +
          instance.fileStack.size());
    }
    else{
      // runningTasks is changed here on the calling thread and in finishRunning on Getter threads
      // without synchronization, so its value is approximate.
      instance.runningTasks++;
      if(Registry.optB("image_cache_log"))
        Easy.logD("Запущенных задач", instance.runningTasks);

      // Example: when the eleventh unfinished task raises runningTasks to 11, and 11 > 10, this
      // branch runs.
      if (instance.runningTasks > MAX_THREADS + 7) {

        instance.getters.push(new Getter());
        // push and pop both work at the head of the LinkedList, so the entry removed here is the
        // one most recently pushed.
        if (instance.getters.size() > MAX_THREADS)
          instance.getters.pop().interrupt();

        Easy.logD("Обновление потока-загрузчика. Количество потоков:", instance.getters.size());
      }
    }
  }

  /**
   * Interrupts the saver and the threads in getters; queued tasks stay in their queues.
   */
  public static void deinitialize() {
    instance.saver.interrupt();

    for (Thread t : instance.getters) {
      t.interrupt();
    }
  }

  /**
   * Empties only the memory cache; the cache files stay and are read on the next load.
   */
  public static void clear()
  {
    instance.memoryCache.evictAll();
    Easy.logI("ElGreco cleared");
  }

  /**
   * Worker that takes tasks from fileStack, tries the cache file first and falls back to the
   * network.
   */
  private static class Getter extends Thread {
    @Override
    public void run() {
      try {
        while (!isInterrupted()) {
          // LIFO order: takeFirst takes the newest task, since offerLast adds to the tail only
          // when the deque is empty of others. Tasks re-offered after OOM go to the tail. It waits
          // as long as it takes; only an interrupt ends the thread.
          Task task = instance.fileStack.takeFirst();

          ImageView iv = task.view.get();
          // The view was collected, so no one can receive the result; finishRunning is not called
          // for this task.
          if(iv == null)
            continue;

          // A task whose view now shows another url is skipped without finishRunning, so
          // runningTasks is not decremented for it.
          if (task.url.equals(iv.getTag())) {
            Bitmap bitmap = null;

            // The MD5 of the URL matches the name the saver writes.
            String fileName = Utils.generateMd5(task.url);
            File file = new File(iv.getContext().getCacheDir(), fileName);
            try {
              // A missing file and an undecodable file both throw FileNotFoundException, which the
              // catch below turns into a network load.
              if (!file.exists())
                throw new FileNotFoundException();

              FileInputStream fis = new FileInputStream(file);
              bitmap = BitmapFactory.decodeStream(fis);
              try{fis.close();}
              catch(IOException e){
                Easy.logE(e);
              }
              if(bitmap == null)
                throw new FileNotFoundException();
              // A NullPointerException from trackFree is logged, and the load goes on.
              try{instance.runtimeHack.trackFree(bitmap.getRowBytes() * bitmap.getHeight());}
              catch(NullPointerException e){
                Easy.logE(e);
              }

              task.bitmap = bitmap;
              // Bitmaps read from a file go into memory but are not sent to the saver, because the
              // file already exists.
              instance.memoryCache.put(task.url, bitmap);
              if(Registry.optB("image_cache_log"))
                Easy.logI("Image sets from File (" + task.getRunTime() + "): " + task.url);

            } catch (FileNotFoundException e) {
              URLConnection conn = null;
              try {
                URL image = new URL(task.url);
                // For HTTP URLs, getInputStream reports a missing resource such as a 404 as
                // FileNotFoundException, which is handled below.
                conn = image.openConnection();

                InputStream is = conn.getInputStream();
                bitmap = BitmapFactory.decodeStream(is);
                if (bitmap != null) {
                  try{instance.runtimeHack.trackFree(bitmap.getRowBytes() * bitmap.getHeight());}
                  catch(NullPointerException er){
                    Easy.logE(er);
                  }

                  // Scaling happens before caching, so both the memory entry and the saved file
                  // hold the scaled bitmap.
                  if(task.resize){
                    bitmap = getScaledBitmap(bitmap,task.width,task.height);
                    try{instance.runtimeHack.trackFree(bitmap.getRowBytes() * bitmap.getHeight());}
                    catch(NullPointerException er){
                      Easy.logE(er);
                    }
                  }

                  task.bitmap = bitmap;
                  if(Registry.optB("image_cache_log"))
                    Easy.logI("Image sets from Web (" + task.getRunTime() + "): " + task.url);

                  instance.memoryCache.put(task.url, bitmap);
                } else {
                  Easy.logE("Error load file " + task.url);
                }
                is.close();

                boolean put = instance.fileSaveQueue.offer(task);
                if(!put){
                  Easy.logE(ElGreco.class.getSimpleName() +
                      ": задача не помещена в очередь сохранения. Размер очереди " +
                      instance.fileStack.size());
                }
              } catch(FileNotFoundException notFound){
                Easy.logE("Image not found: "+notFound.getMessage());
              } catch (Exception error) {
                Easy.logE("File cache threw the " + error.getClass().getSimpleName() +
                    " exception: " + error.getMessage());
              }
            }
            catch(OutOfMemoryError e){
              // Empties the memory cache and puts the task back at the tail of fileStack for
              // another try; the finally block still runs finishRunning.
              Easy.logE("Out of memory in the ElGreco");
              ElGreco.clear();
              instance.fileStack.offer(task);
            }
            finally {
              // Runs for every task that passed the tag check, whatever the outcome, so the view
              // gets either the bitmap or broken.
              task.finishRunning();
            }
          }
        }
      } catch (InterruptedException e) {
        Easy.logI("Cache getter interrupted");
      }
    }

    /**
     * Returns source unchanged if it is smaller than w or h on either side. Otherwise it scales
     * with the aspect ratio kept, setting height to h for landscape and width to w for the rest.
     * Example: 1000x500 with w=h=200 gives k=2, y=200, x=400; 500x1000 gives x=200, y=400.
     */
    private Bitmap getScaledBitmap(Bitmap source, int w, int h) throws OutOfMemoryError{
      Bitmap newBitmap;
      if(source.getWidth() < w || source.getHeight() < h)
        return source;

      Easy.start();
      int x=w,y=h;
      if(source.getWidth()>source.getHeight()){
        float k = (float)source.getWidth()/(float)source.getHeight();
        y = h;
        x = (int)(h*k);
      }
      else{
        float k = (float)source.getHeight()/(float)source.getWidth();
        x = w;
        y = (int)(w*k);
      }

      newBitmap = Bitmap.createScaledBitmap(source,x,y,false);
      // Once replaced, the source is recycled, so callers must use only the returned bitmap.
      if(newBitmap != source)
        source.recycle();
      Easy.finish("getScaledBitmap: ");
      return newBitmap;
    }

    /**
     * Reads to end of stream in 1024-byte chunks and boxes each byte into a list, then copies
     * exactly the bytes read into an array; an empty stream gives an empty array.
     */
    public byte[] readStream(InputStream is, int lengthOfFile) throws IOException, OutOfMemoryError {
      Easy.start();
      int count = 0, limit=1024;

      byte[] b = new byte[limit];
      List<Byte> result = new ArrayList<>();

      while ((count = is.read(b, 0, limit)) != -1) {
        for(int i=0;i<count;i++){
          result.add(b[i]);
        }
      }

      byte[] rb = new byte[result.size()];
      for(int i=0;i<result.size();i++)
        rb[i]=result.get(i);

      Easy.finish("ElGreco readStream: ");
      return rb;
    }
  }

  /**
   * One load request. Its options are copied from the Container at creation; bitmap is filled by
   * Getter and read by finishRunning.
   */
  private static class Task {
    final String url;
    /**
     * A soft reference, so a queued task does not keep its view alive; every reader checks for
     * null.
     */
    final SoftReference<ImageView> view;
    final long startTime;
    boolean resize;int width, height;
    Bitmap bitmap, broken, tmp;
    View loadIndicator;
    Callback callback;
    boolean noSet;

    public Task(String url, ImageView view, Container container) {
      this.url = url;
      this.view = new SoftReference<>(view);
      startTime = System.currentTimeMillis();

      // -10 is Container's default and means no resize was set.
      if(container.resizeW!=-10){
        resize = true;
        width=container.resizeW;
        height=container.resizeH;
      }

      broken = container.broken;
      tmp = container.tmp;
      loadIndicator = container.loadIndicator;
      callback = container.callback;

      noSet = container.noSet;
    }

    public long getRunTime(){
      return System.currentTimeMillis()-startTime;
    }

    /**
     * Tags the view with the URL, which Getter and finishRunning compare to tell whether the view
     * still wants this image.
     */
    public void startRunning(){
      ImageView imageView = view.get();
      if(imageView != null) {
        imageView.setTag(url);

        if (tmp != null)
          imageView.setImageBitmap(tmp);
      }

      if(loadIndicator != null)
        loadIndicator.setVisibility(View.VISIBLE);
    }

    /**
     * Counts the task down, then, unless noSet, posts the result to the view's thread.
     */
    public void finishRunning(){
      instance.runningTasks--;

      if(Registry.optB("image_cache_log"))
        Easy.logD("Закончена задача. Запущенных", instance.runningTasks);

      if(!noSet){
        final ImageView v = view.get();
        if(v != null){
          v.post(new Runnable() {
            @Override
            public void run() {
              /* проверка на актуальность, защита от посторонних (устаревающих) задач */
              if (url.equals(v.getTag())) {
                // With no bitmap, broken is shown, and a null broken clears the view.
                if (bitmap == null) {
                  v.setImageBitmap(broken);
                } else{
                  // If the bitmap was recycled after loading, it is dropped and the task is queued
                  // again without changing runningTasks; the indicator stays visible.
                  if(bitmap.isRecycled()) {
                    instance.memoryCache.remove(url);
                    bitmap = null;
                    instance.fileStack.offer(Task.this);
                    return;
                  }

                  v.setImageBitmap(bitmap);
                }

                v.invalidate();
                if(loadIndicator != null)
                  loadIndicator.setVisibility(View.GONE);
              } else {
                Easy.logD("Тэг устарел. Адрес: " + url + " Тег: " + v.getTag());
              }
            }
          });

          // Runs on the calling thread, which is a Getter thread for loads. It comes before the
          // posted update, whether or not the tag still matches, and bitmap may be null.
          if(callback!=null)
            callback.onImageSets(bitmap, v, url);
        }
      }
    }
  }

  /**
   * bitmap is null after a failed load. It is called on the thread that found or loaded the image.
   */
  public interface Callback{
    void onImageSets(Bitmap bitmap, ImageView iv, String url);
  }

  /**
   * Option builder; each obtain copies its fields into a new Task, so later changes do not reach
   * queued tasks.
   */
  public static final class Container{
    private int resizeW = -10, resizeH = -10;
    private Bitmap broken, tmp;
    private View loadIndicator;
    private Callback callback;
    private boolean noSet;

    public void obtain(String url, ImageView iv){
      ElGreco.obtain(url, iv, this);
    }

    public Container setBroken(Bitmap bitmap){
      broken = bitmap;
      return this;
    }

    public Container setTmp(Bitmap bitmap){
      tmp = bitmap;
      return this;
    }

    /**
     * Loads into the caches only: the view is tagged and shows tmp, but neither the result nor the
     * callback reaches it.
     */
    public Container noSet(){
      this.noSet = true;
      return this;
    }

    public Container set(){
      this.noSet = false;
      return this;
    }

    /**
     * Bounds used by getScaledBitmap on network loads only; file loads are not scaled again.
     */
    public Container setResizePixels(int w, int h){
      resizeW = w;
      resizeH = h;

      return this;
    }

    public Container setLoadIndicator(View loadIndicator){
      this.loadIndicator = loadIndicator;

      return this;
    }

    public Container setCallback(Callback callback){
      this.callback = callback;
      return this;
    }
  }
}
