package com.mivorio.dev674155.app715704;

import android.app.Application;

/**
 * Stand-in for the push-messaging library's Application base, which cannot be had here (README,
 * "Stand-ins"): a plain Application.
 */
public class AirBopApplication extends Application {
}
