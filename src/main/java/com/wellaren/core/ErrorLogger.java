package com.wellaren.core;

import android.util.Log;

public final class ErrorLogger {

    public static void log(Throwable throwable) {
        Log.e("WellaRen", String.valueOf(throwable.getMessage()), throwable);
    }
}
