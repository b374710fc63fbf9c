/*
 * Adapts a New Relic agent Token to an RxJava Action0 whose call expires that token; a null token
 * makes call do nothing.
 */
package com.nr.helper;

import com.newrelic.api.agent.Token;

import rx.functions.Action0;

public class ExpireToken implements Action0 {
    private Token token;
    public ExpireToken(Token token) {
        this.token = token;
    }

    @Override
    public void call() {
        if (this.token != null) {
            this.token.expire();
        }
    }
}
