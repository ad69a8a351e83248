// Stand-in for Google Analytics v4 hit builders (Play services analytics, not served): build hits that the stand-in tracker drops.
package com.google.android.gms.analytics;

import com.google.android.gms.analytics.ecommerce.Product;
import com.google.android.gms.analytics.ecommerce.ProductAction;

import java.util.HashMap;
import java.util.Map;

/**
 * Every setter here ignores its argument, and build returns an empty map, unlike Google Analytics,
 * whose build gives the parameters of the hit that was set up.
 */
public class HitBuilders {

    public static class HitBuilder<T extends HitBuilder> {

        protected HitBuilder() {
        }

        @SuppressWarnings("unchecked")
        private T self() {
            return (T) this;
        }

        public T setNonInteraction(boolean nonInteraction) {
            return self();
        }

        public T addProduct(Product product) {
            return self();
        }

        public T setProductAction(ProductAction action) {
            return self();
        }

        public T addImpression(Product product, String impressionList) {
            return self();
        }

        public Map<String, String> build() {
            return new HashMap<>();
        }
    }

    public static class EventBuilder extends HitBuilder<EventBuilder> {

        public EventBuilder() {
        }

        public EventBuilder setCategory(String category) {
            return this;
        }

        public EventBuilder setAction(String action) {
            return this;
        }

        public EventBuilder setLabel(String label) {
            return this;
        }

        public EventBuilder setValue(long value) {
            return this;
        }
    }

    public static class ScreenViewBuilder extends HitBuilder<ScreenViewBuilder> {

        public ScreenViewBuilder() {
        }
    }
}
