// Stand-in for Google Analytics' HitBuilders (Play services), which no registry serves. The
// EventBuilder puts the fields it is given into the hit map that Tracker.send keeps.
package com.google.android.gms.analytics;

import java.util.HashMap;
import java.util.Map;

public class HitBuilders {

    public static class EventBuilder {

        /**
         * Real hit maps use the Measurement Protocol keys "&ec", "&ea", "&el" and a hit type;
         * these plain keys do not.
         */
        public static final String KEY_CATEGORY = "category";
        public static final String KEY_ACTION = "action";
        public static final String KEY_LABEL = "label";

        private final Map<String, String> mHit = new HashMap<String, String>();

        public EventBuilder setCategory(String category) {
            mHit.put(KEY_CATEGORY, category);
            return this;
        }

        public EventBuilder setAction(String action) {
            mHit.put(KEY_ACTION, action);
            return this;
        }

        public EventBuilder setLabel(String label) {
            mHit.put(KEY_LABEL, label);
            return this;
        }

        public Map<String, String> build() {
            return new HashMap<String, String>(mHit);
        }
    }
}
