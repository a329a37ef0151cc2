// Stand-in for the Cast companion library's IMiniController: a type only.
package com.google.android.libraries.cast.companionlibrary.widgets;

public interface IMiniController {
}
