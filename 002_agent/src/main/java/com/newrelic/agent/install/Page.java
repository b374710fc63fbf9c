/*
 * Keys for the installer's wizard pages; each key's toString is also its card name.
 */
package com.newrelic.agent.install;

public enum Page {
	SELECT_APPLICATION,
	NEW_RELIC_APP_TOKEN,
	CONFIRM
}
