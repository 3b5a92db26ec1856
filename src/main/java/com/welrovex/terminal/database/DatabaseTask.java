/*
 * Base for one unit of database work placed in the invoker's priority queue. A subclass implements
 * run, which receives the open adapter on the worker thread, and may override processResult to use
 * the value on the calling activity's UI thread. start runs the two in that order; it logs any
 * exception from run and passes null on.
 */
package com.welrovex.terminal.database;

import android.app.Activity;

import com.welrovex.terminal.util.Easy;

/**
 * Задача на обработку базы данных
 * Приоритет при сравнении в очереди устанавливает наименьшее число
 */
public abstract class DatabaseTask<T> implements Comparable<Object> {

    public static byte PRIORITY_LOW = 2;
    public static byte PRIORITY_NORMAL = 1;
    public static byte PRIORITY_HIGH = 0;

    public String description;
    private Activity caller;
    private Byte priority;

    public DatabaseTask() {
        this(null, PRIORITY_NORMAL);
    }

    public DatabaseTask(byte priority) {
        this(null, priority);
    }

    public DatabaseTask(Activity context,  byte priority) {
        this.caller = context;
        this.priority = priority;
    }

    public DatabaseTask(Activity context) {
        this(context, PRIORITY_NORMAL);
    }

    @Override
    public int compareTo(Object another) {
        // A lower byte sorts first, so PRIORITY_HIGH (0) is polled before PRIORITY_LOW (2); a null
        // or non-task argument compares as greater.
        return (another != null && another instanceof DatabaseTask) ? priority.compareTo(((DatabaseTask) another).priority) : 1;
    }

    public final void start( DBAdapter db ) {
        T result = null;
        try {
            result = run( db );
        } catch ( Exception e ) {
            Easy.logE( "Database invoker:", e.toString() );
        }
        if(caller != null) {
            final T finalResult = result;
            // runOnUiThread posts the call from the worker thread, so the worker moves on to the
            // next task without waiting for processResult.
            caller.runOnUiThread( new Runnable() {
                @Override
                public void run() {
                    processResult(finalResult);
                }
            } );
        }
    }

    /* Вызывается в потоке DatabaseInvoker */
    protected abstract T run( DBAdapter db );

    /* Обрабатывается UI потоком */
    protected void processResult( T result ) {}
}
