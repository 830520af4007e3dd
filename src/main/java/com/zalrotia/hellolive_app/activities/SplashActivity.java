/*
 * Runs the SDK splash activity as-is under this app's own activity class.
 */
package com.zalrotia.hellolive_app.activities;

import com.zalrotia.sdk2.activities.LvgBaseSplashActivity;

public class SplashActivity extends LvgBaseSplashActivity { }
