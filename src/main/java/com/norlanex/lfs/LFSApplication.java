/*
 * Tracks whether the app process is in the foreground by observing ProcessLifecycleOwner.
 * ON_RESUME sets the flag, and ON_PAUSE, ON_STOP and ON_DESTROY clear it. The class also supplies
 * the WorkManager configuration and forces AsyncTask to load during application start-up.
 */
package com.norlanex.lfs;

import android.app.Application;
import android.util.Log;

import androidx.lifecycle.Lifecycle;
import androidx.lifecycle.LifecycleObserver;
import androidx.lifecycle.LifecycleOwner;
import androidx.lifecycle.OnLifecycleEvent;
import androidx.lifecycle.ProcessLifecycleOwner;
import androidx.work.Configuration;

/**
 * アプリケーションクラス
 */
public class LFSApplication extends Application implements LifecycleObserver, Configuration.Provider {
  private static final String TAG = LFSApplication.class.getSimpleName();

  @Override
  public Configuration getWorkManagerConfiguration() {
    // Implements Configuration.Provider, so WorkManager takes this configuration when it
    // initialises and logs only messages at INFO level and above.
    return new Configuration.Builder().setMinimumLoggingLevel(Log.INFO).build();
  }

  /**
   * Starts false and turns true only on the process ON_RESUME event, so between ON_START and
   * ON_RESUME isForeground() still reports false.
   */
  private boolean _isForeground = false;

  /**
   * アプリケーションの状態をしらべます (フォアグランドであるか)
   * @return フォアグランドの場合 true
   */
  public boolean isForeground() {
    return _isForeground;
  }

  @Override
  public void onCreate()
  {
    super.onCreate();

    try {
      // Forces AsyncTask's class to load and initialise here, on the thread running
      // Application.onCreate. Any Throwable is logged and ignored, so start-up continues.
      Class.forName("android.os.AsyncTask");
    } catch (Throwable ignore) {
      Log.w("LFS", "android.os.AsyncTask Throwable ignored");
    }

    // Registering makes the annotated methods below receive process-wide lifecycle events; without
    // it, _isForeground would never change.
    ProcessLifecycleOwner.get().getLifecycle().addObserver(this);
  }

  @OnLifecycleEvent(Lifecycle.Event.ON_CREATE)
  public void onCreate(final LifecycleOwner owner) {
    Log.d(TAG, "onCreate");
  }
  @OnLifecycleEvent(Lifecycle.Event.ON_DESTROY)
  public void onDestroy(final LifecycleOwner owner) {
    Log.d(TAG, "onDestroy");
    _isForeground = false;
  }

  @OnLifecycleEvent(Lifecycle.Event.ON_PAUSE)
  public void onPause(final LifecycleOwner owner) {
    Log.d(TAG, "onPause");
    _isForeground = false;
  }

  @OnLifecycleEvent(Lifecycle.Event.ON_RESUME)
  public void onResume(final LifecycleOwner owner) {
    Log.d(TAG, "onResume");
    _isForeground = true;
  }

  @OnLifecycleEvent(Lifecycle.Event.ON_START)
  public void onStart(final LifecycleOwner owner) {
    Log.d(TAG, "onStart");
  }

  @OnLifecycleEvent(Lifecycle.Event.ON_STOP)
  public void onStop(final LifecycleOwner owner) {
    Log.d(TAG, "onStop");
    _isForeground = false;
  }
}
