/*
 * Starts and stops the app's background engines and managers through two static methods, each
 * calling them in a fixed sequence. No state is kept here; each engine is reached through its
 * singleton accessor or static methods. Stopping also reaches the Fitbit and subscription engines,
 * which starting never calls.
 */
package com.solberix.tracker.engines;

import com.solberix.tracker.custom_homepage_ad.CHAEngine;
import com.solberix.tracker.lifestyle.FitbitWebServiceEngine;

public class PTModulesEngine {


    /**
     * Starts all engines
     */
    public static void startEnginges() {
        // Checks for newer exercise lists only when the device language is English.
        LifestyleEngine.getInstance().start();
        PregnancyModeManager.getInstance().getPregnancyArticles();
        TTCManager.startTTC();
        PartnerWebServiceEngine.getInstance().start();
        SocialEngine.start();
        UserAccountEngine.connectToPusher();
        startTTCJSUpdate();
        UserAccountEngine.start();
        CHAEngine.getInstance().start();
    }

    /**
     * stop all engines
     */
    public static void stopEngines() {
        PregnancyModeManager.getInstance().cancelArticlesRequests();
        TTCManager.stopTTC();
        PartnerWebServiceEngine.getInstance().stop();
        FitbitWebServiceEngine.getInstance().processBeforeAppGoesBackground();
        SocialEngine.stop();
        UserAccountEngine.disConnectFromPusher();
        // Cancels the exercise list requests still held in the engine's request map.
        LifestyleEngine.getInstance().stop();
        UserAccountEngine.stop();
        CHAEngine.getInstance().stop();
        PatronSubscriptionEngine.instance().stopEngine();
    }

    private static void startTTCJSUpdate() {
        TTCManager.addTTCFiles();
        TTCManager.getTTCScriptVersionUpdate();
    }

}
