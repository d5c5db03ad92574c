// Stand-in for the Google Mobile Ads SDK's AdRequest: carries nothing; only Builder#build exists.
package com.google.android.gms.ads;

public class AdRequest {

    private AdRequest() {
    }

    public static class Builder {

        public AdRequest build() {
            return new AdRequest();
        }
    }
}
