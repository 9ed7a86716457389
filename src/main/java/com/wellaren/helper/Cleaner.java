package com.wellaren.helper;

import com.wellaren.util.BaseAsyncTask;

/** The type of WebPageFragment's loader task, which onDestroy cancels. */
public abstract class Cleaner extends BaseAsyncTask {
}
