package com.yandex.metrica;

import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.content.pm.ResolveInfo;
import android.content.pm.ServiceInfo;
import android.os.Bundle;

import java.util.ArrayList;
import java.util.List;

/**
 * Finds MetricaService by its action.
 */
final class ServiceIntents {

    static final String ACTION = "com.yandex.metrica.IMetricaService";
    /**
     * Optional meta-data of the service: its version code, mapped by VersionRegistry.
     */
    static final String META_API_LEVEL = "metrica:api:level";

    private ServiceIntents() {
    }

    /**
     * The intent carries only the action, so a service of any installed app that declares it
     * matches.
     */
    static Intent createIntent(Context context) {
        return new Intent(ACTION);
    }

    static List<ResolveInfo> queryServices(Context context, Intent intent) {
        // GET_META_DATA is what fills ServiceInfo.metaData for getServiceVersion.
        List<ResolveInfo> services = context.getPackageManager().queryIntentServices(intent, PackageManager.GET_META_DATA);
        // A null answer becomes an empty list, so callers can iterate without a check.
        return null == services ? new ArrayList<ResolveInfo>() : services;
    }

    /**
     * The service's version code from its meta-data, 0 when it declares none.
     */
    static int getServiceVersion(Context context, ServiceInfo serviceInfo) {
        Bundle metaData = serviceInfo.metaData;
        return null == metaData ? 0 : metaData.getInt(META_API_LEVEL, 0);
    }

    /**
     * The application's own service.
     */
    static Intent getServiceIntent(Context context) {
        // Setting the package limits the match to this application's own service.
        return createIntent(context).setPackage(context.getPackageName());
    }
}
