package com.drarovex.utils;

import android.content.Context;
import android.content.pm.PackageManager;
import android.os.Bundle;

import com.drarovex.app.VerdeApplication;

/**
 * The application's meta-data from its manifest.
 */
public class MetaData {
    public static Bundle getMetaData() {
        Context context = VerdeApplication.getApplication();
        try {
            Bundle metaData = context.getPackageManager().getApplicationInfo(context.getPackageName(),
                    PackageManager.GET_META_DATA).metaData;
            return metaData != null ? metaData : new Bundle();
        } catch (PackageManager.NameNotFoundException error) {
            throw new RuntimeException(error);
        }
    }
}
