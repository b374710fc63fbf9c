/*
 * Makes WebViews that are inflated from layouts use
 * InstrumentingWebViewClient.DEFAULT_INSTRUMENTING_CLIENT by installing LayoutInflater factories.
 * onCreate uses reflection to install such a factory on an activity's inflater. setFactory wraps
 * an existing factory and falls back to the private onCreateView when the parent returns null.
 * That helper handles only the tag "WebView" and returns null for any other tag.
 */
package com.newrelic.agent.android.instrumentation;

import android.app.Activity;
import android.content.Context;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.view.LayoutInflater.Factory;
import android.view.View;
import android.webkit.WebView;

import java.lang.reflect.Field;

public class ActivityInstrumentation {
    public static void setFactory(LayoutInflater layoutInflater, Factory parentFactory) {
        Factory factory = new Factory() {
            public View onCreateView(String name, Context context, AttributeSet attrs) {
                // The parent factory is asked first, and any WebView it builds is also given the
                // client.
                View view = parentFactory.onCreateView(name, context, attrs);
                if (view instanceof WebView) {
                    WebView web = (WebView) view;
                    web.setWebViewClient(InstrumentingWebViewClient.DEFAULT_INSTRUMENTING_CLIENT);
                } else if (view == null) {
                    // A null result means the parent declined the tag, so the WebView fallback
                    // gets a chance before default inflation.
                    return ActivityInstrumentation.onCreateView(layoutInflater, name, attrs);
                }
                return view;
            }
        };
        layoutInflater.setFactory(factory);
    }

    public static void onCreate(Activity activity) {
        LayoutInflater inflater = activity.getLayoutInflater();
        try {
            // Clear the "factory already set" flag so a factory can be installed, then clear it again
            // so the app can still set its own.
            Field mFactorySet = LayoutInflater.class.getDeclaredField("mFactorySet");
            mFactorySet.setAccessible(true);
            mFactorySet.set(inflater, Boolean.FALSE);
            inflater.setFactory(new Factory() {
                public View onCreateView(String name, Context context, AttributeSet attrs) {
                    return ActivityInstrumentation.onCreateView(inflater, name, attrs);
                }
            });
            mFactorySet.set(inflater, Boolean.FALSE);
        } catch (Exception e) {
            // A failure here, such as the field being absent, is only printed, and the activity
            // continues without the factory.
            e.printStackTrace();
        }
    }

    private static View onCreateView(LayoutInflater inflater, String name, AttributeSet attrs) {
        if ("WebView".equals(name)) {
            try {
                // The prefix turns the tag "WebView" into the class name android.webkit.WebView.
                WebView view = (WebView) inflater.createView(name, "android.webkit.", attrs);
                view.setWebViewClient(InstrumentingWebViewClient.DEFAULT_INSTRUMENTING_CLIENT);
                return view;
            } catch (Exception e) {
                e.printStackTrace();
            }
        }
        // Null tells LayoutInflater to create the view in its usual way.
        return null;
    }
}
