// Stand-in for Fabric's Kit: a type only.
package io.fabric.sdk.android;

public abstract class Kit {
}
