package com.welrovex.terminal.database;

import com.welrovex.terminal.app.EMLSApp;
import com.welrovex.terminal.util.Easy;
import com.welrovex.terminal.util.Registry;
import com.welrovex.terminal.util.Storage;
import com.welrovex.terminal.util.Utils;

import java.util.concurrent.BlockingQueue;
import java.util.concurrent.PriorityBlockingQueue;

/**
 * Класс для осуществления запросов к базе данных
 * Асинхронно выполняет сохраненные в очереди запросы.
 *
 * Добавление запроса на выполнение:
 * addTask( DatabaseTask.run, "Короткое описание" );
 *
 * В описании наводятся не самые подробности,
 * а то, чего пришла команда или какие данные приносит
 */
public class DatabaseInvoker {

    /**
     * Tasks are ordered by priority; equal priorities have no guaranteed FIFO order. The value 31
     * is only the initial capacity, since the queue grows without bound.
     */
    final BlockingQueue<DatabaseTask> queue = new PriorityBlockingQueue<>(31);
    private static DatabaseInvoker singleton;
    private volatile boolean running = false;

    private DatabaseInvoker() {
    }

    /**
     * Lazy creation is not synchronized, so concurrent first calls can create two instances.
     */
    public static DatabaseInvoker instance() {
        if (singleton == null)
            singleton = new DatabaseInvoker();

        return singleton;
    }

    /**
     * Используется для передачи команды на выполнение в
     * другом потоке.
     * @param task Команда на обработку базы данных
     * @param description Короткое описание задачи
     */
    public static void addTask(DatabaseTask task, String description) {
        if (singleton == null)
            singleton = new DatabaseInvoker();
        task.description = description;
        singleton.queue.offer(task);
        singleton.execute();
    }

    /**
     * Starts a worker only when none is running. The running flag is checked and set under the
     * invoker's lock, so two threads cannot both start a worker.
     */
    private synchronized void execute() {
        if (!running) {
            running = true;
            Thread executor = new Thread() {
                @Override
                public void run() {
                    // Each worker run opens its own connection and closes it once the queue
                    // drains.
                    DBAdapter db = new DBAdapter(EMLSApp.getAppContext());
                    try {
                        db.open();
                        DatabaseTask current;
                        long now;
                        while ((current = queue.poll()) != null) {
                            now = System.currentTimeMillis();
                            current.start(db);
                            Easy.logI("Database invoker: завершено", current.description, "Время", Utils.timeString(System.currentTimeMillis() - now));
                        }
                    } finally {
                        db.close();
                        // Cleared even when opening fails or a task throws an Error, so the next
                        // addTask starts a new worker.
                        running = false;
                    }
                    if (!queue.isEmpty()) // offered after the last poll, while running was still set
                        execute();
                }
            };
            executor.start();
        }
    }

    public void initialize() {
        addTask(new DatabaseTask<Void>(DatabaseTask.PRIORITY_HIGH) {
            @Override
            public Void run(DBAdapter db) {
                Storage.compareAndSetFavorites(db.getFavorites());
                Easy.logI("Загружено", Storage.favorites().size(), "избранных");
                return null;
            }
        }, "Загрузка списка идентификаторов избранных");
    }

    public void clearDB() {
        addTask(new DatabaseTask(DatabaseTask.PRIORITY_LOW) {
            @Override
            protected Object run(DBAdapter db) {
                int r = db.cleanDB();
                Easy.logD("Удалено", r, "объектов");
                // Defaults to keeping 30 queries; zero or a negative value disables trimming.
                int length = Registry.optI("search_history_length", 30);
                if (length > 0) {
                    r = db.removeOldSearchItems(length);
                }
                // When trimming is skipped, r still holds the object count from cleanDB.
                Easy.logD("Удалено", r, "старых запросов");
                return null;
            }
        }, "Очистка базы данных");
    }
}
