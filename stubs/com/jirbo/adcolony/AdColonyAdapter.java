// Stand-in for the AdColony mediation adapter: not the real SDK, which is not served here.
package com.jirbo.adcolony;

/** Names the adapter whose extras an AdRequest carries. Does nothing. */
public class AdColonyAdapter {
    public AdColonyAdapter() {
    }
}
