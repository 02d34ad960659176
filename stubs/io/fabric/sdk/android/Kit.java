// Stand-in for Fabric's Kit: no Fabric/Twitter service is reachable here; a kit is what Fabric.with
// starts (TwitterCore, TweetComposer).
package io.fabric.sdk.android;

public abstract class Kit {
}
