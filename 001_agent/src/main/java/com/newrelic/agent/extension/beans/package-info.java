/**
 * Puts every bean in the package under one XML namespace and requires element names qualified by
 * it.
 */
@XmlSchema(namespace = "https://newrelic.com/docs/java/xsd/v1.0", elementFormDefault = XmlNsForm.QUALIFIED)
package com.newrelic.agent.extension.beans;

import com.newrelic.agent.deps.javax.xml.bind.annotation.XmlNsForm;
import com.newrelic.agent.deps.javax.xml.bind.annotation.XmlSchema;
