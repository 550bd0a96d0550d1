/*
 * Test Promise that records how it was settled and opens a one-shot latch, so the test thread can
 * wait for the worker thread. Every reject overload ends in reject(code, message), keeping only
 * the code and the message. toString reports resolved while both code and message are null.
 */
package com.galmetra.gradeasy;

import com.facebook.react.bridge.Promise;

import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;

/**
 * The host's promise: records how the module settled it (React Native's own needs native libraries).
 */
public class RecordingPromise implements Promise {
    private final CountDownLatch settled = new CountDownLatch(1);
    public Object value;
    public String code;
    public String message;

    /**
     * Returns false if nothing settled in time. The tests use a zero-second wait to check that a
     * call was dropped.
     */
    public boolean await(long seconds) throws InterruptedException {
        return settled.await(seconds, TimeUnit.SECONDS);
    }

    @Override
    public void resolve(Object value) {
        this.value = value;
        settled.countDown();
    }

    @Override
    public void reject(String code, String message) {
        this.code = code;
        this.message = message;
        settled.countDown();
    }

    @Override
    public void reject(String code, Throwable e) {
        reject(code, e.getMessage());
    }

    @Override
    public void reject(String code, String message, Throwable e) {
        reject(code, message);
    }

    @Override
    public void reject(String message) {
        // Leaves code null, so toString shows rejected null followed by the message.
        reject(null, message);
    }

    @Override
    public void reject(Throwable e) {
        reject(null, e.getMessage());
    }

    @Override
    public String toString() {
        return code == null && message == null ? "resolved " + value : "rejected " + code + " " + message;
    }
}
