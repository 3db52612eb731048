package com.mivorio.dev614087.app1011267;

import java.util.concurrent.atomic.AtomicInteger;

/** Request codes unique within the process, so PendingIntents do not replace one another. */
final class RequestCodes {

    private static final AtomicInteger last = new AtomicInteger();

    private RequestCodes() {
    }

    static int next() {
        // Atomic, so concurrent callers never get the same code; the first code is 1.
        return last.incrementAndGet();
    }
}
