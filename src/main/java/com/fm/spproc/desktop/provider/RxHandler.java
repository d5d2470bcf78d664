/*
 * Runs Runnables on WoGuiScheduler once an RxJava timer on the computation scheduler has fired,
 * and keeps each pending one in a list so it can be cancelled. postDelayed wraps the Runnable in
 * an EventTask, records it under the list's lock and then starts its timer. When the timer
 * completes or fails, the task removes itself and disposes its timer. removeCallbacks disposes the
 * timers of matching tasks and drops them from the list.
 */
package com.fm.spproc.desktop.provider;

import com.fm.spproc.core.WoGuiScheduler;

import io.reactivex.Observable;
import io.reactivex.annotations.NonNull;
import io.reactivex.annotations.Nullable;
import io.reactivex.disposables.Disposable;
import io.reactivex.functions.BiConsumer;
import io.reactivex.functions.Consumer;
import io.reactivex.schedulers.Schedulers;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.concurrent.TimeUnit;

public class RxHandler {

    private static final String TAG = RxHandler.class.getName();
    /**
     * Pending tasks. Every read and write locks on this list object, which is never replaced.
     */
    private volatile ArrayList<EventTask> events = new ArrayList<>();

    public boolean post(@NonNull Runnable r) {
        postDelayed(r, 0);
        return true;
    }

    /**
     * Example: postDelayed(r, 250) emits once after 250 ms on a computation thread, then r runs on
     * WoGuiScheduler and the completion callback unbinds the task. Both callbacks unbind, so a
     * task leaves the list whether it ends normally or with an error.
     */
    public boolean postDelayed(@NonNull Runnable r, long delayMillis) {
        EventTask et = new EventTask(r, delayMillis, ev -> {
            unbindEvent(ev);
        }, (ev, ex) -> {
            unbindEvent(ev);
            Provider.getAppLogger().logError(TAG, "", ex);
        });
        synchronized (events) {
            events.add(et);
        }
        et.start();
        return true;
    }


    /**
     * Matching is by identity, not equals, and a null argument cancels every pending task.
     * Disposing the timer before it emits keeps the Runnable from running later.
     */
    public void removeCallbacks(@Nullable Runnable r) {
        synchronized (events) {
            Iterator<EventTask> it = events.iterator();
            while (it.hasNext()) {
                EventTask et = it.next();
                if (r == null || et.getTask() == r) {
                    if (et.getTimer() != null) {
                        et.getTimer().dispose();
                    }
                    it.remove();
                }
            }
        }
    }

    private void unbindEvent(EventTask et) {
        if (et != null) {
            if (et.getTimer() != null) {
                et.getTimer().dispose();
            }
            synchronized (events) {
                events.remove(et);
            }
        }
    }

    private final class EventTask  {
        private Runnable mTask;
        private long delay;
        private Disposable mTimer;
        private Consumer<EventTask> onComplete;
        private BiConsumer<EventTask, Throwable> onError;

        public Runnable getTask() {
            return mTask;
        }

        public Disposable getTimer() {
            return mTimer;
        }

        public EventTask(Runnable task, long delay, Consumer<EventTask> onComplete, BiConsumer<EventTask, Throwable> onError) {
            this.mTask = task;
            this.delay = delay;
            this.onComplete = onComplete;
            this.onError = onError;
        }

        private void run() {
            if (mTask != null) {
                mTask.run();
            }
        }

        public void start() {
            // The timer emits a single value and then completes, so run executes at most once
            // before onComplete. If the Runnable throws, RxJava routes the exception to the error
            // consumer, which unbinds the task and logs it.
            mTimer = Observable.timer(delay, TimeUnit.MILLISECONDS, Schedulers.computation())
                    .observeOn(WoGuiScheduler.getInstance())
                    .subscribe(aLong -> run(), anError -> {
                                onError.accept(this, anError);
                            },
                            () -> {
                                onComplete.accept(this);
                            }
                    );
        }
    }
}
