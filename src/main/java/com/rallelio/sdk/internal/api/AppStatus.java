/*
 * Sorts the package names that storage lists as detectable into installed and not installed,
 * asking the package observer about each one. create builds and fills a new status in one pass,
 * and add files a single name into one of the two sets.
 */
package com.rallelio.sdk.internal.api;

import com.rallelio.sdk.internal.core.Storage;
import com.rallelio.sdk.util.PackageObserver;

import java.util.HashSet;
import java.util.Set;

public class AppStatus {

    private final Set<String> availableApps = new HashSet<>();

    private final Set<String> unavailableApps = new HashSet<>();

    /**
     * Because both holders are sets, adding the same name twice with the same flag leaves one
     * entry.
     */
    public void add(String packageName, boolean available) {
        if (available) {
            availableApps.add(packageName);
        } else {
            unavailableApps.add(packageName);
        }
    }

    /**
     * Returns the backing set itself, so a caller's changes show in this status.
     */
    public Set<String> getAvailableApps() {
        return availableApps;
    }

    public Set<String> getUnavailableApps() {
        return unavailableApps;
    }

    public static AppStatus create(Storage storage, PackageObserver packageObserver) {
        Set<String> detectableApps = storage.getDetectableApplications();
        AppStatus status = new AppStatus();
        for (String packageName : detectableApps) {
            status.add(packageName, packageObserver.isInstalled(packageName));
        }

        return status;
    }
}
