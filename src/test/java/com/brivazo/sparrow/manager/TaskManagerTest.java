/*
 * Robolectric tests of TaskManager, which calls a named method of a target object on a pool thread
 * and hands a CallbackResult to each Callback's named method on the main looper. Worker serves as
 * both target and receiver, and await polls until a result lands. The tests cover success, failure
 * from a thrown exception, a bad argument or a null return, cancellation through a Request, and
 * callbacks dropped by cancelTask or unRegisterCallback.
 */
package com.brivazo.sparrow.manager;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;

import com.brivazo.sparrow.asyn.AsynMethodTask;
import com.brivazo.sparrow.asyn.Callback;
import com.brivazo.sparrow.asyn.CallbackResult;
import com.brivazo.sparrow.asyn.CallbackResult.Status;
import com.brivazo.sparrow.asyn.ITask;
import com.brivazo.sparrow.asyn.Request;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.lang.reflect.InvocationTargetException;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

@RunWith(RobolectricTestRunner.class)
public class TaskManagerTest {

    /**
     * onDone records every result it receives and whether it ran on the main looper.
     */
    public static class Worker {
        final List<CallbackResult> results = new ArrayList<CallbackResult>();
        /**
         * Written on the pool thread and read on the test thread, so it is volatile to make the
         * write visible.
         */
        volatile Thread workThread;
        boolean onMain;

        public String echo(String s) {
            workThread = Thread.currentThread();
            return s + "!";
        }

        public String nothing() { return null; }

        public String fail() { throw new IllegalStateException(); }

        public void onDone(CallbackResult r) {
            onMain = Looper.myLooper() == Looper.getMainLooper();
            results.add(r);
        }
    }

    /**
     * Polls up to 500 times, sleeping 10 ms and running the main looper each time so a callback
     * posted there can land; after about 5 s with nothing, get(0) throws.
     */
    private static CallbackResult await(Worker w) throws InterruptedException {
        for (int i = 0; i < 500 && w.results.isEmpty(); i++) {
            Thread.sleep(10);
            shadowOf(Looper.getMainLooper()).idle();
        }
        return w.results.get(0);
    }

    @Test
    public void methodRunsOnPoolThreadAndResultReachesCallbackOnMainThread() throws Exception {
        Worker w = new Worker();
        TaskManager.getInstance().startAsynTask("task", false, new Callback(w, "onDone"), w, "echo", "hi");
        CallbackResult r = await(w);
        assertEquals(Status.SUCCESS, r.getStatus());
        assertEquals("hi!", r.getResult());
        assertNotSame(Looper.getMainLooper().getThread(), w.workThread);
        assertTrue(w.onMain);
    }

    @Test
    public void exceptionsAndNullResultsFailAndCancelledRequestsCancel() throws Exception {
        TaskManager tm = TaskManager.getInstance();
        Worker thrown = new Worker(), empty = new Worker(), cancelled = new Worker(), wrong = new Worker();
        tm.startAsynTask("fail", false, new Callback(thrown, "onDone"), thrown, "fail");
        // An Integer passed to echo(String) cannot be bound, so the result is the
        // IllegalArgumentException from reflection.
        tm.startAsynTask("wrong", false, new Callback(wrong, "onDone"), wrong, "echo", 1);
        tm.startAsynTask("null", false, new Callback(empty, "onDone"), empty, "nothing");
        ExecutorService pool = Executors.newSingleThreadExecutor();
        ITask task = AsynMethodTask.create(cancelled, "echo", "x");
        // This request runs on its own single-thread pool and is registered by hand under the
        // task's id, so cancelling it must still reach the registered callback.
        Request request = Request.executeAsynRequest(task, tm, pool);
        // Found by name alone: the callback's parameters do not pick the method.
        tm.addToRunningTaskList(task.getId(), "cancel", false, request, null,
                Collections.singletonList(new Callback(cancelled, "onDone", new Object[] {1})));
        request.cancel();

        assertEquals(Status.FAIL, await(thrown).getStatus());
        // A throw inside the called method arrives wrapped in InvocationTargetException, as
        // reflective calls wrap it.
        assertTrue(thrown.results.get(0).getResult() instanceof InvocationTargetException);
        assertTrue(await(wrong).getResult() instanceof IllegalArgumentException);
        assertEquals(Status.FAIL, await(empty).getStatus());
        // A null return counts as FAIL and carries a null result.
        assertNull(empty.results.get(0).getResult());
        assertEquals(Status.CANCEL, await(cancelled).getStatus());
        pool.shutdown();
    }

    @Test
    public void cancelledTaskAndUnregisteredReceiverGetNoCallback() throws Exception {
        TaskManager tm = TaskManager.getInstance();
        Worker a = new Worker(), b = new Worker();
        tm.startAsynTask("dropped", false, new Callback(a, "onDone"), a, "echo", "1");
        tm.cancelTask("dropped");
        tm.startAsynTask("kept", false, new ArrayList<Callback>(Arrays.asList(
                new Callback(b, "onDone"), new Callback(a, "onDone"))), b, "echo", "2");
        // Drops a's callback from "kept" while b's stays, and a Callback for a is not equal to one
        // for b, as the next line checks.
        tm.unRegisterCallback(a);
        assertNotEquals(new Callback(a, "onDone"), new Callback(b, "onDone"));

        assertEquals("2!", await(b).getResult());
        // Gives any late callback to a time to arrive before checking that none did.
        Thread.sleep(50);
        shadowOf(Looper.getMainLooper()).idle();
        assertTrue(a.results.isEmpty());
    }
}
