/*
 * Application subclass that registers the ActiveAndroid model classes before the parent's start-up
 * runs. It also hands out one network facade, created on first use. Screens reach it by casting
 * their application context.
 */
package com.zalrotia.sdk2.common;

import android.content.Context;

import com.activeandroid.ActiveAndroid;
import com.activeandroid.Model;
import com.zalrotia.sdk.LvgApplication;
import com.zalrotia.sdk.db.model.AuditFiles;
import com.zalrotia.sdk.db.model.ClaimDetails;
import com.zalrotia.sdk.db.model.Claims;
import com.zalrotia.sdk.db.model.PhotoFiles;
import com.zalrotia.sdk.db.model.Settings;
import com.zalrotia.sdk.db.model.SyncTasks;
import com.zalrotia.sdk.db.model.SynchronizedFiles;
import com.zalrotia.sdk.db.model.UploadFiles;
import com.zalrotia.sdk.db.model.Users;
import com.zalrotia.sdk.log.audit3.Audit;
import com.zalrotia.sdk2.model.ServerObject;
import com.zalrotia.sdk2.net.MainNetManager;
import com.zalrotia.sdk2.net.Net;

import java.util.Arrays;
import java.util.List;

/**
 * Application of an SDK app: opens the local database with every model and gives the screens
 * their network facade.
 */
public class LvgBaseApplication extends LvgApplication {

    /**
     * The model classes handed to ActiveAndroid at start-up, one per table.
     */
    private static final List<Class<? extends Model>> MODELS = Arrays.asList(Claims.class, ClaimDetails.class,
            UploadFiles.class, SynchronizedFiles.class, PhotoFiles.class, Users.class, Settings.class, SyncTasks.class,
            AuditFiles.class, Audit.class, ServerObject.class);

    private Net net;

    @Override
    public void onCreate() {
        // Runs before super.onCreate, so the database is ready before the parent's start-up code
        // runs.
        ActiveAndroid.initialize(this, MODELS);
        super.onCreate();
    }

    public static LvgBaseApplication getApp(Context context) {
        // Throws ClassCastException if the app's Application class is neither this class nor a
        // subclass of it.
        return (LvgBaseApplication) context.getApplicationContext();
    }

    public Net getNet() {
        // Created on the first call and reused on every later call.
        if (net == null) {
            net = new MainNetManager();
        }
        return net;
    }
}
