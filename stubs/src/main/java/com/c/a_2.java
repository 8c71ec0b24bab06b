/*
 * Stand-in for a vendor statistics/channel-report SDK (obfuscated as com.c.a_2, not served on
 * Maven Central). GlobalApplication.onCreate starts it with a(), a(Application) and
 * a(productId, category, buildDate); nothing reads a result. This one only keeps the values it is
 * given and reports nothing.
 */
package com.c;

import android.app.Application;

public class a_2 {
    private static final a_2 INSTANCE = new a_2();

    private Application application;
    private String productId, category, buildDate;

    public static a_2 a() {
        return INSTANCE;
    }

    public a_2 a(Application application) {
        this.application = application;
        return this;
    }

    public void a(String productId, String category, String buildDate) {
        this.productId = productId;
        this.category = category;
        this.buildDate = buildDate;
    }
}
