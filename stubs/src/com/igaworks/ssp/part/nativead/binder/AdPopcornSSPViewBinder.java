// Stand-in for the AdPopcorn SSP ad SDK (com.igaworks.ssp), an ad service that is not rebuilt here:
// the ids of the views that a native ad would fill. No ad comes, so none is kept.
package com.igaworks.ssp.part.nativead.binder;

public class AdPopcornSSPViewBinder {
    public static class Builder {
        public Builder(int nativeAdViewId) {
        }

        public Builder iconImageViewId(int id) {
            return this;
        }

        public Builder titleViewId(int id) {
            return this;
        }

        public Builder descViewId(int id) {
            return this;
        }

        public AdPopcornSSPViewBinder build() {
            return new AdPopcornSSPViewBinder();
        }
    }
}
