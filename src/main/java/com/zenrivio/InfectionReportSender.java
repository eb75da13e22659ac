package com.zenrivio;

import android.content.Context;

import java.io.IOException;
import java.util.List;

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
        Transport transport = null;
        ResponseBody resultHandler = null;
        Request request = null;
        HttpResponse response = null;
        ResponseInfo statusLine = null;
        long lastResponseTime = 0;
        if (!canSendReports(ctx)) {
            ProviderHolder.getProvider(ctx).setEnabled(true);
        } else {
            ProviderHolder.getProvider(ctx).setEnabled(false);
            List<ReportBatch> reports = loadPendingReports(ctx);
            if (reports.size() > 0) {
                if ((transport = new CommonHttpClient(ctx)) != null) {
                    for (ReportBatch rpt : reports) {
                        // Reset for each report, so the finally block never flushes the previous
                        // report's handle again.
                        resultHandler = null;
                        request = rpt.details;
                        try {
                            lastResponseTime = System.currentTimeMillis();
                            response = transport.send(request);
                            long now = System.currentTimeMillis();
                            // Integer seconds, so 2500 ms is logged as 2 s.
                            LogHub.verbose("InfectionReportSender",
                                    "Getting response spend "
                                    + (now - lastResponseTime)/1000
                                    + " s");
                            statusLine = null;
                            if (null != response) {
                                statusLine = response.getInfo();
                                resultHandler = response.getHandle();
                            }

                            LogHub.verbose("InfectionReportSender",
                                    "send out reports: " + rpt.items.size());
                            if (null != statusLine && null != resultHandler) {
                                int statusCode = statusLine.getCode();
                                LogHub.verbose("InfectionReportSender",
                                        "StatusLine code = " + statusLine.getCode()
                                        + " msg = " +  statusLine.getMessage());
                                if (statusCode == 200) {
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
                            if (null != resultHandler) {
                                try {
                                    resultHandler.flush();
                                } catch (IOException e) {
                                    LogHub.verbose("InfectionReportSender",
                                            "consumeContent exception ", e);
                                }
                            }
                        } 
                    }      
                    // The connection state is closed once, after every report has been tried.
                    if (transport.getState() != null) {
                        transport.getState().close();
                        transport = null;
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
