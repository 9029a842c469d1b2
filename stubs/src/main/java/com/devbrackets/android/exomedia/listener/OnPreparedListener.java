// Stand-in for ExoMedia's com.devbrackets.android.exomedia.listener.OnPreparedListener (library not served by the registry).
package com.devbrackets.android.exomedia.listener;

public interface OnPreparedListener {
    void onPrepared();
}
