package com.zenrivio;

import android.content.Context;

import java.io.IOException;
import java.util.List;

import org.apache.http.HttpEntity;
import org.apache.http.HttpResponse;
import org.apache.http.HttpStatus;
import org.apache.http.StatusLine;
import org.apache.http.client.methods.HttpUriRequest;

/**
 * Infection report sender class.
 */
public final class InfectionReportSender {
    private static Object lock = new Object();
    private static boolean sending = false;
    
    /**
     * Send infection reports in database to cloud server
     */
    public static void send(final Context context) {
        // Only one sender thread runs at a time. A call made while one is running returns at once
        // and is not queued.
        synchronized (lock) {
            if (sending) {
                return;
            }

            sending = true;
        }

        // Exceptions thrown by sendReports are logged here, and the sending flag is cleared
        // however the thread ends.
        Thread sender = new Thread() {
            @Override
            public void run() {
                LogHub.verbose("InfectionReportSender",
                        "sending infection report to cloud server");

                try {
                    sendReports(context);
                } catch (Exception e) {
                    LogHub.verbose("InfectionReportSender", "sending infection reports failed", e);
                } finally {
                    synchronized (lock) {
                        sending = false;
                    }
                }
            }
        };

        sender.setPriority(Thread.MIN_PRIORITY);
        sender.start();
    }
    
    /**
     * Records leave the database only after a 200 response. Any other status, a null response or
     * an exception leaves them in place, so the next send retries them.
     */
    private static void sendReports(Context ctx) {
        CommonHttpClient client = null;
        HttpEntity entity = null;
        HttpUriRequest request = null;
        HttpResponse response = null;
        StatusLine statusLine = null;
        long lastResponseTime = 0;
        if (!canSendReports(ctx)) {
            ProviderHolder.getProvider(ctx).setEnabled(true);
        } else {
            ProviderHolder.getProvider(ctx).setEnabled(false);
            List<ReportBatch> reports = loadPendingReports(ctx);
            if (reports.size() > 0) {
                if ((client = new CommonHttpClient(ctx)) != null) {
                    for (ReportBatch rpt : reports) {
                        // Reset for each report, so the finally block never flushes the previous
                        // report's entity again.
                        entity = null;
                        request = rpt.details;
                        try {
                            lastResponseTime = System.currentTimeMillis();
                            response = client.send(request);
                            long now = System.currentTimeMillis();
                            // Integer seconds, so 2500 ms is logged as 2 s.
                            LogHub.verbose("InfectionReportSender",
                                    "Getting response spend "
                                    + (now - lastResponseTime)/1000
                                    + " s");
                            statusLine = null;
                            if (null != response) {
                                statusLine = response.getStatusLine();
                                entity = response.getEntity();
                            }

                            LogHub.verbose("InfectionReportSender",
                                    "send out reports: " + rpt.items.size());
                            if (null != statusLine && null != entity) {
                                int statusCode = statusLine.getStatusCode();
                                LogHub.verbose("InfectionReportSender",
                                        "StatusLine code = " + statusLine.getStatusCode()
                                        + " msg = " +  statusLine.getReasonPhrase());
                                if (statusCode == HttpStatus.SC_OK) {
                                    // if report is successful remove processed reports
                                    CloudReputationDb.getInstance(ctx)
                                        .removeInfectionReports(rpt.items);
                                }
                            }
                        } catch (Exception e) {
                            long now = System.currentTimeMillis();
                            LogHub.verbose("InfectionReportSender",
                                    "Getting response spend "
                                    + (now - lastResponseTime)/1000
                                    + " s");
                            LogHub.verbose("InfectionReportSender",
                                    "HTTP excepition ", e);
                        } finally {
                            if (null != entity) {
                                try {
                                    entity.consumeContent();
                                } catch (IOException e) {
                                    LogHub.verbose("InfectionReportSender",
                                            "consumeContent exception ", e);
                                }
                            }
                        } 
                    }      
                    // The connection manager is shut down once, after every report has been tried.
                    if (client.getConnectionManager() != null) {
                        client.getConnectionManager().shutdown();
                        client = null;
                    }
                }
            }
        }
    }
    /**
     * Load all pending infection reports from database
     * @return List<ReportBatch>
     */
    private static List<ReportBatch> loadPendingReports(Context ctx) {
        // Get reports from database.
        List<InfectionRecord> records = 
            CloudReputationDb.getInstance(ctx).getInfectionReports();

        return InfectionReportRequestGenerator.buildReports(ctx, records);
    }


    /**
     * Check if this client can report infection reports.
     * 
     * @param ctx context
     * @return true if this client can report infection reports.
     */
    private static boolean canSendReports(Context ctx) {
        // A Wi-Fi-only setting requires Wi-Fi. Otherwise any connected network is enough.
        boolean result = false;

        InfectionReporter inst = InfectionReporter.getInstance(ctx);
        if (inst.isWifiOnly()) {
            if (ClientUtils.isWifiConnected(ctx)) {
                result = true;
            }
        } else {
            if (ClientUtils.isNetworkConnected(ctx)) {
                result = true;
            }
        }

        return result;
    }
}
