/*
 * Shows a message as a long or short Android toast, using the context from EDALib.getContext().
 */
package com.ericsson.android.eda.edalib.util;

import android.widget.Toast;

import com.ericsson.android.eda.edalib.EDALib;

public class ToastMaker {

    public static void makeToastLong(String message){
        Toast.makeText(EDALib.getContext(), message, Toast.LENGTH_LONG).show();
    }

    public static void makeToastShort(String message){
        Toast.makeText(EDALib.getContext(), message, Toast.LENGTH_SHORT).show();
    }
}
