/*
 * Starts one writer thread and two reader threads against Storage from the constructor. Each put
 * and get is logged with the milliseconds elapsed since construction, so the log shows how reads
 * line up with writes. Both readers run the same getter Runnable over the shared key list.
 */
package com.welrovex.terminal.test;

import com.welrovex.terminal.util.Easy;
import com.welrovex.terminal.util.Storage;

public class StorageTest {

    String[] keys = { "_test_1", "_test_2", "_test_3", "_test_4" };
    Runnable getter = new Runnable() {
        @Override
        public void run() {
            for (String key : keys) {
                Easy.logD(Thread.currentThread().getId()+": Запрос на получение " + key + " Время: " + getTime());
                // Every log line starts with the thread id so the two readers' results can be told
                // apart.
                String cachedValue = Storage.getDelayed(key, 2);
                if (null == cachedValue) {
                    Easy.logD(Thread.currentThread().getId()+": Объект НЕ получен " + key + " Время: " + getTime());
                } else {
                    Easy.logD(Thread.currentThread().getId()+": Объект получен " + cachedValue + " Время: " + getTime());
                }
            }
        }
    };
    Runnable putter = new Runnable() {
        @Override
        public void run() {
            // The wait grows by 1000 ms after each put: 1000, 2000, 3000, 4000. So keys land at
            // about 0, 1000, 3000 and 6000 ms.
            long delay = 1000;
            for (String key: keys) {
                Storage.putCache(key, key);
                Easy.logD("Объект помещён: " + key + " Время: " + getTime() + " Задержка: " +  delay);
                try {
                    Thread.sleep(delay);
                } catch (InterruptedException ignored) { }
                delay += 1000;
            }
        }
    };

    long startTime;

    public StorageTest() {
        // Must be set before the threads start, since they read it through getTime.
        startTime = System.currentTimeMillis();
        new Thread(putter).start();
        new Thread(getter).start();
        new Thread(getter).start();
    }

    private long getTime() {
        return System.currentTimeMillis() - startTime;
    }



}
