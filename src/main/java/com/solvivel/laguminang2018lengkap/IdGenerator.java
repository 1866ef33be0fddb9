/*
 * Hands out 1, 2, 3 and so on, kept distinct across threads by one atomic counter.
 */
package com.solvivel.laguminang2018lengkap;

import java.util.concurrent.atomic.AtomicInteger;

/** Fresh PendingIntent request codes. */
final class IdGenerator {
    private static final AtomicInteger NEXT = new AtomicInteger(1);

    private IdGenerator() {
    }

    static int next() {
        return NEXT.getAndIncrement();
    }
}
