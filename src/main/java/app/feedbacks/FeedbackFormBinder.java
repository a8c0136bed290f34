/*
 * Static setters that each assign one collaborator to a field of a FeedbackPresenter. The setter
 * names differ from the fields they fill: for example, setInteractor fills authProvider from
 * AppSettings, and setCallback fills taxiCompanyProvider from DistanceSettings.
 */
package app.feedbacks;

import com.zenrenix.taxophone.ui.feedbacks.FeedbackPresenter;

import analytics.AnalyticsTracker;

import distance.DistanceSettings;

import app.vtm.VtmGroupManager;

import settings.AppSettings;

import reporting.ErrorReporter;

import client.ClientInfoManager;

public abstract class FeedbackFormBinder {

    /**
     * Each setter overwrites its field with no check, so a later call replaces an earlier value.
     */
    public static void setStateHolder(FeedbackPresenter dest, AnalyticsTracker src){
        dest.analyticsProvider = src;
    }

    public static void setInteractor(FeedbackPresenter dest, AppSettings src){
        dest.authProvider = src;
    }

    public static void setSender(FeedbackPresenter dest, ClientInfoManager src){
        dest.clientInfoProvider = src;
    }

    public static void setValidator(FeedbackPresenter dest, ErrorReporter src){
        dest.loggingProvider = src;
    }

    public static void setCallback(FeedbackPresenter dest, DistanceSettings src){
        dest.taxiCompanyProvider = src;
    }

    public static void setAdapter(FeedbackPresenter dest, VtmGroupManager src){
        dest.vtmGroupProvider = src;
    }
}
