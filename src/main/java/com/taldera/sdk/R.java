package com.taldera.sdk;

public final class R {
    public static final class string {
        public static final int app_name = 2131558434;
        public static final int default_emergency_message = 2131558447;
    }
}
