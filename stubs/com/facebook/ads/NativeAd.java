// Stand-in for Facebook Audience Network's NativeAd: a type only.
package com.facebook.ads;

public class NativeAd {
}
