/*
 * Watches a server process from a background worker loop and shuts the application down once that
 * process is gone. A single lazily created instance, guarded by a static holder, runs
 * swingWorkerProc. That loop repeatedly calls doWork and then sleeps until the wait elapses or
 * addEvent wakes it. Each doWork pass drains the event queue through poll and checks whether the
 * process is still alive; the process id comes from the player process options, and the check uses
 * the Win32 API on Windows and /proc on other systems. reset stops the worker and clears the
 * holder, so a later getInstance builds a new one.
 */
package com.fm.spproc.desktop.provider;

import com.fm.libcore4all.core.Model;
import com.fm.libcore4all.core.ThreadType;
import com.fm.libcore4all.core.exceptions.HandledStopThreadException;
import com.fm.libcore4all.core.interfaces.IAppLogger;
import com.fm.libcore4all.utils.AnyValueCheckers;
import com.fm.libcore4all.utils.CollectionUtilsFm;
import com.fm.libcore4all.utils.FilesUtilsAll;
import com.fm.libcore4all.utils.OSValidator;
import com.fm.libcore4all.utils.ProcessesUtil;
import com.fm.libcore4all.utils.asynctask.BaseSwingWorkerProvider;
import com.fm.spproc.start.Main;
import com.sun.jna.platform.win32.Kernel32;
import com.sun.jna.platform.win32.WinNT;
import com.sun.jna.ptr.IntByReference;

import java.io.BufferedReader;
import java.io.Closeable;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.atomic.AtomicInteger;
import java.util.concurrent.atomic.AtomicLong;

public abstract class ServerProcessObserveProvider extends BaseSwingWorkerProvider {

    private static final String TAG = ServerProcessObserveProvider.class.getName();
    public static final String KEY_ANALIZE_PROVIDER_THREAD_NAME = "ServerProcessObserveProvider";
    /**
     * Four seconds, passed to sleepAfterDoWorkIfNeed after every doWork pass.
     */
    private static final long TIME_WAITING_MILLIS = 4 * 1000;
    private static final int MAX_ERROR_COUNT = 5;

    private final AtomicInteger errorsCount = new AtomicInteger(0);
    /**
     * Shared between the worker's sleep step and addEvent's wait step, since both receive it.
     */
    private final AtomicLong timeAfterDoWorkBeforeSleepingMs = new AtomicLong(0);

    /**
     * Queue of pending events. addEvent and poll both lock on this Model object while touching its
     * list.
     */
    private volatile Model<List<Runnable>> eventQueue = new Model<>(new ArrayList<>());

    private static volatile Model<ServerProcessObserveProvider> serverProcessObserveProviderModel 
            = new Model<ServerProcessObserveProvider>(null);

    /**
     * The holder doubles as the lock, so concurrent first calls create only one instance. The
     * anonymous subclass is needed because the class is abstract, and it routes logging to
     * Provider's logger.
     */
    public static ServerProcessObserveProvider getInstance() {
        ServerProcessObserveProvider result = null;
        synchronized (serverProcessObserveProviderModel) {
            result = serverProcessObserveProviderModel.getObject();
            if (result == null) {
                result = new ServerProcessObserveProvider() {
                    @Override
                    public IAppLogger getAppLogger() {
                        return Provider.getAppLogger();
                    }
                };
                serverProcessObserveProviderModel.setObject(result);
            }
        }
        return result;
    }

    /**
     * Must be called off the visual thread. Returns the instance that was stopped, or null if none
     * existed; the next getInstance then creates a fresh worker.
     */
    public static ServerProcessObserveProvider reset() throws Throwable {
        ThreadType.checkNoVisualThread();
        ServerProcessObserveProvider result = null;
        synchronized (serverProcessObserveProviderModel) {
            result = serverProcessObserveProviderModel.getObject();
            if (result != null) {
                result.stopThread();
            }
            serverProcessObserveProviderModel.setObject(null);            
        }
        return result;
    }

    private ServerProcessObserveProvider() {
        super();
    }

    @Override
    public String getCurrThreadNameBeginPart() {
        return KEY_ANALIZE_PROVIDER_THREAD_NAME;
    }

    @Override
    protected void swingWorkerProc() {
        boolean exit = false;
        // Counted down once on entry, before the loop starts.
        allThreadsThrustStarted.getObject().countDown();
        while (!exit) {
            try {
                // Cancellation is checked at the top of each iteration, and the loop ends only
                // when this reports true.
                exit = needToCancelSwingWorker(swingWorker);
                if (exit == false) {
                    throwHandledStopThreadExceptionIfNecessary();
                    doWork();
                    sleepAfterDoWorkIfNeed(eventQueue, swingWorkerMonitor, timeAfterDoWorkBeforeSleepingMs, TIME_WAITING_MILLIS);
                }
            } catch (HandledStopThreadException ex1) {
                // On a handled stop the latch is released and the worker parks on its monitor for
                // up to 300000 ms (five minutes). After that the loop re-checks cancellation.
                waiterUntilInterrupted.getObject().countDown();
                getAppLogger().info(TAG, "swingWorkerProc: HandledStopThreadException ex1");
                sleepMonitorForHandledStopThreadExceptionAsSafe(swingWorkerMonitor, 300000L);
            } catch (Throwable ex) {
                // Any other failure goes to the error routine with a 5000 ms pause, and the loop
                // goes on. One example is a non-numeric server process id from
                // processNextEventWithNullCheck.
                processErrorAndsleepAfterThrowInMainProcedures(ex, 1000 * 5);
            }
        }
    }

    protected void doWork() throws Throwable {
        throwHandledStopThreadExceptionIfNecessary();
        boolean exit = false;
        Runnable event = null;
        // Runs at least one pass even when the queue is empty, so every doWork call performs one
        // liveness check. It stops after the first null poll or on cancellation.
        do {
            event = poll();
            throwHandledStopThreadExceptionIfNecessary();
            processNextEventWithNullCheck(event);
            throwHandledStopThreadExceptionIfNecessary();
            if (event == null || needToCancelSwingWorker(swingWorker)) {
                exit = true;
            }
        } while (exit == false);
    }

    protected void processNextEventWithNullCheck(Runnable event) {
        // The id is read from the options on every call. A null or non-numeric value makes
        // parseInt throw NumberFormatException, which propagates up to swingWorkerProc.
        String serverProcessId = Main.getMain().getPlayerProcessOptions().getServerProcessId();
        int pid = Integer.parseInt(serverProcessId);
        boolean alive = isProcessAlive(pid);
        if (alive == false) {
            String message = String.format("Processes don't contain server process with id = %s", serverProcessId) 
                    + "\n The Application will be shutdown.";
            getAppLogger().info(TAG, message);
            // Shutdown is requested as soon as one check finds the process gone.
            Main.exitByApplication();
        }
    }
    
    private static OSValidator getOSValidator() {
        return OSValidator.getInstance();
    }
    
    private boolean isProcessAlive(int pid) {
        boolean procAlive = false;
        boolean win = getOSValidator().isWindows();
        if (win) {
            procAlive = isProcessAliveUsingWn32Api(pid);
        } else {
            procAlive = isProcessAliveForLinux(pid);
        }
        return procAlive;
    }
    
    /*
    * Reads the process state from /proc/<pid>/status; a zombie ("Z") counts as not alive.
    */    
    private boolean isProcessAliveForLinux(int pid) {
        boolean procAlive = false;
        // Non-positive ids are rejected before any file access.
        if (pid <= 0) {
            procAlive = false;
        } else {
            BufferedReader bufferedReader = null;
            try {
                final Path procDir = Paths.get("/proc", String.valueOf(pid));
                // If /proc/<pid> is not a directory, as for an exited process or a system without
                // /proc, the result stays false.
                if (Files.isDirectory(procDir)) {
                    final Path statusFile = procDir.resolve("status");
                    boolean exists = Files.exists(statusFile);
                    if (exists) {
                        boolean regularFile = Files.isRegularFile(statusFile);
                        if (regularFile) {
                            bufferedReader = Files.newBufferedReader(statusFile);
                            String line;
                            while ((line = bufferedReader.readLine()) != null) {
                                if (line.startsWith("State:")) {
                                    // Example: the line State:\tS (sleeping) splits into [State:,
                                    // S, (sleeping)], which gives S and alive = true, while
                                    // State:\tZ (zombie) gives false. Without a State line the
                                    // result stays false.
                                    final String[] parts = line.split("\\s+");
                                    if (parts.length > 1 && parts[0].equals("State:")) {
                                        final String state = parts[1];
                                        procAlive = !state.startsWith("Z");
                                        break;
                                    }
                                }
                            }
                        }
                    }
                }
            } catch (Throwable ex) {
                // Read errors are logged and reported as not alive.
                getAppLogger().logError(TAG, "", ex);
            } finally {
                FilesUtilsAll.getInstance().safeCloseCloseable(new Closeable[]{bufferedReader});
            }
        }
        return procAlive;
    }
    
    private boolean isProcessAliveUsingWn32Api(int pid) {
        boolean alive = false;
        Kernel32 kernel32 = Kernel32.INSTANCE;
        // A null handle, returned when the process does not exist or cannot be opened with query
        // rights, counts as not alive.
        WinNT.HANDLE processHandle = kernel32.OpenProcess(WinNT.PROCESS_QUERY_INFORMATION, false, pid);        
        if (processHandle != null) {
            try {
                IntByReference exitCode = new IntByReference();
                if (kernel32.GetExitCodeProcess(processHandle, exitCode)) {
                    // Only an exit code of STILL_ACTIVE means running. A failed GetExitCodeProcess
                    // call leaves the result false.
                    if (exitCode.getValue() == WinNT.STILL_ACTIVE) {
                        alive = true;
                    }
                }
            } finally {
                // The handle is closed whether or not the query succeeded.
                kernel32.CloseHandle(processHandle);
            }
        }
        return alive;
    }
    
    protected ProcessesUtil getProcessesUtil() {
        return ProcessesUtil.getInstance();
    }    

    /**
    * Добавляет перечень для обслуживания при помощи текущего потока
    * @param event событие для обработки
    */
    public void addEvent(Runnable event) {
        try {
            // On the visual thread this check throws. The exception is caught below and logged,
            // and the event is not queued.
            ThreadType.checkNoVisualThread();
            if (event != null) {
                waitUntilEnableToAddNewEvents(timeAfterDoWorkBeforeSleepingMs);
                synchronized (eventQueue) {
                    eventQueue.getObject().add(event);
                }
                // Waking the monitor lets the worker end its wait early and poll the new event.
                wakeUpSwingWorkerMonitor();
            }
        } catch (Throwable ex) {
            getAppLogger().logError(TAG, "", ex);
        }
    }

    /**
    * Получает текущее событие для обработки
    * @return текущее событие для обработки
    * @throws Throwable порожденная ошибка
    */
    protected Runnable poll() throws Throwable {
        Runnable event = null;
        synchronized (eventQueue) {
            List<Runnable> events = eventQueue.getObject();
            if (CollectionUtilsFm.isEmpty(events) == false) {
                // Only the first event is returned and the whole list is cleared, so any later
                // events queued before this poll are dropped. With [a, b, c] the result is a, and
                // the sizes compared are 3 and 0.
                int size1 = events.size();
                event = events.get(0);
                events.clear();
                int size2 = events.size();
                AnyValueCheckers.throwIfSizesIsEquals(size1, size2);
            }
        }
        return event;
    }

    /**
     * Exposes the live model, not a copy. Code that touches its list should lock on this model, as
     * addEvent and poll do.
     */
    protected Model<List<Runnable>> getEventQueue() {
        return eventQueue;
    }

}
