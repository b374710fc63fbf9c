/*
 * Checks that an ExpireToken used as a completion action expires its token once, only after every
 * item has passed, and that a null token still lets the stream complete.
 */
package com.nr.helper;

import static org.junit.jupiter.api.Assertions.assertEquals;

import com.newrelic.api.agent.Token;
import org.junit.jupiter.api.Test;
import rx.Observable;

import java.util.List;
import java.util.concurrent.atomic.AtomicInteger;

class ExpireTokenTest {
    @Test
    void expiresTheTokenWhenTheStreamEnds() {
        AtomicInteger expired = new AtomicInteger();
        // The lambda counts expire calls, so the test can assert the exact number.
        Token token = expired::incrementAndGet;

        // Each doOnNext check proves the token is still live while items flow.
        List<Integer> seen = Observable.just(1, 2, 3)
                .doOnNext(i -> assertEquals(0, expired.get()))
                .doOnCompleted(new ExpireToken(token))
                .toList().toBlocking().single();

        assertEquals(List.of(1, 2, 3), seen);
        assertEquals(1, expired.get());
    }

    @Test
    void ignoresANullToken() {
        assertEquals(List.of(1), Observable.just(1).doOnCompleted(new ExpireToken(null)).toList().toBlocking().single());
    }
}
