// Stand-in for Smaato's AdAdapter: a type only.
package com.smaato.soma.adapter;

public interface AdAdapter {
}
