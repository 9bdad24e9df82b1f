/*
 * Application subclass that, after the base onCreate, creates one FastlaneRider and one
 * DrivewayMessenger and keeps both referenced for the application's lifetime.
 */
package com.dralatec.store;

import com.dralatec.store.driveway.DrivewayMessenger;
import com.dralatec.store.fastlane.FastlaneRider;

public class DralatecHighway extends DralatecApp {

    FastlaneRider mStoreFastlaneRider;
    DrivewayMessenger mDrivewayMessenger;

    @Override
    public void onCreate() {
        super.onCreate();

        mStoreFastlaneRider = new FastlaneRider();
        mDrivewayMessenger = new DrivewayMessenger();
    }
}
