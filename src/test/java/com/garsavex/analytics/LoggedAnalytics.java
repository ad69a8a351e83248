package com.garsavex.analytics;

import java.lang.reflect.Field;
import java.lang.reflect.Proxy;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

/**
 * Records the analytics calls that have passed the app's back ends (and so their stand-ins): a
 * recording back end joins the list after them.
 */
public final class LoggedAnalytics {

    private LoggedAnalytics() {
    }

    /** The names of the back end methods called from now on. */
    @SuppressWarnings("unchecked")
    public static List<String> record() throws Exception {
        List<String> logged = Collections.synchronizedList(new ArrayList<>());
        Analyzer recorder = (Analyzer) Proxy.newProxyInstance(Analyzer.class.getClassLoader(), new Class<?>[]{Analyzer.class},
                (proxy, method, args) -> {
                    logged.add(method.getName());
                    return null;
                });
        Field analyzers = AnalyticsManager.class.getDeclaredField("mAnalyzers");
        analyzers.setAccessible(true);
        ((List<Analyzer>) analyzers.get(AnalyticsManager.getInstance())).add(recorder);
        return logged;
    }
}
